package com.altatix.codegym.wire

/** One row of the per-kind stats board. */
data class KindStats(
    val kind: String,
    val title: String,
    val reps: Int,
    val solved: Int,
    val clean: Int,
    val givenUp: Int,
    val meanScore: Int,
)
