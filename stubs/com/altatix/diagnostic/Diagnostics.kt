// Stand-in for the host program's compiler-message readers: a line at a time, into path, line,
// column, message and severity.
package com.altatix.diagnostic

enum class Severity { ERROR, WARNING, INFO }

data class Diagnostic(val path: String?, val line: Int, val column: Int?, val message: String, val severity: Severity)

/** Reads one tool's messages, a line at a time; a reader may keep what it saw on earlier lines. */
interface DiagnosticReader {
    fun line(text: String): List<Diagnostic>

    fun end(): List<Diagnostic> = emptyList()

    companion object {
        fun severity(word: String): Severity = when {
            word.startsWith("e") || word.startsWith("fatal") -> Severity.ERROR
            word.startsWith("w") -> Severity.WARNING
            else -> Severity.INFO
        }
    }
}

object DiagnosticReaders {
    /** Every line goes to each reader, and what they find is put together. */
    fun all(vararg readers: DiagnosticReader): DiagnosticReader = object : DiagnosticReader {
        override fun line(text: String) = readers.flatMap { it.line(text) }
        override fun end() = readers.flatMap { it.end() }
    }
}

/** Cuts text into lines for a reader; a last line without its newline waits for [end]. */
class LineFeed(private val reader: DiagnosticReader) {
    private val pending = StringBuilder()

    fun text(chunk: String): List<Diagnostic> {
        pending.append(chunk)
        val found = mutableListOf<Diagnostic>()
        while (true) {
            val at = pending.indexOf("\n")
            if (at < 0) break
            found += reader.line(pending.substring(0, at).removeSuffix("\r"))
            pending.delete(0, at + 1)
        }
        return found
    }

    fun end(): List<Diagnostic> {
        val rest = if (pending.isNotEmpty()) reader.line(pending.toString()) else emptyList()
        pending.clear()
        return rest + reader.end()
    }
}
