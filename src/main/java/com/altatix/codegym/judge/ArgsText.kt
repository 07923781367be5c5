/*
 * Converts argument text into newline-separated JSON values and checks output words against such
 * values. fromAssignments splits the text at top-level commas via topLevel, orders name = value
 * parts by the given names and writes each parsed value on its own line. matches flattens those
 * lines with scalars and looks for them in order among TokenChecker tokens.
 */
package com.altatix.codegym.judge

import com.altatix.client.Json
import tools.jackson.databind.JsonNode

object ArgsText {
    private val ASSIGNMENT = Regex("""^([A-Za-z_]\w*)\s*=\s*(.+)$""", RegexOption.DOT_MATCHES_ALL)

    fun fromAssignments(text: String, names: List<String>): String? {
        val parts = topLevel(text.trim()).map(String::trim).filter(String::isNotEmpty)
        // When any part lacks a name =, the whole text becomes the value of the only name; with
        // several names the result is null.
        val values = if (parts.all(ASSIGNMENT::matches)) {
            val byName = parts.associate {
                val match = ASSIGNMENT.matchEntire(it)!!
                match.groupValues[1] to match.groupValues[2].trim()
            }
            // Example: "b=2, a=[1,2]" with names [a, b] gives lines [1,2] and 2, while a name
            // absent from the text yields null.
            names.map { byName[it] ?: return null }
        } else {
            names.singleOrNull()?.let { listOf(text.trim()) } ?: return null
        }
        if (values.size != names.size) return null
        return values
            .map { json(it) ?: return null }
            .joinToString("\n", postfix = "\n") { Json.mapper.writeValueAsString(it) }
    }

    fun matches(json: String, words: String): Boolean {
        val values = json.lines().filter(String::isNotBlank).flatMap { line -> scalars(ArgsText.json(line) ?: return false) }
        val tokens = TokenChecker.tokens(words)
        var at = 0
        for (value in values) {
            // Each value must appear at a later token than the one before it, so values 1 and 2
            // match "1 x 2" but not "2 1".
            while (at < tokens.size && tokens[at] != value) at++
            if (at == tokens.size) return false
            at++
        }
        // Input with no values never matches.
        return values.isNotEmpty()
    }

    fun scalars(node: JsonNode): List<String> = if (node.isArray) node.values().flatMap(::scalars) else listOf(
        when {
            node.isString -> node.asString()
            node.isBoolean -> node.asBoolean().toString()
            else -> node.toString()
        }
    )

    fun json(text: String): JsonNode? = runCatching { Json.mapper.readTree(text.trim()) }.getOrNull()?.takeUnless(JsonNode::isMissingNode)

    private fun topLevel(text: String): List<String> {
        val parts = ArrayList<String>()
        var depth = 0
        var quote: Char? = null
        var from = 0
        var i = 0
        while (i < text.length) {
            val c = text[i]
            if (quote != null) {
                // Inside quotes a backslash skips the next character, so an escaped quote does not
                // end the string.
                if (c == '\\') i++ else if (c == quote) quote = null
            } else when (c) {
                '"', '\'' -> quote = c
                '[', '{', '(' -> depth++
                ']', '}', ')' -> depth--
                ',' -> if (depth == 0) {
                    parts.add(text.substring(from, i))
                    from = i + 1
                }
            }
            i++
        }
        parts.add(text.substring(from))
        return parts
    }
}
