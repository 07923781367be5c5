package com.altatix.codegym.wire

/** One row in a reps list. */
data class RepSummary(
    val id: String,
    val kind: String,
    val kindTitle: String,
    val skill: String,
    val symbol: String,
    val file: String,
    val difficulty: Int,
    val status: String,
    val score: Int?,
    val clean: Boolean,
    val createdAt: Long,
    val durationMs: Long?,
    val verdict: String? = null,
)
