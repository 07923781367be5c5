package com.altatix.codegym.make

import com.altatix.client.response.EvalStep
import com.altatix.client.response.NamedValue
import com.altatix.codegym.wire.Outcome

/**
 * One generated call: the inputs it was fed, its outcome, the lines it ran and its evaluation steps.
 */
data class Probe(
    val inputs: List<NamedValue>,
    val outcome: Outcome,
    val lines: List<Int>,
    val steps: List<EvalStep> = emptyList(),
)
