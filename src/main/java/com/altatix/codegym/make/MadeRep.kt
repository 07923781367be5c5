package com.altatix.codegym.make

import com.altatix.codegym.wire.RepBrief

/** A code-gym rep made from a candidate function. */
class MadeRep(
    val candidate: Candidate,
    val difficulty: Int,
    val brief: RepBrief,
    val key: RepKey,
)
