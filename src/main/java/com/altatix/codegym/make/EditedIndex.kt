package com.altatix.codegym.make

import com.altatix.workspace.CodeIndex

/**
 * A [CodeIndex] that serves [file] with lines [startLine]..[endLine] replaced by
 * [text]; every other request goes straight to [base].
 */
class EditedIndex(
    private val base: CodeIndex,
    private val file: String,
    private val startLine: Int,
    private val endLine: Int,
    private val text: String,
) : CodeIndex by base {

    override fun file(path: String, binary: Boolean): ByteArray {
        val whole = base.file(path, binary)
        if (path != file) return whole
        return replaced(String(whole), startLine, endLine, text).toByteArray()
    }

    companion object {
        /** The whole file with lines [startLine..endLine] swapped for [text]. */
        fun replaced(whole: String, startLine: Int, endLine: Int, text: String): String {
            // Splitting on "\n" keeps a trailing empty element, so a final newline survives the
            // join. For "a\nb\nc" with lines 2..2, the result is "a\n<text>\nc".
            val lines = whole.split("\n")
            val lo = (startLine - 1).coerceIn(0, lines.size)
            // Clamping keeps out-of-range lines from throwing: an endLine before startLine removes
            // nothing and inserts text before startLine.
            val hi = endLine.coerceIn(lo, lines.size)
            return (lines.subList(0, lo) + text.split("\n") + lines.subList(hi, lines.size))
                .joinToString("\n")
        }
    }
}
