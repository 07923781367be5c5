package com.altatix.codegym.problem

/**
 * How much a judge's tests prove.
 *
 * @property planted how many deliberately wrong solutions were written to probe the judge.
 * @property caught how many of those the judge rejected.
 * @property slowMs the time a slow solution measured, if one was run.
 * @property limitMs the time limit, in milliseconds.
 * @property mistakes the planted mistakes.
 */
data class JudgeStrength(
    val planted: Int,
    val caught: Int,
    val slowMs: Long?,
    val limitMs: Long,
    val mistakes: List<String> = emptyList(),
) {
    /** True when the slow solution ran past the limit. */
    val stresses: Boolean get() = slowMs != null && slowMs > limitMs
}
