package com.altatix.codegym.judge

/**
 * Result of one run; exitCode is null when the run was stopped for time.
 */
data class ProgramRun(
    val status: RunStatus,
    val output: String,
    val errors: String,
    /** Time spent running the program itself, with the runtime's startup time subtracted. */
    val millis: Long,
    val exitCode: Int?,
)
