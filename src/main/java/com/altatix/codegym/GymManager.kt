package com.altatix.codegym

import com.altatix.codegym.judge.JudgeProgress
import com.altatix.codegym.judge.JudgeReport
import com.altatix.codegym.problem.ProblemDraft
import com.altatix.codegym.wire.CheckReport
import com.altatix.codegym.wire.GymOverview
import com.altatix.codegym.wire.NewRepRequest
import com.altatix.codegym.wire.PasteRequest
import com.altatix.codegym.wire.ProblemSummary
import com.altatix.codegym.wire.ProblemTestsView
import com.altatix.codegym.wire.ProblemView
import com.altatix.codegym.wire.RepSummary
import com.altatix.codegym.wire.RepView
import com.altatix.codegym.wire.RunRequest
import com.altatix.codegym.wire.SamplesRequest
import com.altatix.codegym.wire.StatsView
import com.altatix.codegym.wire.SubmissionView
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.codegym.wire.TestRun
import com.altatix.codegym.wire.ThinkRequest
import com.altatix.codegym.wire.WorkoutView
import kotlinx.coroutines.flow.Flow

/**
 * Everything Code Gym does, behind one interface.
 */
interface GymManager {
    // ── the gym ──────────────────────────────────────────────────────────────
    /** The whole gym on one screen. */
    suspend fun overview(): GymOverview

    /** Today's workout. */
    suspend fun workout(): WorkoutView

    /** Begin a rep. */
    suspend fun start(request: NewRepRequest): RepView

    /** One rep by id. */
    suspend fun rep(id: String): RepView

    /** A THINK answer. */
    suspend fun think(id: String, request: ThinkRequest): RepView

    /** Ask for a hint on a rep. */
    suspend fun hint(id: String): RepView

    /** Check an answer against its tests. */
    suspend fun check(id: String, code: String): CheckReport

    /** Run a draft against its tests. */
    suspend fun tests(id: String, code: String): TestRun

    /** Submit an answer for its verdict. */
    suspend fun submit(id: String, request: SubmitRequest): RepView

    /** Give up on a rep now. */
    suspend fun giveUp(id: String): RepView

    // ── the room ─────────────────────────────────────────────────────────────
    /** Emits whenever the gym changes. */
    val revisions: Flow<Long>

    /** Checks in flight finishing, each a [JudgeProgress]. */
    val judging: Flow<JudgeProgress>

    // ── the board (problems you bring) ─────────────────────────────────────────
    /** Reusable problems. */
    suspend fun problems(): List<ProblemSummary>

    /** Paste a problem. */
    suspend fun paste(request: PasteRequest): ProblemSummary

    /** One problem by id. */
    suspend fun problem(id: String): ProblemView

    /** Delete a pasted (board) problem. */
    suspend fun deleteProblem(id: String)

    /** Build a problem from a drafted spec. */
    suspend fun buildProblem(id: String, draft: ProblemDraft): ProblemSummary

    /** Begin practising a problem yourself. */
    suspend fun startProblem(id: String): RepView

    /** Run a draft against a problem's examples. */
    suspend fun runExamples(id: String, request: RunRequest): JudgeReport

    /** Edit a problem's samples by hand. */
    suspend fun editExamples(id: String, request: SamplesRequest): ProblemSummary

    /** A problem's tests. */
    suspend fun problemTests(id: String): ProblemTestsView

    /** Submit a solution for its problem. */
    suspend fun addSolution(id: String, language: String, code: String): ProblemSummary

    /** Your attempts at one problem. */
    suspend fun submissions(problemId: String): List<SubmissionView>

    // ── the coach ────────────────────────────────────────────────────────────
    /** One conversation with the coach. */
    suspend fun coach(): RepView

    // ── growth ───────────────────────────────────────────────────────────────
    suspend fun stats(days: Int): StatsView

    /**
     * Returns at most the newest reps the implementation chooses up to limit; the default of 50
     * applies when a caller omits it.
     */
    suspend fun history(limit: Int = 50): List<RepSummary>
}
