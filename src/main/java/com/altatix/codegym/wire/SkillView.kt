package com.altatix.codegym.wire

/** One skill with its rating, rank, reps and recent results. */
data class SkillView(
    val id: String,
    val title: String,
    val about: String,
    val kind: String,
    val rating: Int,
    val rank: String,
    val reps: Int,
    val recent: List<Int>,
)
