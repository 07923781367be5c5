package com.altatix.codegym.make

import com.altatix.client.response.EvalStep
import com.altatix.codegym.wire.Outcome
import com.altatix.codegym.wire.Reveal

/** What you mark and state, without running a line of it. */
data class TraceKey(
    val outcome: Outcome,
    val lines: List<Int>,
    val steps: List<EvalStep>,
    override val hints: List<String>,
) : RepKey {
    /**
     * The hints are left out of the reveal; only the run's outcome, lines and steps are shown.
     */
    override fun reveal() = Reveal(outcome = outcome, lines = lines, steps = steps)
}
