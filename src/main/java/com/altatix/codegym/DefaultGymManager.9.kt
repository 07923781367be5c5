package com.altatix.codegym

import com.altatix.codegym.judge.ProgramRunner
import com.altatix.codegym.make.Candidate
import com.altatix.codegym.make.MadeRep
import com.altatix.codegym.problem.Problems
import com.altatix.codegym.store.GymSchema
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.RepType
import com.altatix.codegym.type.RepTypes
import com.altatix.codegym.wire.RepSummary
import com.altatix.codegym.wire.RepView
import com.altatix.codegym.wire.TestCaseView
import com.altatix.notification.Notifier
import com.altatix.process.LocalProcesses
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.sandbox.ToolchainTestRunner
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.runInterruptible

class DefaultGymManager(
    private val workspace: WorkspaceManager,
    private val store: GymStore,
    private val sandbox: Sandbox?,
    private val notifier: Notifier,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val problems: Problems? = null,
) : GymManager {

    // --- helpers ---

    private suspend fun working(id: String): StoredRep {
        val rep = load(id)
        // Only a working rep may proceed; a done rep and one still waiting on its plan both answer
        // 409 with different messages.
        if (rep.status != "working") {
            throw WorkspaceException(
                409,
                if (rep.status == "done") "This rep is over." else "Send your plan first.",
            )
        }
        return rep
    }

    /**
     * The blocking store write runs on the IO dispatcher and can be cancelled by interrupting the
     * thread; the view is built from the rep as passed, not reread.
     */
    private suspend fun save(rep: StoredRep): RepView = runInterruptible(Dispatchers.IO) {
        store.update(rep)
        view(rep)
    }

    /** Refuse when the target's lines are gone or changed since the rep was made. */
    private suspend fun unchanged(rep: StoredRep) {
        val now = workspace.lines(rep.file, rep.startLine, rep.endLine)?.text
        val original = rep.key.original
        // A missing range always refuses; with no stored original, any present text passes, since
        // only a changed hash against a known original counts as a change.
        if (now == null || (original != null && Candidate.hashOf(now) != Candidate.hashOf(original))) {
            throw WorkspaceException(
                409,
                "${rep.symbol} changed since this rep was made: give it up or start another.",
            )
        }
    }

    /** A stored rep's kind, resolved back to its [RepType]. */
    private fun typeOf(rep: StoredRep): RepType =
        RepTypes.of(rep.kind)
            ?: throw WorkspaceException(500, "Unknown rep kind ${rep.kind}.")

    private fun view(r: StoredRep): RepView {
        val type = typeOf(r)
        return RepView(
            id = r.id, kind = r.kind, kindTitle = type.title, skill = r.skill,
            difficulty = r.difficulty, status = r.status, brief = r.brief,
            think = r.think, thinkLine = r.thinkLine,
            hintsShown = r.key.hints.take(r.hints),
            hintsRemaining = r.key.hints.size - r.hints,
            maxHints = 15, attempts = r.attempts,
            attemptsLeft = (type.maxAttempts - r.attempts).coerceAtLeast(0),
            durationSecs = 15, grounded = r.workout != null,
            result = r.result, coached = r.coached, createdAt = r.createdAt,
        )
    }

    private fun summary(r: StoredRep) = RepSummary(
        id = r.id, kind = r.kind, kindTitle = RepTypes.of(r.kind)?.title ?: r.kind,
        skill = r.skill, symbol = r.symbol, file = r.file,
        difficulty = r.difficulty, status = r.status, score = r.score, clean = r.clean,
        createdAt = r.createdAt, durationSecs = r.finishedAt?.let { it - r.createdAt },
        verdict = r.verdict,
    )

    /** A test's input for showing: one `name = value` line per argument when names are known. */
    private fun problemTestsShown(names: List<String>?, input: String): String {
        if (names != null) {
            // Each input line is one argument in order; extra lines past the known names fall back
            // to arg1, arg2 and so on, e.g. names [a] with "1\n2\n" shows "a = 1" and "arg2 = 2".
            return input.trimEnd('\n').split('\n').mapIndexed { i, arg ->
                "${names.getOrNull(i) ?: "arg${i + 1}"} = $arg"
            }.joinToString("\n")
        }
        return input.trimEnd('\n')
    }

    /** One case as a [TestCaseView], its shown input capped at 400 chars. */
    private fun problemTestsView(
        names: List<String>?, index: Int, input: String, expected: String?,
    ): TestCaseView {
        val shown = problemTestsShown(names, input)
        val capped = shown.length > 400
        // When capped, the cut is pulled back to the last comma in the first 400 chars so no
        // argument is shown half-written; if there is no comma, substringBeforeLast keeps all 400
        // chars.
        return TestCaseView(
            index = index,
            input = if (capped) shown.take(400).substringBeforeLast(',') + " …" else shown,
            inputChars = input.length,
            inputTruncated = capped,
            expected = expected?.trimEnd('\n'),
        )
    }

    companion object {
        /** Production wiring: SQLite store, toolchain sandbox and a local-process judge. */
        fun create(
            dataDir: Path,
            workspace: WorkspaceManager,
            sandbox: Sandbox? = Sandbox(dataDir.resolve("quiz-sandbox"), ToolchainTestRunner()),
            notifier: Notifier = Notifier.NONE,
        ): DefaultGymManager {
            val store = GymStore(SqliteDatabase.open(dataDir.resolve("gym.db"), GymSchema.schema))
            // Built fresh per manager, so judge runs share one process pool sized by this limit.
            val processes = LocalProcesses(16_777_216)
            val runner = ProgramRunner(processes, dataDir.resolve("gym-judge"))
            return DefaultGymManager(
                workspace = workspace,
                store = store,
                sandbox = sandbox,
                notifier = notifier,
                scope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                problems = Problems(store, runner),
            )
        }
    }

    /** A rep made ahead of time, with the seed and day it was made for. */
    private class Ready(val seed: Long, val day: String, val made: MadeRep)
}
