package com.altatix.codegym.wire

/** The result of running a set of checks against one solution. */
data class CheckReport(
    val passed: Int,
    val total: Int,
    val checks: List<Check>,
    val hiddenFailed: Int = 0,
    /** Overall note. */
    val note: String? = null,
)
