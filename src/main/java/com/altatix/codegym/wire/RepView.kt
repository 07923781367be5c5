package com.altatix.codegym.wire

/** Full view of a single rep: brief, hints, attempts and result. */
data class RepView(
    val id: String,
    val kind: String,
    val kindTitle: String,
    val skill: String,
    val difficulty: Int,
    val status: String,
    val brief: RepBrief,
    val think: String?,
    val thinkLine: Int?,
    val hints: List<String>,
    val hintsLeft: Int,
    val hintCost: Int,
    val attempts: Int,
    val attemptsLeft: Int,
    val createdAt: Long,
    val workout: Boolean,
    val result: RepResult?,
    val coached: Int = 0,
    val coachCost: Int = 0,
)
