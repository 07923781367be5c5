// Stand-in for the host program's test sandbox: copies the folder, writes the edited files over
// the copy, and runs the named tests there with the toolchain their language needs.
package com.altatix.quiz.sandbox

import com.altatix.process.LocalProcesses
import com.altatix.process.ProcessFailure
import com.altatix.process.ProcessSpec
import java.nio.file.Files
import java.nio.file.Path
import java.util.UUID
import kotlin.time.Duration.Companion.seconds

data class TestOutcome(
    val passed: Boolean,
    val timedOut: Boolean,
    val command: String,
    val output: String,
    val durationMs: Long,
)

/** Knows the command that runs a language's tests, and runs it. */
class ToolchainTestRunner(private val processes: LocalProcesses = LocalProcesses(1_000_000)) {
    private val pytest by lazy {
        runCatching { processes.runBlocking(ProcessSpec(listOf("python3", "-c", "import pytest")), 30.seconds).ok }
            .getOrDefault(false)
    }

    /** The command for [tests], or null when no toolchain here runs them. */
    fun command(tests: List<String>): List<String>? = when {
        tests.isEmpty() || !tests.all { it.endsWith(".py") } -> null
        pytest -> listOf("python3", "-m", "pytest", "-q", "-p", "no:cacheprovider") + tests
        else -> listOf("python3", "-m", "unittest") + tests
    }

    suspend fun run(folder: Path, command: List<String>): TestOutcome {
        val started = System.nanoTime()
        fun took() = (System.nanoTime() - started) / 1_000_000
        return try {
            val result = processes.run(ProcessSpec(command, folder, mergeErrors = true), TIMEOUT)
            TestOutcome(result.ok, false, command.joinToString(" "), result.output, took())
        } catch (e: ProcessFailure.TimedOut) {
            TestOutcome(false, true, command.joinToString(" "), "", took())
        } catch (e: ProcessFailure.NotStarted) {
            TestOutcome(false, false, command.joinToString(" "), e.message.orEmpty(), took())
        }
    }

    companion object {
        val TIMEOUT = 120.seconds
    }
}

class Sandbox(private val dir: Path, private val runner: ToolchainTestRunner) {
    private val skipped = setOf(".git", "node_modules", "__pycache__", "venv", ".venv")

    /** Runs [tests] on a copy of [root] with [overrides] (path to text) written over it; null when nothing runs them. */
    suspend fun run(root: Path, tests: List<String>, overrides: Map<String, String>): TestOutcome? {
        val command = runner.command(tests) ?: return null
        val copy = dir.resolve(UUID.randomUUID().toString())
        try {
            root.toFile().walkTopDown()
                .onEnter { it == root.toFile() || it.name !in skipped }
                .filter { it.isFile }
                .forEach { it.copyTo(copy.resolve(it.relativeTo(root.toFile()).path).toFile()) }
            overrides.forEach { (path, text) ->
                copy.resolve(path).also { Files.createDirectories(it.parent) }.let { Files.writeString(it, text) }
            }
            return runner.run(copy, command)
        } finally {
            copy.toFile().deleteRecursively()
        }
    }
}
