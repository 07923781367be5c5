/*
 * Elo-style update: the rep's score out of 100 is the actual result, and the expected result comes
 * from the rating gap. Fewer than NEW_REPS reps use the larger step.
 */
package com.altatix.codegym.progress

import kotlin.math.roundToInt

/** Elo-ish rating. */
object Ratings {
  const val START = 1_000
  const val K_NEW = 48

  const val K = 24
  const val NEW_REPS = 10
  const val FLOOR = 400
  const val CEILING = 2_400

  fun next(rating: Int, reps: Int, against: Int, score: Int): Int {
    // Expected score in [0,1] against a problem rated `against`.
    val expected = 1.0 / (1.0 + Math.pow(10.0, (against - rating).toDouble() / 400.0))
    val k = if (reps < NEW_REPS) K_NEW else K
    val actual = score.coerceIn(0, 100) / 100.0
    // For example, rating 1000 against 1000 with score 80 and 3 reps gives expected 0.5 and k 48,
    // so 1000 + 48 × 0.3 = 1014.4, which rounds to 1014.
    return (rating + k * (actual - expected)).roundToInt().coerceIn(FLOOR, CEILING)
  }

  fun rank(rating: Int): String = when {
    rating < 1_100 -> "Genin"
    rating < 1_300 -> "Chūnin"
    rating < 1_500 -> "Jōnin"
    else -> "Kage"
  }
}
