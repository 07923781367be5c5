package com.altatix.codegym

import com.altatix.codegym.grade.CodeChecker
import com.altatix.codegym.make.Candidate
import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.make.EditedIndex
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.wire.CheckReport
import com.altatix.codegym.wire.TestRun
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.sandbox.TestOutcome
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.util.concurrent.CancellationException
import kotlin.text.Charsets
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultGymManager(
    private val workspace: WorkspaceManager,
    private val sandbox: Sandbox?,
    private val notifier: Notifier,
) : GymManager {
    /**
     * Checks a code rep: the function as written, checked against the block of the workspace file
     * the rep was cut from.
     */
    override suspend fun check(id: String, code: String): CheckReport {
        val rep = working(id)
        val key = rep.key as? CodeKey ?: throw WorkspaceException(409, "A ${typeOf(rep).title} rep has no code to check.")
        if (code.isBlank()) throw WorkspaceException(400, "Write the function first.")
        unchanged(rep)
        return runInterruptible(Dispatchers.IO) {
            CodeChecker(workspace.index, rep.file, rep.brief.symbolId, rep.startLine, rep.endLine)
                .check(code, key.probes, key.shown)
        }
    }

    /**
     * Runs the symbol's own tests with the submitted code standing in for the block the code rep was cut from.
     * A pass saves the code's hash on the rep, a fail does not.
     */
    override suspend fun tests(id: String, code: String): TestRun {
        val rep = working(id)
        val box = sandbox ?: throw WorkspaceException(409, "Tests cannot be run here.")
        val stand = (rep.key as? CodeKey)?.tests ?: emptyList()
        // Blank code and a missing sandbox are refused before the file is read or a job is begun.
        if (stand.isEmpty()) throw WorkspaceException(409, "${rep.symbol} has no tests the gym found.")
        if (code.isBlank()) throw WorkspaceException(400, "Write the function first.")
        // The rep is checked against its workspace file before any work, so the line range used
        // below still points at the block it was cut from.
        unchanged(rep)
        val root = Path.of(rep.workspace)
        val whole =
            runInterruptible(Dispatchers.IO) {
                // The submitted code replaces lines startLine to endLine of the file, and only
                // that edited copy is handed to the sandbox.
                EditedIndex.replaced(
                    workspace.index.file(rep.file).toString(Charsets.UTF_8),
                    rep.startLine,
                    rep.endLine,
                    code,
                )
            }
        // The run is reported to the notifier as a piece of work that finishes, is cancelled or fails.
        val job =
            notifier.begin(
                Work("gym-tests", "Your code's tests", rep.workspace),
            )
        // The outcome is read only after the notifier job has ended, so every path through the run
        // closes the job exactly once before control leaves this block.
        val outcome: TestOutcome? =
            try {
                val ran = box.run(root, stand, mapOf(rep.file to whole))
                // A null result closes the job with an empty message, since no toolchain ran.
                job.done(if (ran != null) if (ran.passed) "They pass." else "They fail." else "")
                ran
            } catch (e: CancellationException) {
                job.cancelled()
                throw e
            } catch (e: InterruptedException) {
                job.cancelled()
                throw e
            } catch (e: Throwable) {
                job.failed(FailureReason.of(e))
                throw e
            }
        if (outcome == null) {
            return TestRun(false, "No toolchain the app knows runs ${stand.joinToString { it.substringAfterLast('/') }}.")
        }
        // Only a pass stores the hash, so a later submit of the same code can count as fixed; a
        // fail or timeout leaves any earlier hash in place.
        if (outcome.passed) save(rep.copy(hash = Candidate.hashOf(code)))
        val summary =
            when {
                outcome.passed -> "The tests pass on your version: a submit of this code counts as fixed."
                outcome.timedOut -> "The tests ran too long and were stopped."
                else -> "The tests fail on your version."
            }
        return TestRun(
            passed = outcome.passed,
            summary = summary,
            command = outcome.command,
            output = outcome.output,
            durationMs = outcome.durationMs,
        )
    }
}
