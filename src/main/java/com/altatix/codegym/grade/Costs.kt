package com.altatix.codegym.grade

import com.altatix.codegym.store.StoredRep

/**
 * What each kind of help costs, and the bar above which a solve still counts as clean:
 * no hints, no coaching, no retries.
 */
object Costs {
    /**
     * Penalties are plain integers off a 100-point scale: two hints and one retry cost 15*2 + 10 =
     * 40.
     */
    const val HINT = 15
    const val RETRY = 10
    const val MAX_ATTEMPTS = 3
    const val CLEAN = 80
    const val COACH = 15

    /** Hints, retries after the first attempt, and coaching, added up. */
    fun penalty(rep: StoredRep): Int {
        // The first attempt is free and zero attempts are clamped to no charge; three attempts
        // with one hint cost 15 + 20 = 35.
        return HINT * rep.hints + RETRY * (rep.attempts - 1).coerceAtLeast(0) + coach(rep)
    }

    /** Charged once, however often coaching was used. */
    fun coach(rep: StoredRep) = if (rep.coached > 0) COACH else 0

    /** Whether a solve counts as one you did yourself: first try, no help, and good enough. */
    fun clean(rep: StoredRep, score: Int) =
        rep.attempts <= 1 && rep.hints == 0 && rep.coached == 0 && score >= CLEAN
}
