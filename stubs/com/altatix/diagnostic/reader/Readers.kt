// Stand-in for the host program's compiler-message readers for gcc, javac, kotlinc and Python.
package com.altatix.diagnostic.reader

import com.altatix.diagnostic.Diagnostic
import com.altatix.diagnostic.DiagnosticReader
import com.altatix.diagnostic.DiagnosticReader.Companion.severity

/** `main.cpp:4:9: error: message` (gcc, clang, and kotlinc's older form). */
class GccReader : DiagnosticReader {
    private val form = Regex("^(.+?):(\\d+):(\\d+): (fatal error|error|warning|note|info): (.*)$")

    override fun line(text: String): List<Diagnostic> = listOfNotNull(
        form.matchEntire(text)?.destructured?.let { (path, line, column, word, message) ->
            Diagnostic(path, line.toInt(), column.toInt(), message, severity(word))
        },
    )
}

/** `Main.java:4: error: message`, with the column read off the caret line that follows. */
class JavacReader : DiagnosticReader {
    private val form = Regex("^(.+\\.java):(\\d+): (error|warning): (.*)$")
    private var open: Diagnostic? = null

    override fun line(text: String): List<Diagnostic> {
        form.matchEntire(text)?.destructured?.let { (path, line, word, message) ->
            return end().also { open = Diagnostic(path, line.toInt(), null, message, severity(word)) }
        }
        val pending = open ?: return emptyList()
        if (text.trim() != "^") return emptyList()
        open = null
        return listOf(pending.copy(column = text.indexOf('^') + 1))
    }

    override fun end(): List<Diagnostic> = listOfNotNull(open).also { open = null }
}

/** `e: file:///tmp/main.kt:4:9 message` (kotlinc 1.4 and later). */
class KotlincReader : DiagnosticReader {
    private val form = Regex("^(e|w|i|error|warning|info): (?:file://)?(.+?):(\\d+):(\\d+):? (.*)$")

    override fun line(text: String): List<Diagnostic> = listOfNotNull(
        form.matchEntire(text)?.destructured?.let { (word, path, line, column, message) ->
            Diagnostic(path, line.toInt(), column.toInt(), message, severity(word))
        },
    )
}

/** `File "main.py", line 4`, then the error's `SyntaxError: message` a few lines below. */
class PythonSyntaxReader : DiagnosticReader {
    private val frame = Regex("^\\s*File \"([^\"]+)\", line (\\d+)")
    private val error = Regex("^(\\w*Error): (.*)$")
    private var at: Pair<String, Int>? = null

    override fun line(text: String): List<Diagnostic> {
        frame.find(text)?.let { at = it.groupValues[1] to it.groupValues[2].toInt(); return emptyList() }
        val (path, line) = at ?: return emptyList()
        val match = error.matchEntire(text.trim()) ?: return emptyList()
        at = null
        return listOf(Diagnostic(path, line, null, "${match.groupValues[1]}: ${match.groupValues[2]}", severity("error")))
    }
}
