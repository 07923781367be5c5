package com.altatix.codegym.judge

/** Progress report for one finished case. */
data class JudgeProgress(
    /** The step this case belongs to. */
    val repId: String,
    val kind: String,
    /** Position within its group, and that group's size. */
    val index: Int,
    val total: Int,
    val group: String,
    val passed: Boolean,
    val status: String,
    /** How long the case took to run. */
    val millis: Long,
)
