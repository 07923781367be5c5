package com.altatix.codegym.make

/**
 * Difficulty tier (1 to 5) of a candidate, from its decisions, length and the number of planted
 * bugs, and the rating that belongs to a tier.
 */
object Difficulty {

    /**
     * Each extra bug adds one; for example 2 decisions, 40 lines and 2 bugs give 1 + 2 + 2 + 1 =
     * 6, capped at 5.
     */
    fun of(c: Candidate, bugs: Int = 1): Int =
        (1 + c.decisions + c.lines / 15 + (bugs - 1).coerceAtLeast(0)).coerceIn(1, 5)

    /**
     * Tier 1 gives 950 and tier 5 gives 1550.
     */
    fun rating(difficulty: Int): Int = 800 + 150 * difficulty
}
