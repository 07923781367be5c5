package com.altatix.codegym.make

import kotlin.random.Random

// One constructor per way of generating a rep. make() returns null when it cannot build a
// gradeable rep from the given material; RepFactory treats null as "try the next one".
interface RepMaker {
    /**
     * Must not throw when the material is unsuitable; return null instead.
     */
    fun make(c: Candidate, random: Random): MadeRep?
}
