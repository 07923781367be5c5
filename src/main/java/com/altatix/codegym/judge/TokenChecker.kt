package com.altatix.codegym.judge

/**
 * Compares the whitespace-separated tokens, ignoring line breaks and spacing.
 */
object TokenChecker : Checker {
    override val id: String = "tokens"

    override fun accepts(expected: String, actual: String): Boolean =
        tokens(expected) == tokens(actual)

    /**
     * Leading or trailing whitespace yields empty pieces from split, so the filter drops them; an
     * all-blank text gives an empty list.
     */
    internal fun tokens(text: String): List<String> = text.split("\\s+".toRegex()).filter { it.isNotEmpty() }
}
