package com.altatix.codegym.store

/** A scored rep for stats. */
data class StatsRow(
    val kind: String,
    val skill: String,
    val file: String,
    val symbol: String,
    val score: Int,
    val verdict: String,
    val clean: Boolean,
    val hints: Int,
    val coached: Int,
    val createdAt: Long,
    val thoughtAt: Long?,
    val firstKeyMs: Long?,
    val finishedAt: Long,
    val ratingAfter: Int?,
)
