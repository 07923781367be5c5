package com.altatix.codegym

import com.altatix.client.Json
import com.altatix.codegym.grade.GradeContext
import com.altatix.codegym.make.CasesKey
import com.altatix.codegym.problem.Problems
import com.altatix.codegym.progress.Track
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.FunctionRepType
import com.altatix.codegym.wire.PasteRequest
import com.altatix.codegym.wire.ProblemSummary
import com.altatix.codegym.wire.RepResult
import com.altatix.codegym.wire.RepView
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * The workspace manager for CodeGym. It runs every operation against the workspace store and
 * returns views of the reps and problems.
 *
 * @param workspace The workspace the reps and problem bench live in
 * @param store The store that keeps the reps and problems
 * @param clock The wall-clock reader
 * @param problems A fixed problem bench; null loads one per workspace
 * @param tracks The tracks that each update a rep as it finishes
 */
class DefaultGymManager(
    private val workspace: WorkspaceManager,
    private val store: GymStore,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val problems: Problems? = null,
    private val tracks: List<Track> = DayOne.tracks,
) : GymManager {

    override suspend fun submit(id: String, request: SubmitRequest): RepView {
        var rep = load(id)
        if (rep.status == "done") throw WorkspaceException(409, "This rep is over.")
        if (rep.status == "thinking") throw WorkspaceException(409, "Send your plan first.")
        val type = typeOf(rep)
        // A rep that carries an original key must still differ from it before an attempt is
        // counted, so the check runs ahead of the copy.
        if (rep.key.original != null) unchanged(rep)
        // The first key time is kept from the earliest attempt; later requests never overwrite it.
        rep = rep.copy(
            attempts = rep.attempts + 1,
            requestJson = Json.mapper.writeValueAsString(request),
            firstKeyMs = rep.firstKeyMs ?: request.firstKeyMs,
        )
        val result = type.grader.grade(
            rep,
            request,
            GradeContext(workspace.index, problems, teller(rep.id, "submit")),
        )
        val key = rep.key
        // Judge output is recorded only for case keys, and this happens before the rep is saved or
        // finished.
        if (key is CasesKey && result.judge != null) record(rep, key, request, result.judge)
        // A non-final result keeps the rep open for another attempt; only a final one closes it
        // through the tracks.
        return if (!result.final) save(rep.copy(result = result)) else finish(rep, result)
    }

    override suspend fun giveUp(id: String): RepView {
        val rep = load(id)
        if (rep.status == "done") throw WorkspaceException(409, "This rep is over.")
        // Giving up still closes the rep with a zero score, and the key is revealed in the result.
        val result =
            RepResult(
                correct = true,
                score = 0,
                verdict = "given_up",
                final = false,
                message = "Given up: here is the key. It comes back tomorrow.",
                keyAnswer = rep.key.reveal(),
            )
        return finish(rep, result)
    }

    /** Closes the rep with its result, runs it through every track and stores it. */
    private suspend fun finish(rep: StoredRep, result: RepResult): RepView {
        val now = clock()
        val day = today()
        val view = runInterruptible(Dispatchers.IO) {
            var done = rep.copy(
                status = "done",
                result = result,
                score = result.score ?: 0,
                verdict = result.verdict,
                clean = result.clean,
                endedMs = now,
            )
            // Each track receives the rep as changed by the tracks before it, so their order in
            // the list matters.
            for (track in tracks) done = track.after(done, now, day)
            store.update(done)
            view(done)
        }
        // Function reps get their next one made ahead of time.
        (typeOf(rep) as? FunctionRepType)?.let { kind -> makeAhead(rep.workspace, kind) }
        return view
    }

    override suspend fun problems(): List<ProblemSummary> {
        val key = root()
        // The bench is loaded before the store is read, so a workspace without problems gets its
        // bench first.
        bench()
        return runInterruptible(Dispatchers.IO) {
            val tries = store.problemTries(key)
            // Problems with no recorded tries get a null count in their summary.
            store.problems(key).map { summary(it, tries[it.id]) }
        }
    }

    override suspend fun paste(request: PasteRequest): ProblemSummary = summary(
        bench().paste(root(), request.statement),
        null,
    )
}
