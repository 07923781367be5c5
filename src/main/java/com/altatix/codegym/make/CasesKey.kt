package com.altatix.codegym.make

import com.altatix.codegym.wire.Reveal

/**
 * Key for a cases problem: the problem id, the optional reference solution and the hints.
 */
data class CasesKey(
    val problemId: String,
    val reference: String?,
    override val hints: List<String> = emptyList(),
) : RepKey {
    /**
     * The reveal carries only the reference, which may be null; the hints are not part of it.
     */
    override fun reveal() = Reveal(original = reference)
}
