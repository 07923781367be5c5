package com.altatix.codegym

import com.altatix.codegym.problem.ProblemDraft
import com.altatix.codegym.problem.Problems
import com.altatix.codegym.judge.SolutionLanguage
import com.altatix.codegym.make.CasesKey
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.ProblemType
import com.altatix.codegym.wire.ProblemSummary
import com.altatix.codegym.wire.ProblemView
import com.altatix.codegym.wire.RepBrief
import com.altatix.codegym.wire.RepView
import com.altatix.codegym.wire.SolutionLanguageView
import com.altatix.workspace.WorkspaceException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultGymManager(
    private val store: GymStore,
    private val judge: Judge,
    private val cases: CaseMaker,
    private val nudge: Nudge,
    private val insights: Insights = RepInsights(),
    val clock: () -> Long = { System.currentTimeMillis() },
    private val problems: Problems? = null,
) : GymManager {
    // ── Problems ────────────────────────────────────────────────────────────────

    override suspend fun problem(id: String): ProblemView {
        val p = problemOf(id)
        val open =
            runInterruptible(Dispatchers.IO) { store.open(p.workspace) }
                ?.takeIf { it.kind == ProblemType.id && it.hash == p.id }
        // Tries are looked up by problem id in the workspace map; a problem never tried gives
        // null, which the summary receives.
        val tries = runInterruptible(Dispatchers.IO) { store.problemTries(p.workspace)[p.id] }
        return ProblemView(
            summary = summary(p, tries),
            statement = p.statement,
            samples = p.samples,
            files = SolutionLanguage.entries.map {
                // Every solution language gets its own starter file for this problem.
                SolutionLanguageView(it.id, it.title, it.file, bench().starter(p, it))
            },
            inputFormat = p.inputFormat,
            signature = p.signature,
            // Reference solutions stay hidden while a rep on this problem is open.
            royale = p.solutions.takeIf { open == null } ?: emptyMap(),
        )
    }

    override suspend fun deleteProblem(id: String) {
        // Looking the problem up first makes an unknown id fail before anything is deleted.
        problemOf(id)
        bench().delete(id)
    }

    override suspend fun buildProblem(id: String, draft: ProblemDraft): ProblemSummary =
        summary(bench().build(id, draft), null)

    override suspend fun startProblem(id: String): RepView {
        val p = problemOf(id)
        // Only a "ready" problem can start; a drafting one or one whose judge failed is refused
        // with 409, the failed case carrying the problem's note.
        if (p.status != "ready") {
            throw WorkspaceException(
                409,
                if (p.status == "drafting") "Its judge is still being made." else "Its judge could not be made: ${p.note}",
            )
        }
        val now = clock()
        val brief =
            RepBrief(
                title = p.title,
                briefing = p.statement,
                scope = "Your program runs on the ${p.samples.size} examples and ${p.cases.size} tests " +
                    "of the judge the app made and checked; accepted only when all pass. Its tests are not the site's.",
                outOfScope = "",
                interviewer = p.title,
                planPrompt = "",
                reviewPrompt = "",
                planGrade = 0,
                reviewGrade = 0,
                planFeedback = "",
                problemId = p.id,
                samples = p.samples,
                timeLimitMs = p.timeLimitMs,
                testCount = p.samples.size + p.cases.size,
            )
        // The rep is built with status "working" and doneAt equal to startedAt; casesKey pairs the
        // problem id with its reference so the rep is tied to that exact judge.
        val rep =
            StoredRep(
                id = UUID.randomUUID().toString(),
                workspace = p.workspace,
                kind = ProblemType.id,
                mode = ProblemType.skill.id,
                language = "",
                title = p.title,
                planTarget = 0,
                reviewTarget = 0,
                source = p.id,
                difficulty = p.difficulty,
                0L,
                brief = brief,
                casesKey = CasesKey(p.id, p.reference),
                status = "working",
                startedAt = now,
                doneAt = now,
            )
        // The insert and the view run in one blocking call on the IO dispatcher, so the returned
        // view is of the rep just stored.
        return runInterruptible(Dispatchers.IO) {
            store.insert(rep)
            view(rep)
        }
    }
}
