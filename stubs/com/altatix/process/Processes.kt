// Stand-in for the host program's process runner: starts a program with its input, keeps its
// output and errors up to a cap, and stops it at a timeout.
package com.altatix.process

import java.io.IOException
import java.io.InputStream
import java.nio.file.Path
import java.util.concurrent.TimeUnit
import kotlin.concurrent.thread
import kotlin.time.Duration
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

data class ProcessSpec(
    val command: List<String>,
    val cwd: Path? = null,
    /** Errors go into the output, in the order they were written. */
    val mergeErrors: Boolean = false,
)

/** How a run ended; [dropped] counts the characters past the cap that were not kept. */
data class ProcessResult(val exitCode: Int, val output: String, val errors: String, val dropped: Long) {
    val ok: Boolean get() = exitCode == 0
}

sealed class ProcessFailure(message: String) : Exception(message) {
    class NotStarted(val program: String) : ProcessFailure("$program could not be started.")
    class TimedOut(val after: Duration) : ProcessFailure("Stopped after $after.")
}

interface Processes {
    suspend fun run(spec: ProcessSpec, timeout: Duration, input: String? = null): ProcessResult
}

class LocalProcesses(private val maxOutput: Int) : Processes {
    override suspend fun run(spec: ProcessSpec, timeout: Duration, input: String?): ProcessResult =
        runInterruptible(Dispatchers.IO) { runBlocking(spec, timeout, input) }

    /** The same run, on the calling thread. */
    fun runBlocking(spec: ProcessSpec, timeout: Duration, input: String? = null): ProcessResult {
        val process = try {
            ProcessBuilder(spec.command)
                .apply { spec.cwd?.let { directory(it.toFile()) } }
                .redirectErrorStream(spec.mergeErrors)
                .start()
        } catch (e: IOException) {
            throw ProcessFailure.NotStarted(spec.command.first())
        }
        try {
            val output = Capped(process.inputStream)
            val errors = Capped(process.errorStream)
            thread(isDaemon = true) {
                runCatching { process.outputStream.use { out -> input?.let { out.write(it.toByteArray()) } } }
            }
            if (!process.waitFor(timeout.inWholeMilliseconds, TimeUnit.MILLISECONDS)) {
                stop(process)
                throw ProcessFailure.TimedOut(timeout)
            }
            output.reader.join()
            errors.reader.join()
            return ProcessResult(process.exitValue(), output.text(), errors.text(), output.dropped + errors.dropped)
        } finally {
            if (process.isAlive) stop(process)
        }
    }

    private fun stop(process: Process) {
        process.descendants().forEach { it.destroyForcibly() }
        process.destroyForcibly()
    }

    /** Reads a stream to its end, keeping the first [maxOutput] characters. */
    private inner class Capped(stream: InputStream) {
        private val kept = StringBuilder()
        var dropped = 0L
            private set
        val reader = thread(isDaemon = true) {
            stream.bufferedReader().use { r ->
                val buffer = CharArray(8192)
                while (true) {
                    val n = r.read(buffer)
                    if (n < 0) break
                    val room = (maxOutput - kept.length).coerceIn(0, n)
                    kept.appendRange(buffer, 0, room)
                    dropped += n - room
                }
            }
        }

        fun text(): String = kept.toString()
    }
}

/** Folders where programs are installed outside PATH. */
object ProgramFolders {
    fun installed(home: Path, env: Map<String, String>): List<Path> = listOfNotNull(
        env["JAVA_HOME"]?.let { Path.of(it, "bin") },
        env["KOTLIN_HOME"]?.let { Path.of(it, "bin") },
        home.resolve(".local/bin"),
        home.resolve(".sdkman/candidates/kotlin/current/bin"),
        Path.of("/usr/local/bin"),
        Path.of("/usr/bin"),
    )
}
