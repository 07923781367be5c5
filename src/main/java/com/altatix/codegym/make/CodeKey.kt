package com.altatix.codegym.make

import com.altatix.codegym.wire.Reveal

/**
 * Key for a fix problem: the original code, the probes per break, the tests and hints, and the
 * broken lines, mutations and operators of the planted breaks.
 */
data class CodeKey(
    override val original: String,
    val probes: List<Probe>,
    val shown: Int,
    val tests: List<String>,
    override val hints: List<String>,
    val brokenLines: List<Int> = emptyList(),
    val mutations: List<String> = emptyList(),
    val operators: List<String> = emptyList(),
) : RepKey {
    /**
     * The reveal omits the probes, shown, tests and operators.
     */
    override fun reveal() = Reveal(original = original, brokenLines = brokenLines, mutations = mutations)
}
