package com.altatix.codegym.wire

/** The outcome of a test run — whether it passed, a summary, and the raw output. */
data class TestRun(
    val passed: Boolean,
    val summary: String,
    val command: String = "",
    val output: String = "",
    val durationMs: Long = 0,
)
