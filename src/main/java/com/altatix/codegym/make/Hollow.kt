package com.altatix.codegym.make

/** Hollows a body out of source text: keeps the head, puts a marked hole in place of the body. */
object Hollow {
    /**
     * Hide the body following the first line ending in `{` (or `:` in Python).
     * Returns the hollowed text, or null when no body opening can be found.
     */
    fun of(text: String, language: String): String? {
        val lines = text.trimEnd().lines()
        val python = language == "python"
        val open = lines.indexOfFirst { ln ->
            val trimmed = ln.substringBefore("//").trimEnd()
            trimmed.endsWith("{") || (python && trimmed.endsWith(":"))
        }
        // A match on the last line leaves no body to hide, so it yields null.
        if (open < 0 || open >= lines.size - 1) return null
        // The body indent is copied from the first body line; a flush-left or absent line falls
        // back to four spaces.
        val indent = lines.getOrNull(open + 1)?.takeWhile { it == ' ' || it == '\t' }?.ifEmpty { "    " } ?: "    "
        val head = lines.subList(0, open + 1).joinToString("\n")
        // Python keeps `...` so the stub still parses; brace languages keep the last line as the
        // closing brace.
        return if (python) "$head\n$indent# Write the body.\n${indent}..."
        else "$head\n$indent// Write the body.\n${lines.last()}"
    }
}
