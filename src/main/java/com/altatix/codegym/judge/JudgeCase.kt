package com.altatix.codegym.judge

/**
 * A test case ready to run: its group, index, input, and expected output
 * (`null` = no expected output; only the run status is checked).
 */
data class JudgeCase(
    val group: CaseGroup,
    val index: Int,
    val input: String,
    val expected: String?,
)
