/*
 * Parses the snippet for the given language id and walks every syntax node, collecting numeric
 * leaf tokens and short plain string literals in first-seen order without duplicates. An unknown
 * language, missing id or failed parse gives empty lists.
 */
package com.altatix.codegym.make

import com.altatix.sourceparser.Language
import com.altatix.sourceparser.SyntaxParser

/** The number and string literals that appear in a snippet. */
data class Literals(val numbers: List<String>, val strings: List<String>) {
    companion object {
        /**
         * Trailing type-suffix letters, so "10L" becomes "10".
         */
        private val SUFFIX = Regex("[lLfFdDuU]+$")

        fun of(text: String, language: String): Literals {
            val lang = Language.forId(language) ?: return Literals(emptyList(), emptyList())
            val id = lang.id ?: return Literals(emptyList(), emptyList())
            val tree = runCatching { SyntaxParser.parse(id, text) }.getOrNull() ?: return Literals(emptyList(), emptyList())
            // Node offsets are byte positions, so text is sliced from the UTF-8 bytes, not by
            // String index.
            val bytes = text.toByteArray()

            fun source(start: Int, end: Int): String = String(bytes, start, end - start, Charsets.UTF_8)

            val numbers = LinkedHashSet<String>()
            val strings = LinkedHashSet<String>()
            for (node in tree.root.walk()) {
                if (node.isComment) continue
                val kind = node.kind
                val written = source(node.startByte, node.endByte)

                // A number is a numeric leaf token only.
                if (node.children.isEmpty() && (kind.contains("integer") || kind.contains("number") || kind.contains("float") ||
                        kind.contains("decimal") || kind.endsWith("_literal") || kind == "int")) {
                    val n = written.replace("_", "").replace(SUFFIX, "")
                    // Underscores go first, so "1_000L" gives "1000"; results longer than twelve
                    // characters are dropped.
                    if (n.toBigDecimalOrNull() != null && n.length <= 12) numbers += n
                }

                // A string is one plain literal, short, single-line, not interpolated.
                if (kind.contains("string") && node.isNamed) {
                    // Quotes stay in the stored text: "\"ok\"" passes, "\"a$b\"" does not.
                    val plain = written.length in 2..42 && written.first() in "\"'`" && written.last() == written.first() &&
                        '$' !in written && '{' !in written && '\n' !in written
                    if (plain) strings += written
                }
            }
            return Literals(numbers.toList(), strings.toList())
        }
    }
}
