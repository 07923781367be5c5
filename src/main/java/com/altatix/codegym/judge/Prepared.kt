package com.altatix.codegym.judge

import java.nio.file.Path
import kotlin.io.path.ExperimentalPathApi
import kotlin.io.path.deleteRecursively

/**
 * What a toolchain hands back once a submission is built: the command that runs it, and how much
 * of that is just starting up rather than doing the work.
 */
class Prepared(
    val language: SolutionLanguage,
    val dir: Path,
    val run: List<String>,
    val startupMs: Long,
) : AutoCloseable {
    @OptIn(ExperimentalPathApi::class)
    override fun close() {
        // Failure to delete is swallowed so that closing never throws, even if the directory is
        // already gone.
        runCatching { dir.deleteRecursively() }
    }
}
