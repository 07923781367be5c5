package com.altatix.codegym.wire

import com.altatix.client.response.EvalStep

/** Details shown for an answer: original code, outcome, lines, evaluation steps, broken lines and mutations. */
data class Reveal(
    val original: String? = null,
    val outcome: Outcome? = null,
    val lines: List<Int> = emptyList(),
    val steps: List<EvalStep> = emptyList(),
    val brokenLines: List<Int> = emptyList(),
    val mutations: List<String> = emptyList(),
)
