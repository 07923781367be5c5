package com.altatix.codegym.judge

/**
 * Outcome of judging one submission: the verdict with its display title, a passed/total tally, the
 * slowest case time, and the first failing case if any.
 */
data class JudgeReport(
    val verdict: String,
    val title: String,
    val passed: Int,
    val total: Int,
    val slowestMs: Long,
    val failing: CaseResult?,
    /** Displayed instead of the tally when the run produced no results (e.g. a compile error). */
    val message: String? = null,
    /** A non-fatal caveat. */
    val note: String? = null,
    /** How many of the passing cases were samples. */
    val samples: Int = 0,
    /** Of those samples, how many fell in the small tier vs the large tier. */
    val small: Int = 0,
    val large: Int = 0,
    /** Every graded case, in run order. */
    val cases: List<CaseResult> = emptyList(),
    /** The submission lines at fault for a failing case, rendered as margin marks; empty otherwise. */
    val marks: List<CodeMark> = emptyList(),
)
