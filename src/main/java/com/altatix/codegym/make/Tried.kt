/*
 * Remembers which rep kinds succeeded or failed for each candidate, using two concurrent key sets
 * that are each emptied completely once full.
 */
package com.altatix.codegym.make

import com.altatix.codegym.type.RepType
import java.util.concurrent.ConcurrentHashMap

/** Which rep kinds have already been made, or have failed, for each candidate. */
class Tried {
    private val made = ConcurrentHashMap.newKeySet<String>()
    private val failed = ConcurrentHashMap.newKeySet<String>()
    fun failed(kind: RepType, c: Candidate): Boolean = key(kind, c) in failed
    fun made(kind: RepType, c: Candidate): Boolean = key(kind, c) in made

    fun record(kind: RepType, c: Candidate, ok: Boolean) {
        val set = if (ok) made else failed
        // Emptying the set at MAX bounds its size but forgets every earlier result, so those reps
        // may be tried again.
        if (set.size >= MAX) set.clear()
        set += key(kind, c)
    }

    /**
     * Including the hash gives a changed candidate a new key.
     */
    private fun key(kind: RepType, c: Candidate) = "${kind.id}|${c.file}#${c.name}|${c.hash}"

    companion object { const val MAX = 20_000 }
}
