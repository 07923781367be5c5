/*
 * Immutable per-day value holding a day string with two integer counts, reps and clean.
 */
package com.altatix.codegym.wire

data class DayCount(
    val day: String,
    val reps: Int,
    val clean: Int,
)
