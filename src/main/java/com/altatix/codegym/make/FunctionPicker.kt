package com.altatix.codegym.make

import com.altatix.staticanalysis.TestFiles
import com.altatix.workspace.CodeIndex
import kotlin.random.Random

/**
 * Finds the functions worth turning into a code-gym rep, and turns one function
 * into a [Candidate] (body, statement lines, structure).
 */
class FunctionPicker(private val index: CodeIndex) {

    /** Candidates under [path] (whole repo when empty), shuffled, bounded by [limit]. */
    fun candidates(path: String, folder: Boolean, random: Random, limit: Int = LIMIT,
                   keep: (Candidate) -> Boolean = { true }): List<Candidate> {
        // Leading and trailing slashes are dropped so "/src/app/" and "src/app" select the same
        // files.
        val prefix = path.trim('/')
        val files = index.files()
            .filter { it.skipped == null && it.language in LANGUAGES && !TestFiles.isTest(it.path) }
            .filter { prefix.isEmpty() || (folder && (it.path.startsWith("$prefix/") || it.path == prefix)) ||
                (!folder && it.path == prefix) }
            .shuffled(random)
        val out = ArrayList<Candidate>()
        for (file in files) {
            out += of(file.path).filter(keep).shuffled(random)
            // Stopping once the limit is reached avoids outlining every file; the last file may
            // overshoot, which take() trims.
            if (out.size >= limit) break
        }
        return out.take(limit)
    }

    /** Candidates declared in [file]. */
    fun of(file: String): List<Candidate> = index.outline(file)
        .filter { it.callable && (it.endLine - it.startLine + 1) in MIN_LINES..MAX_LINES }
        .mapNotNull { sym ->
            val span = index.lines(file, sym.startLine, sym.endLine) ?: return@mapNotNull null
            // A symbol without structure data is skipped rather than failing the whole file.
            val structure = index.structure(sym.id) ?: return@mapNotNull null
            val candidate = Candidate(sym, span.text, span.language, structure)
            // Keep only functions with at least two statement lines.
            candidate.takeIf { candidate.statementLines.size >= 2 }
        }

    /** The smallest candidate in [file] that contains [line], or null. */
    fun at(file: String, line: Int): Candidate? = of(file)
        .filter { line in it.startLine..it.endLine }
        .minByOrNull { it.lines }

    companion object {
        const val MIN_LINES = 4
        const val MAX_LINES = 60
        /**
         * Default cap on candidates returned by one call.
         */
        const val LIMIT = 120
        val LANGUAGES = setOf("kotlin", "java", "typescript", "tsx", "javascript", "jsx", "python", "go", "rust")
    }
}
