/*
 * Lists the six outcomes a judged submission can receive, each pairing a snake_case id with a
 * display title.
 */
package com.altatix.codegym.judge

enum class JudgeVerdict(
    val id: String,
    val title: String,
) {
    ACCEPTED("accepted", "Accepted locally"),
    WRONG_ANSWER("wrong_answer", "Wrong answer"),
    TIME_LIMIT("time_limit", "Time limit exceeded"),
    RUNTIME_ERROR("runtime_error", "Runtime error"),
    OUTPUT_LIMIT("output_limit", "Output limit exceeded"),
    COMPILE_ERROR("compile_error", "Compile error"),
}
