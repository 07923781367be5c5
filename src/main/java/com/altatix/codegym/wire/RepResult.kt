package com.altatix.codegym.wire

import com.altatix.codegym.judge.JudgeReport

/**
 * Result of a rep attempt. `final` marks the attempt as over and `clean`
 * whether it was accepted; the remaining parts are optional.
 */
data class RepResult(
    val final: Boolean,
    val score: Int?,
    val verdict: String?,
    val clean: Boolean,
    val summary: String,
    val rating: RatingChange? = null,
    val reveal: Reveal? = null,
    val checks: CheckReport? = null,
    val tests: TestRun? = null,
    val yourLines: List<Int> = emptyList(),
    val yourOutcome: Outcome? = null,
    val judge: JudgeReport? = null,
)
