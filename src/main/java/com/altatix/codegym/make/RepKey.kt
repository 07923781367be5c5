package com.altatix.codegym.make

import com.altatix.codegym.wire.Reveal

// The answer side of a rep: its hints, the original code if any, and what reveal() shows.
sealed interface RepKey {
    /**
     * Shown to the learner as progressive help.
     */
    val hints: List<String>
    /**
     * Null for reps with no code to compare against.
     */
    val original: String? get() = null
    fun reveal(): Reveal
}
