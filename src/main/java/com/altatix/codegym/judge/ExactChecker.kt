package com.altatix.codegym.judge

/**
 * Exact comparison: line for line, trailing whitespace and trailing blank lines
 * ignored, case and spacing inside a line significant.
 */
object ExactChecker : Checker {
    override val id = "exact"

    override fun accepts(
        expected: String,
        actual: String,
    ): Boolean = lines(expected) == lines(actual)

    /**
     * Trailing blank lines drop after trimming, so "1 \n\n" and "1" compare equal; leading blank
     * lines still count.
     */
    private fun lines(text: String): List<String> = text.lines().map { it.trimEnd() }.dropLastWhile { it.isEmpty() }
}
