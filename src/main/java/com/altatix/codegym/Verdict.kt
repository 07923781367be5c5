package com.altatix.codegym

/** Verdicts. */
object Verdict {

    /**
     * Verdicts are plain strings so they can be stored and sent as is; GIVEN_UP is never returned
     * by of and is set only by an explicit give-up.
     */
    const val SOLVED = "solved"
    const val PARTIAL = "partial"
    const val MISSED = "missed"
    const val GIVEN_UP = "given_up"

    /** Classify a graded rep from its score and whether it was solved. */
    fun of(score: Int, solved: Boolean): String =
        if (solved) SOLVED else if (score >= 40) PARTIAL else MISSED
}
