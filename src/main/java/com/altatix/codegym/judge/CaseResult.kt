package com.altatix.codegym.judge

/** The outcome of one test case. */
data class CaseResult(
    val group: String,
    val index: Int,
    val passed: Boolean,
    val status: String,
    val millis: Long,
    val input: String?,
    val expected: String?,
    val actual: String?,
    val errors: String?,
    val lines: Int,
    val valid: Boolean = true,
)
