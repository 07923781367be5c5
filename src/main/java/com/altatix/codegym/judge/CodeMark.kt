package com.altatix.codegym.judge

/**
 * A place the student can go to fix a finding.
 */
data class CodeMark(
    val line: Int,
    val column: Int?,
    val message: String,
    val severity: String,
)
