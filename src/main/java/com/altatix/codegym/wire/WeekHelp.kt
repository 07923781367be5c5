package com.altatix.codegym.wire

/** Help counts for one week. */
data class WeekHelp(
    val week: String,
    val reps: Int,
    val hints: Int,
    val coached: Int,
)
