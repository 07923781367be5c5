package com.altatix.codegym.judge

import com.altatix.diagnostic.DiagnosticReader
import com.altatix.diagnostic.DiagnosticReaders
import com.altatix.diagnostic.LineFeed
import com.altatix.diagnostic.Severity
import com.altatix.diagnostic.reader.GccReader
import com.altatix.diagnostic.reader.JavacReader
import com.altatix.diagnostic.reader.KotlincReader
import com.altatix.diagnostic.reader.PythonSyntaxReader

/**
 * The line an error points at, read out of a compiler's or runtime's own message.
 *
 * [com.altatix.diagnostic] holds the readers; this file only decides which
 * file's findings the student is shown, and puts compile-time and runtime errors
 * in one shape: line, column, message, severity.
 */
object ErrorLines {
    private val PY_FRAME = Regex("File \"([^\"]+)\", line (\\d+)")
    private val JS_FRAME = Regex("main\\.js:(\\d+)(?::\\d+)?")

    /** A stack frame that names a source file and line; the JDK's own frames name their module first (`java.base/`). */
    private val JVM_FRAME = Regex("at [^\\s/(]+\\((\\w+\\.(?:java|kt)):(\\d+)\\)")
    private val ERROR_NAME = Regex("^\\w*(Error|Exception)\\b")

    /** A compiler's findings about the solution, in this language's grammar. */
    fun compile(
        language: SolutionLanguage,
        output: String,
    ): List<CodeMark> {
        val reader: DiagnosticReader =
            when (language) {
                SolutionLanguage.JAVA -> JavacReader()
                // Kotlin output is read by both readers together, so lines in either format are
                // picked up.
                SolutionLanguage.KOTLIN -> DiagnosticReaders.all(GccReader(), KotlincReader())
                SolutionLanguage.CPP -> GccReader()
                SolutionLanguage.PYTHON -> PythonSyntaxReader()
                // Interpreted: there is no build step to read.
                SolutionLanguage.JAVASCRIPT -> return runtime(language, output)
            }
        val feed = LineFeed(reader)
        // The extra newline lets a last line without one be read, and end() returns whatever the
        // feed still holds.
        val found = feed.text(output + "\n") + feed.end()
        return found
            .filter { it.severity != Severity.INFO && own(language, it.path) }
            .map { CodeMark(it.line, it.column, it.message, if (it.severity == Severity.ERROR) "error" else "warning") }
            .distinct()
    }

    /** The frame that died: the student's own line, to the extent it knows it. */
    fun runtime(
        language: SolutionLanguage,
        errors: String,
    ): List<CodeMark> {
        val lines = errors.lines().map { it.trim() }.filter { it.isNotEmpty() }
        val (line, message) =
            when (language) {
                SolutionLanguage.JAVA,
                SolutionLanguage.KOTLIN,
                -> JVM_FRAME.findAll(errors).firstOrNull { own(language, it.groupValues[1]) }?.groupValues?.get(2) to lines.firstOrNull()
                // CPython repeats the frames of whatever it called on the way
                // down; the last one it names is nearest the solution.
                SolutionLanguage.PYTHON ->
                    PY_FRAME.findAll(errors)
                        .lastOrNull { own(language, it.groupValues[1]) }
                        ?.groupValues
                        ?.get(2) to lines.lastOrNull()
                SolutionLanguage.JAVASCRIPT ->
                    JS_FRAME.find(errors)?.groupValues?.get(1) to lines.firstOrNull { ERROR_NAME.containsMatchIn(it) }
                // A native crash prints no frame to read, so C++ never yields a mark.
                SolutionLanguage.CPP -> null to null
            }
        // With no usable line number the result is empty; a message alone is never shown.
        return if (line != null && line.toIntOrNull() != null) {
            // When no message line was found, a generic one stands in.
            listOf(CodeMark(line.toInt(), null, message ?: "It crashed here.", "error"))
        } else {
            emptyList()
        }
    }

    /**
     * A finding blames the solution only when it names the solution - a javac
     * internal or a message about a library file is not the student's error.
     */
    private fun own(
        language: SolutionLanguage,
        path: String?,
    ): Boolean {
        if (path == null) return false
        // Both separators are stripped, so "C:\\tmp\\Main.java" and "/tmp/Main.java" both reduce
        // to the bare file name.
        val name = path.substringAfterLast('/').substringAfterLast('\\')
        return when (language) {
            // Java accepts any .java file, since the public class name decides the file name.
            SolutionLanguage.JAVA -> name.endsWith(".java")
            SolutionLanguage.PYTHON -> name == language.file || name == "solution.py"
            else -> name == language.file
        }
    }
}
