package com.altatix.codegym

import com.altatix.codegym.judge.CaseGroup
import com.altatix.codegym.judge.JudgeCase
import com.altatix.codegym.judge.JudgeReport
import com.altatix.codegym.judge.SolutionLanguage
import com.altatix.codegym.make.CasesKey
import com.altatix.codegym.problem.DraftRefused
import com.altatix.codegym.problem.Problems
import com.altatix.codegym.problem.StoredProblem
import com.altatix.codegym.progress.Stats
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.ProblemType
import com.altatix.codegym.wire.ProblemSummary
import com.altatix.codegym.wire.RepSummary
import com.altatix.codegym.wire.RepView
import com.altatix.codegym.wire.StatsView
import com.altatix.codegym.wire.SubmissionView
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.codegym.wire.TestCaseView
import com.altatix.codegym.wire.TestGroupView
import com.altatix.workspace.WorkspaceException
import java.time.ZoneId
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/** [GymManager] over [store]. Reps and problems are checked against the folder's workspace
 *  path, so an id from another workspace is not found here. [clock] gives the time in epoch
 *  millis; [zone] is the user's, used for what "today" means. [problems] judges code and files
 *  solutions; without it the bench is refused. */
class DefaultGymManager(
    private val store: GymStore,
    private val clock: () -> Long,
    private val zone: ZoneId,
    private val problems: Problems? = null,
) : GymManager {

    /** One header over the cases of [kind], each shown through [view]. */
    private fun group(
        p: StoredProblem,
        kind: CaseGroup,
        title: String,
        about: String,
        view: (JudgeCase) -> TestCaseView,
    ): TestGroupView {
        val cases = p.cases.filter { it.group == kind }
        return TestGroupView(kind.id, title, about, cases.size, cases.map(view))
    }

    // ---------------------------------------------------------------- the bench: solutions, cases, judging

    /** File the solution the user wrote. Refused while a rep of this problem is still open. */
    override suspend fun addSolution(id: String, language: String, code: String): ProblemSummary {
        val p = problemOf(id)
        val open = runInterruptible(Dispatchers.IO) { store.open(p.workspace) }
        // Only an open rep of this same problem blocks filing: the kind must be the problem type
        // and its hash this problem's id. An open rep of anything else lets the solution through.
        if (open != null && open.kind == ProblemType.id && open.hash == p.id)
            throw WorkspaceException(409, "A rep of this problem is still open: the solution waits until it is over.")
        // The language is checked after the open-rep check, so while a rep is open an unknown
        // language still gets the 409, not the 400.
        val lang = SolutionLanguage.of(language)
            ?: throw WorkspaceException(400, "No language $language.")
        // A refused draft is turned into a 409 so callers see a workspace error, never the bench's
        // own exception.
        val kept = try {
            bench().addSolution(p.id, lang, code)
        } catch (refused: DraftRefused) {
            throw WorkspaceException(409, refused.message)
        }
        // A fresh filing reports no tries: passing null makes tries 0 and the solved flag false.
        return summary(kept, null)
    }

    override suspend fun submissions(problemId: String): List<SubmissionView> {
        // Called only for its 404: submissions of a problem from another workspace are never
        // listed.
        problemOf(problemId)
        return runInterruptible(Dispatchers.IO) { store.submissions(problemId, limit = 200) }
    }

    /** Keeps every judged try, passed or not, as a submission of [rep]. */
    private suspend fun record(rep: StoredRep, key: CasesKey, request: SubmitRequest, judged: JudgeReport) {
        val submission = SubmissionView(
            id = UUID.randomUUID().toString().replace("-", ""),
            problem = key.problemId,
            rep = rep.id,
            language = request.language.orEmpty(),
            code = request.code.orEmpty(),
            verdict = judged.verdict,
            passed = judged.passed,
            total = judged.total,
            slowestMs = judged.slowestMs,
            createdAt = clock(),
        )
        // Recorded under the rep's workspace; the submission id is a random UUID with its dashes
        // removed, 32 hex characters.
        runInterruptible(Dispatchers.IO) { store.addSubmission(rep.workspace, submission) }
    }

    private fun bench(): Problems =
        problems ?: throw WorkspaceException(409, "Problems are not judged here.")

    /** An id names a problem in THIS workspace or it is not found: one from somewhere else is
     *  a 404. */
    private suspend fun problemOf(id: String): StoredProblem {
        val root = root()
        // The bench is asked first, so with no bench this is a 409 even for an unknown id.
        return bench().get(id)?.takeIf { it.workspace == root }
            ?: throw WorkspaceException(404, "No such problem in this folder.")
    }

    // ---------------------------------------------------------------- wire conversion

    /** The header the list shows: [tries] holds how many tries this user has, and whether the
     *  problem has ever been passed. */
    private fun summary(p: StoredProblem, tries: Pair<Int, Boolean>?) = ProblemSummary(
        id = p.id,
        title = p.title,
        status = p.status,
        origin = p.origin,
        difficulty = p.difficulty,
        samples = p.samples.size,
        cases = p.cases.size,
        timeLimitMs = p.timeLimitMs,
        link = p.note,
        tries = tries?.first ?: 0,
        solution = tries?.second ?: false,
        createdAt = p.createdAt,
        strength = p.strength,
        solutions = p.signature != null,
        tags = p.topics,
    )

    /** The coach over the open rep, counting the ask ([StoredRep.coached]). With no open rep but
     *  a past one, it points at the most recent without marking it; with nothing at all it says
     *  to start one first. */
    override suspend fun coach(): RepView? {
        val root = root()
        return runInterruptible(Dispatchers.IO) {
            // Reading the open rep and writing the raised count sit in one blocking block, but
            // nothing here keeps two asks at once from both reading the same count.
            store.open(root)?.let { marked ->
                val asked = marked.copy(coached = marked.coached + 1)
                store.update(asked)
                view(asked)
            } ?: store.recent(root, 1).firstOrNull()?.let(::view)
                ?: throw WorkspaceException(404, "No rep yet: start one in the gym, then ask.")
        }
    }

    /** The stats page: computed from the finished reps of the last [days] days, pinned to
     *  7..365. "Today" is the user's [zone]. */
    override suspend fun stats(days: Int): StatsView {
        val root = root()
        // Out-of-range asks are pinned, not refused: 3 becomes 7 and 1000 becomes 365.
        val span = days.coerceIn(7, 365)
        val today = today()
        // The window takes in today, so it starts span - 1 days back: with span 7 and today the
        // 10th it starts at local midnight on the 4th in [zone].
        val since = today.minusDays(span - 1L)
            .atStartOfDay(zone).toInstant().toEpochMilli()
        return runInterruptible(Dispatchers.IO) {
            Stats.of(store.finished(root, since), span, today, zone)
        }
    }

    /** The most recent [limit] reps of this gym, each as a [RepSummary]. [limit] is pinned to
     *  1..500. */
    override suspend fun history(limit: Int): List<RepSummary> {
        val root = root()
        // A limit of 0 or below still returns the most recent rep.
        return runInterruptible(Dispatchers.IO) { store.recent(root, limit.coerceIn(1, 500)).map(::summary) }
    }

    /** A rep visible from THIS gym (its workspace is this folder's) or not visible at all. */
    private suspend fun load(id: String): StoredRep {
        val root = root()
        // A rep of another workspace comes back the same as a missing one, so the 404 does not
        // show that the id exists elsewhere.
        return runInterruptible(Dispatchers.IO) { store.rep(id) }?.takeIf { it.workspace == root }
            ?: throw WorkspaceException(404, "No such rep in this folder.")
    }

    companion object
}
