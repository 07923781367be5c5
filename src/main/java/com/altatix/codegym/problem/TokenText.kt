package com.altatix.codegym.problem

/** A text's words, with the punctuation around them dropped, so texts compare by their words. */
data class TokenText(val words: List<String>) {
    /** Whether [other]'s words stand in this text, one after another. */
    operator fun contains(other: TokenText): Boolean =
        other.words.isEmpty() || words.windowed(other.words.size).any { it == other.words }

    companion object {
        private val BETWEEN = Regex("[\\s,;:()\\[\\]{}\"'`]+")

        /**
         * Trailing `.`, `!` and `?` are trimmed, so "sum." and "sum" match. A word made only of
         * them drops out.
         */
        fun of(text: String): TokenText =
            TokenText(text.split(BETWEEN).map { it.trimEnd('.', '!', '?') }.filter(String::isNotEmpty))
    }
}
