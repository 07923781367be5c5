/*
 * Builds and runs submitted solutions as external processes, each in its own folder under root.
 * prepare writes the extra files, asks the language's toolchain for build and run commands, and
 * runs the compile command if there is one. Any failure there deletes the folder and is thrown as
 * a CompileFailure with a message for the user. run takes the Prepared that prepare returns, feeds
 * it the input, and turns the process result and wall-clock time into a ProgramRun.
 */
package com.altatix.codegym.judge

import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import com.altatix.process.Processes
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.time.Duration.Companion.milliseconds
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Runs the solutions that are being tested.
 */
class ProgramRunner(
    private val processes: Processes,
    private val root: Path,
) {
    suspend fun prepare(
        language: SolutionLanguage,
        source: String,
        files: Map<String, String> = emptyMap(),
    ): Prepared {
        val toolchain = Toolchains.of(language)
        val (dir, build) =
            runInterruptible(Dispatchers.IO) {
                // A random UUID name gives each preparation a separate folder, so concurrent
                // submissions don't overwrite each other's files.
                val dir = Files.createDirectories(root.resolve(UUID.randomUUID().toString()))
                // If writing a file or the toolchain build throws, the new folder is deleted and
                // the error rethrown, so no half-built folder is left behind.
                runCatching {
                    files.forEach { (name, content) -> Files.writeString(dir.resolve(name), content) }
                    dir to toolchain.build(dir, source)
                }.onFailure { dir.toFile().deleteRecursively() }.getOrThrow()
            }
        // Prepared is created before compiling so that every failure path below can close it.
        val prepared = Prepared(language, dir, Programs.resolved(build.run), toolchain.startupMs)
        // Languages whose build has no compile step are ready at this point.
        val compile = build.compile ?: return prepared

        val result =
            try {
                processes.run(
                    ProcessSpec(command = Programs.resolved(compile), cwd = dir, mergeErrors = true),
                    COMPILE_TIMEOUT,
                )
            } catch (e: ProcessFailure.NotStarted) {
                prepared.close()
                throw CompileFailure("${e.program} is not installed on this machine. Install ${language.title}'s tools in Settings › Languages.")
            } catch (e: ProcessFailure) {
                prepared.close()
                throw CompileFailure("Compiling took longer than ${COMPILE_TIMEOUT.inWholeSeconds} seconds and was stopped.")
            }
        if (!result.ok) {
            prepared.close()
            // Strips the folder prefix so messages show only file names, e.g. "<dir>/Main.kt:3:
            // error" becomes "Main.kt:3: error".
            val messages = result.output.replace("$dir/", "").trim()
            throw CompileFailure(messages.ifEmpty { "The compiler failed with exit code ${result.exitCode}." })
        }
        return prepared
    }

    suspend fun run(
        prepared: Prepared,
        input: String,
        timeLimitMs: Long,
    ): ProgramRun {
        // Startup time is added to the limit, e.g. a 1000 ms limit with 300 ms startup allows 1300
        // ms of wall-clock time.
        val allowed = timeLimitMs + prepared.startupMs
        val started = System.nanoTime()
        val result =
            try {
                processes.run(
                    ProcessSpec(command = prepared.run, cwd = prepared.dir),
                    (allowed * 2).milliseconds,
                    input,
                )
            } catch (e: ProcessFailure.TimedOut) {
                return ProgramRun(RunStatus.TIME_LIMIT, "", "", (System.nanoTime() - started) / 1_000_000 - prepared.startupMs, null)
            } catch (e: ProcessFailure.NotStarted) {
                throw CompileFailure("${e.program} is not installed on this machine. Install ${prepared.language.title}'s tools in Settings › Languages.")
            }
        val millis = (System.nanoTime() - started) / 1_000_000
        val status =
            when {
                // Checks run in order: truncated output wins over time, and time wins over exit
                // status.
                result.dropped > 0 -> RunStatus.OUTPUT_LIMIT
                millis > allowed -> RunStatus.TIME_LIMIT
                !result.ok -> RunStatus.RUNTIME_ERROR
                else -> RunStatus.OK
            }
        return ProgramRun(
            status = status,
            output = result.output,
            errors = result.errors,
            millis = (millis - prepared.startupMs).coerceAtLeast(0),
            exitCode = result.exitCode,
        )
    }

    companion object {
        val COMPILE_TIMEOUT = 90.seconds
    }
}
