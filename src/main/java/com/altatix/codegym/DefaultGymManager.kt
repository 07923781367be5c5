package com.altatix.codegym

import com.altatix.client.Json
import com.altatix.codegym.grade.CodeChecker
import com.altatix.codegym.grade.Costs
import com.altatix.codegym.grade.GradeContext
import com.altatix.codegym.judge.CaseGroup
import com.altatix.codegym.judge.CaseResult
import com.altatix.codegym.judge.JudgeCase
import com.altatix.codegym.judge.JudgeProgress
import com.altatix.codegym.judge.JudgeReport
import com.altatix.codegym.judge.ProgramRunner
import com.altatix.codegym.judge.SolutionLanguage
import com.altatix.codegym.make.Candidate
import com.altatix.codegym.make.CasesKey
import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.make.EditedIndex
import com.altatix.codegym.make.FunctionPicker
import com.altatix.codegym.make.MadeRep
import com.altatix.codegym.make.RepFactory
import com.altatix.codegym.make.Tried
import com.altatix.codegym.problem.DraftRefused
import com.altatix.codegym.problem.ProblemDraft
import com.altatix.codegym.problem.Problems
import com.altatix.codegym.problem.StoredProblem
import com.altatix.codegym.progress.CardTrack
import com.altatix.codegym.progress.EloTrack
import com.altatix.codegym.progress.Ratings
import com.altatix.codegym.progress.Stats
import com.altatix.codegym.progress.Track
import com.altatix.codegym.store.GymSchema
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.FunctionRepType
import com.altatix.codegym.type.ProblemType
import com.altatix.codegym.type.RepType
import com.altatix.codegym.type.RepTypes
import com.altatix.codegym.wire.CheckReport
import com.altatix.codegym.wire.GymOverview
import com.altatix.codegym.wire.NewRepRequest
import com.altatix.codegym.wire.PasteRequest
import com.altatix.codegym.wire.ProblemSummary
import com.altatix.codegym.wire.ProblemTestsView
import com.altatix.codegym.wire.ProblemView
import com.altatix.codegym.wire.RepBrief
import com.altatix.codegym.wire.RepResult
import com.altatix.codegym.wire.RepSummary
import com.altatix.codegym.wire.RepView
import com.altatix.codegym.wire.RunRequest
import com.altatix.codegym.wire.SamplesRequest
import com.altatix.codegym.wire.SkillView
import com.altatix.codegym.wire.SolutionLanguageView
import com.altatix.codegym.wire.StatsView
import com.altatix.codegym.wire.SubmissionView
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.codegym.wire.TestCaseView
import com.altatix.codegym.wire.TestGroupView
import com.altatix.codegym.wire.TestRun
import com.altatix.codegym.wire.ThinkRequest
import com.altatix.codegym.wire.WeekView
import com.altatix.codegym.wire.WorkoutView
import com.altatix.notification.FailureReason
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.notification.during
import com.altatix.process.LocalProcesses
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.quiz.sandbox.TestOutcome
import com.altatix.quiz.sandbox.ToolchainTestRunner
import com.altatix.sqlite.SqliteDatabase
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.nio.file.Path
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.UUID
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.random.Random
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/** [GymManager] over [store]. Reps and problems are checked against the folder's workspace
 *  path, so an id from another workspace is not found here. [clock] gives the time in epoch
 *  millis; [zone] is the user's, used for what "today" means. [problems] judges code and files
 *  solutions; without it the bench is refused. */
class DefaultGymManager(
    private val workspace: WorkspaceManager,
    private val store: GymStore,
    private val sandbox: Sandbox? = null,
    private val notifier: Notifier = Notifier.NONE,
    private val clock: () -> Long = { System.currentTimeMillis() },
    private val zone: ZoneId = ZoneId.systemDefault(),
    /**
     * When non-null, sets are built in the background before they are asked for.
     * Null (the default) turns building ahead off.
     */
    private val ahead: CoroutineScope? = null,
    private val problems: Problems? = null,
) : GymManager {

    // With no problem set the flow is empty, so collectors complete at once and never see a
    // revision.
    override val revisions: Flow<Long> = problems?.revisions ?: emptyFlow()

    /** Judge progress: one event per finished case, for whoever is listening. */
    private val progress = MutableSharedFlow<JudgeProgress>(
        extraBufferCapacity = 256,
        onBufferOverflow = BufferOverflow.DROP_OLDEST,
    )

    // The buffer drops the oldest events when full, so a slow listener misses earlier cases and the
    // judge never suspends on emit.
    override val judging: Flow<JudgeProgress> = progress.asSharedFlow()

    /** Guards workout changes. */
    private val workouts = Mutex()

    /** The rating tracks: Elo and cards. */
    private val tracks: List<Track> = listOf(EloTrack(store), CardTrack(store))

    private val tried = Tried()

    /** Makes in flight, by key. */
    private val ready = ConcurrentHashMap<String, Deferred<Ready>>()

    /** A finished make, with its seed and the day it was drawn for. */
    private class Ready(val seed: Long, val day: String, val made: MadeRep)

    /** Emits judge progress for each finished case. */
    private fun teller(repId: String, kind: String): suspend (CaseResult, Int, Int) -> Unit =
        { result, at, total ->
            progress.emit(
                JudgeProgress(
                    repId = repId,
                    kind = kind,
                    index = at,
                    total = total,
                    group = result.group,
                    passed = result.passed,
                    status = result.status,
                    millis = result.millis,
                ),
            )
        }

    /** The open folder's path, or the reason there is none. */
    private fun root(): String =
        workspace.root?.toString()
            ?: throw WorkspaceException(
                404,
                "No folder open: the gym makes its reps from the open folder's code.",
            )

    /** "Today", by the clock in the zone's calendar. */
    private fun today(): LocalDate = LocalDate.ofInstant(Instant.ofEpochMilli(clock()), zone)

    override suspend fun overview(): GymOverview {
        // Throws before any store work when no folder is open, so the overview never mixes data across
        // folders.
        val root = root()
        val day = today()
        // Monday of the current week; the range through Sunday is day plus six, both ends as ISO date
        // strings.
        val week = day.with(DayOfWeek.MONDAY)
        // Store reads block, so they run on the IO dispatcher; cancelling the caller interrupts the
        // blocked thread.
        return runInterruptible(Dispatchers.IO) {
            val skills = Skill.entries.map { skill ->
                val (rating, reps) = store.rating(root, skill.id) ?: (Ratings.START to 0)
                val type = RepTypes.of(skill)
                SkillView(
                    id = skill.id,
                    title = skill.title,
                    about = skill.about,
                    kind = type?.id.orEmpty(),
                    rating = rating,
                    rank = Ratings.rank(rating),
                    reps = reps,
                    recent = store.scores(root, skill.id, RECENT_SCORES),
                )
            }
            // An empty list means no workout was drawn today, so the view is null rather than an empty
            // workout; done only when every rep has status "done".
            val todaysWorkout = store.workout(root, day.toString())
                .takeIf { it.isNotEmpty() }
                ?.let { reps ->
                    WorkoutView(
                        date = day.toString(),
                        reps = reps.map { summary(it) },
                        done = reps.all { it.status == RepStatus.DONE },
                    )
                }
            val thisWeek = WeekView(
                days = store.finishedWorkouts(root, week.toString(), week.plusDays(6).toString()),
                goal = WEEK_GOAL,
            )
            // Only the count of reps due today is shown.
            val pending = store.due(root, day.toString()).size
            // Fetches three times RECENT so that after dropping reps not yet done, up to RECENT finished
            // ones usually remain; with fewer finished reps in that window the list is shorter.
            val recent = store.recent(root, RECENT * 3)
                .filter { it.status == RepStatus.DONE }
                .take(RECENT)
                .map { summary(it) }
            // Null when no rep is open.
            val open = store.open(root)?.let { summary(it) }
            GymOverview(skills, todaysWorkout, thisWeek, pending, recent, open)
        }
    }

    override suspend fun workout(): WorkoutView =
        workouts.withLock {
            val root = root()
            // The day string, taken in the configured zone, keys the stored workout, so two zones
            // can see different days.
            val day = today().toString()
            val kept = runInterruptible(Dispatchers.IO) { store.workout(root, day) }
            // A workout already stored for today is returned as is, so repeated calls in one day
            // give the same reps.
            if (kept.isNotEmpty()) {
                return@withLock WorkoutView(
                    date = day,
                    reps = kept.map { summary(it) },
                    done = kept.all { it.status == RepStatus.DONE },
                )
            }
            val fresh = mutableListOf<StoredRep>()
            val missing = mutableListOf<String>()
            for (kind in RepTypes.workout) {
                try {
                    // One kind failing is not fatal: its skill title is collected and the workout
                    // is built from the kinds that succeeded.
                    fresh += make(root, kind, path = "", folder = true, line = null, workout = day)
                } catch (e: WorkspaceException) {
                    missing += kind.skill.title
                }
            }
            // Only when every kind failed is the whole call refused, with 409.
            if (fresh.isEmpty()) throw WorkspaceException(
                409,
                "No rep could be made from this folder yet: the gym needs functions the app's evaluator runs (Kotlin, Java, TypeScript, JavaScript, Python, Go or Rust) with a branch or a loop.",
            )
            WorkoutView(
                date = day,
                reps = fresh.map { summary(it) },
                done = false,
                note = if (missing.isEmpty()) null
                else "No ${missing.joinToString(" or ")} rep could be made from this folder today.",
            )
        }

    override suspend fun start(request: NewRepRequest): RepView {
        // The explicit kind wins, then the skill's kind, then the first kind; only function
        // kinds can be made from the folder's functions.
        val type: RepType = RepTypes.of(request.kind)
            ?: Skill.of(request.skill)?.let(RepTypes::of)
            ?: RepTypes.all.first()
        // Any resolved kind that is not a FunctionRepType is refused with 400.
        val kind = type as? FunctionRepType
            ?: throw WorkspaceException(400, "A ${request.kind} rep is not made from the folder's functions.")
        val root = root()
        val view = view(
            make(
                root = root,
                kind = kind,
                path = request.path,
                folder = request.folder,
                line = request.line,
                workout = null,
            )
        )
        // Runs only after the requested rep is made, so a failure here cannot happen before the
        // caller's rep exists.
        makeAhead(root, kind)
        return view
    }

    internal fun factory() = RepFactory(workspace.index, store, tried)

    /**
     * Makes a stored rep. A rep asked for without a path or line may take the set
     * that was built ahead for this root and kind.
     */
    private suspend fun make(
        root: String,
        kind: FunctionRepType,
        path: String,
        folder: Boolean,
        line: Int?,
        workout: String?,
    ): StoredRep {
        val now = clock()
        val today = today().toString()
        // Only a rep with no path and no line matches what a background build makes, so only those
        // may take it.
        val early = if (path.isBlank() && line == null) {
            // The waiting build is removed before awaiting, so two callers never share one set; a
            // failed or cancelled build yields null and the rep is made directly.
            ready.remove(readyKey(root, kind))?.let { runCatching { it.await() }.getOrNull() }
        } else {
            null
        }
        // The factory and store calls block, so they run on the IO dispatcher and stop if the
        // coroutine is cancelled.
        return runInterruptible(Dispatchers.IO) {
            // A set built ahead on an earlier day, or whose function changed or was practised since,
            // is dropped, so every rep made today uses today's seed and a fresh function.
            val set = early?.takeIf { it.day == today && fresh(root, kind, it.made.candidate, now) }
                ?: GymRules.daySeed(today).let { seed ->
                    Ready(seed, today, factory().make(root, kind, path, folder, line, Random(seed), today, now - LATELY_MS))
                }
            store.create(root, kind, set.made, set.seed, today, now, workout)
        }
    }

    private fun readyKey(root: String, kind: RepType) =
        "$root|${kind.id}"

    /**
     * A candidate whose function still exists unchanged (same name and hash) and
     * that was not practised on this root and kind in the last week.
     */
    private fun fresh(root: String, kind: RepType, c: Candidate, now: Long): Boolean {
        val index = workspace.index
        val stillHere = FunctionPicker(index).of(c.file).any {
            it.name == c.name && it.hash == c.hash
        }
        if (!stillHere) return false

        // Practised functions are keyed as "file#name", so a function renamed or moved counts as
        // new.
        return "${c.file}#${c.name}" !in store.practised(root, kind.id, now - LATELY_MS)
    }

    /**
     * Starts building a set for this root and kind, unless one is already waiting.
     *
     * `now` is read inside the lambda, not captured, so the build aims at the day it
     * actually runs on.
     */
    private fun makeAhead(root: String, kind: FunctionRepType) {
        val scope = ahead ?: return
        // computeIfAbsent keeps at most one build per root and kind; a second call while one waits
        // starts nothing.
        ready.computeIfAbsent(readyKey(root, kind)) {
            scope.async(Dispatchers.IO) {
                // Time and day are read when the build runs, not when it is queued, so a build
                // that starts after midnight aims at the new day.
                val now = clock()
                val day = today().toString()
                val seed = GymRules.daySeed(day)
                val made = factory().make(root, kind, "", true, null, Random(seed), day, now - LATELY_MS)
                Ready(seed, day, made)
            }
        }
    }

    override suspend fun rep(id: String): RepView = view(load(id))

    override suspend fun think(id: String, request: ThinkRequest): RepView {
        val rep = load(id)
        // A plan is taken once: only a rep still thinking may move to working.
        if (rep.status != RepStatus.THINKING) {
            throw WorkspaceException(409, "This rep's plan is already sent.")
        }
        val text = request.text.trim()
        typeOf(rep).commitment.check(rep, request.line, text)
        return save(
            rep.copy(
                status = RepStatus.WORKING,
                think = text,
                thinkLine = request.line,
                thoughtAt = clock(),
            )
        )
    }

    override suspend fun hint(id: String): RepView {
        val rep = load(id)
        if (rep.status != RepStatus.WORKING) {
            throw WorkspaceException(
                409,
                if (rep.status == RepStatus.DONE) "This rep is over."
                else "Send your plan first: hints come once you are working.",
            )
        }
        // With two key hints, counts 0 and 1 may rise; at 2 the rep refuses further hints.
        if (rep.hints >= rep.key.hints.size) {
            throw WorkspaceException(409, "No more hints for this rep.")
        }
        return save(rep.copy(hints = rep.hints + 1))
    }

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
        val testFiles = (rep.key as? CodeKey)?.tests ?: emptyList()
        // Blank code and a missing sandbox are refused before the file is read or a job is begun.
        if (testFiles.isEmpty()) throw WorkspaceException(409, "${rep.symbol} has no tests the gym found.")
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
                val ran = box.run(root, testFiles, mapOf(rep.file to whole))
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
            return TestRun(false, "No toolchain the app knows runs ${testFiles.joinToString { it.substringAfterLast('/') }}.")
        }
        // Only a pass stores the hash, so a later submit of the same code can count as fixed; a
        // fail or timeout leaves any earlier hash in place.
        if (outcome.passed) save(rep.copy(testsPassed = Candidate.hashOf(code)))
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

    override suspend fun submit(id: String, request: SubmitRequest): RepView {
        var rep = load(id)
        if (rep.status == RepStatus.DONE) throw WorkspaceException(409, "This rep is over.")
        if (rep.status == RepStatus.THINKING) throw WorkspaceException(409, "Send your plan first.")
        val type = typeOf(rep)
        // A rep that carries an original key must still differ from it before an attempt is
        // counted, so the check runs ahead of the copy.
        if (rep.key.original != null) unchanged(rep)
        // The first key time is kept from the earliest attempt; later requests never overwrite it.
        rep = rep.copy(
            attempts = rep.attempts + 1,
            answer = Json.mapper.writeValueAsString(request),
            firstKeyMs = rep.firstKeyMs ?: request.firstKeyMs,
        )
        val result = type.grader.grade(
            rep,
            request,
            GradeContext(workspace.index, problems, teller(rep.id, "submit")),
        ) ?: throw WorkspaceException(500, "This answer could not be graded.")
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
        if (rep.status == RepStatus.DONE) throw WorkspaceException(409, "This rep is over.")
        // Giving up still closes the rep with a zero score, and the key is revealed in the result.
        val result =
            RepResult(
                score = 0,
                verdict = Verdict.GIVEN_UP,
                final = false,
                clean = false,
                summary = "Given up: here is the key. It comes back tomorrow.",
                reveal = rep.key.reveal(),
            )
        return finish(rep, result)
    }

    /** Closes the rep with its result, runs it through every track and stores it. */
    private suspend fun finish(rep: StoredRep, result: RepResult): RepView {
        val now = clock()
        val day = today()
        val view = runInterruptible(Dispatchers.IO) {
            var done = rep.copy(
                status = RepStatus.DONE,
                result = result,
                score = result.score ?: 0,
                verdict = result.verdict,
                clean = result.clean,
                finishedAt = now,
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
            languages = SolutionLanguage.entries.map {
                // Every solution language gets its own starter file for this problem.
                SolutionLanguageView(it.id, it.title, it.file, bench().starter(p, it))
            },
            inputFormat = p.inputFormat,
            signature = p.signature,
            // Reference solutions stay hidden while a rep on this problem is open.
            solutions = p.solutions.takeIf { open == null } ?: emptyMap(),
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
        if (p.status != StoredProblem.READY) {
            throw WorkspaceException(
                409,
                if (p.status == StoredProblem.DRAFTING) "Its judge is still being made." else "Its judge could not be made: ${p.note}",
            )
        }
        val now = clock()
        val brief =
            RepBrief(
                title = p.title,
                task = p.statement,
                gradedBy = "Your program runs on the ${p.samples.size} examples and ${p.cases.size} tests " +
                    "of the judge the app made and checked; accepted only when all pass. Its tests are not the site's.",
                file = "",
                symbol = p.title,
                symbolId = "",
                language = "",
                startLine = 0,
                endLine = 0,
                code = "",
                problemId = p.id,
                samples = p.samples,
                timeLimitMs = p.timeLimitMs,
                tests = p.samples.size + p.cases.size,
            )
        // The rep is built with status "working" and thoughtAt equal to createdAt; its hash is the
        // problem's id, and its key pairs that id with the reference so the rep is tied to that
        // exact judge.
        val rep =
            StoredRep(
                id = UUID.randomUUID().toString(),
                workspace = p.workspace,
                kind = ProblemType.id,
                skill = ProblemType.skill.id,
                file = "",
                symbol = p.title,
                startLine = 0,
                endLine = 0,
                hash = p.id,
                difficulty = p.difficulty,
                seed = 0L,
                brief = brief,
                key = CasesKey(p.id, p.reference),
                status = RepStatus.WORKING,
                createdAt = now,
                thoughtAt = now,
            )
        // The insert and the view run in one blocking call on the IO dispatcher, so the returned
        // view is of the rep just stored.
        return runInterruptible(Dispatchers.IO) {
            store.insert(rep)
            view(rep)
        }
    }

    /**
     * Groups with no cases are dropped, so the view only lists groups that have something to show;
     * the sample group is always built first, so when it has cases it stays first.
     */
    override suspend fun problemTests(id: String): ProblemTestsView {
        val p = problemOf(id)
        // Whether this workspace currently has this very problem open.
        val open = runInterruptible(Dispatchers.IO) { store.open(p.workspace) }
            .let { it?.kind == ProblemType.id && it.hash == p.id }
        // The signature is optional; when it is absent, names is null and each case view gets no
        // parameter names.
        val sig = p.signature
        val names = sig?.params?.map { it.name }
        val groups = listOf(
            TestGroupView(
                kind = CaseGroup.SAMPLE.id,
                title = "Examples",
                about = "The statement's own, always shown.",
                count = p.samples.size,
                cases = p.samples.mapIndexed { i, s -> problemTestsView(names, i + 1, s.input, s.output) },
            ),
            group(p, CaseGroup.EDGE, "Edge cases", "Chosen by hand: the smallest input, duplicates, negatives, the bounds.") { edgeCaseView(open, names, it) },
            group(p, CaseGroup.SMALL, "Normal cases", "Random inputs of every shape, answered by the judge's brute force.") { normalCaseView(open, names, it) },
            group(p, CaseGroup.LARGE, "Stress cases", "The statement's largest inputs, to expose a slow algorithm: only timed.") { stressCaseView(names, it) },
        ).filter { it.count > 0 }
        // revealed is true whenever the workspace does not already have this problem open, whether
        // it has a different problem open or none at all.
        return ProblemTestsView(
            groups = groups,
            timeLimitMs = p.timeLimitMs,
            checker = p.checker,
            strength = p.strength,
            revealed = !open,
        )
    }

    override suspend fun runExamples(id: String, request: RunRequest): JudgeReport {
        val rep = working(id)
        // Only a working copy keyed by CasesKey can be run; any other key is refused with 409 before
        // the language or the code is checked.
        val key = rep.key as? CasesKey
            ?: throw WorkspaceException(409, "Only a problem's examples can be run.")
        val lang = SolutionLanguage.of(request.language)
            ?: throw WorkspaceException(400, "Pick the language your solution is in.")
        // Blank code is refused before any work starts, so no progress notice is raised for it.
        if (request.code.isBlank()) throw WorkspaceException(400, "Write your solution first.")
        val p = problemOf(key.problemId)
        // The run is wrapped in a progress notice tied to the working copy's workspace, and progress
        // is reported under the working copy's id rather than the problem id.
        return notifier.during(
            Work("gym-run", "Running your solution", rep.workspace),
            { it?.title.orEmpty() },
        ) {
            bench().run(p, lang, request.code, request.inputs, teller(rep.id, "run"))
        }
    }

    override suspend fun editExamples(id: String, request: SamplesRequest): ProblemSummary {
        // This call is made only for its side effect: it must not be dropped, because it checks that
        // the id names a problem before any samples are edited.
        problemOf(id)
        // A refused draft is turned into a 409 so the caller gets the refusal message instead of an
        // unexpected error.
        val edited = try {
            bench().editSamples(id, request.samples)
        } catch (e: DraftRefused) {
            throw WorkspaceException(409, e.message)
        }
        // The stats lookup may find no entry for this problem, so stats can be null when the summary
        // is built.
        val stats = runInterruptible(Dispatchers.IO) { store.problemTries(edited.workspace)[edited.id] }
        return summary(edited, stats)
    }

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

    /** A hand-picked case; its expected output stays hidden while the problem's rep is [open]. */
    private fun edgeCaseView(open: Boolean, names: List<String>?, case: JudgeCase): TestCaseView =
        problemTestsView(names, case.index, case.input, case.expected.takeUnless { open })

    /** A generated case answered by the brute force; hidden as [edgeCaseView] is. */
    private fun normalCaseView(open: Boolean, names: List<String>?, case: JudgeCase): TestCaseView =
        edgeCaseView(open, names, case)

    /** A stress case is only timed: it has no expected output to show. */
    private fun stressCaseView(names: List<String>?, case: JudgeCase): TestCaseView =
        problemTestsView(names, case.index, case.input, null)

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
        return runInterruptible(Dispatchers.IO) { store.submissions(problemId, limit = MAX_SUBMISSIONS) }
    }

    /** Keeps every judged try, passed or not, as a submission of [rep]. */
    private suspend fun record(rep: StoredRep, key: CasesKey, request: SubmitRequest, judged: JudgeReport) {
        val submission = SubmissionView(
            id = UUID.randomUUID().toString().replace("-", ""),
            problemId = key.problemId,
            repId = rep.id,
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
        tests = p.cases.size,
        timeLimitMs = p.timeLimitMs,
        note = p.note,
        tries = tries?.first ?: 0,
        solved = tries?.second ?: false,
        createdAt = p.createdAt,
        strength = p.strength,
        function = p.signature != null,
        topics = p.topics,
    )

    /** The coach over the open rep, counting the ask ([StoredRep.coached]). With no open rep but
     *  a past one, it points at the most recent without marking it; with nothing at all it says
     *  to start one first. */
    override suspend fun coach(): RepView {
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
        val span = days.coerceIn(MIN_DAYS, MAX_DAYS)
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

    // --- helpers ---

    private suspend fun working(id: String): StoredRep {
        val rep = load(id)
        // Only a working rep may proceed; a done rep and one still waiting on its plan both answer
        // 409 with different messages.
        if (rep.status != RepStatus.WORKING) {
            throw WorkspaceException(
                409,
                if (rep.status == RepStatus.DONE) "This rep is over." else "Send your plan first.",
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
            hints = r.key.hints.take(r.hints),
            hintsLeft = r.key.hints.size - r.hints,
            hintCost = Costs.HINT, attempts = r.attempts,
            attemptsLeft = (type.maxAttempts - r.attempts).coerceAtLeast(0),
            coachCost = Costs.COACH, workout = r.workout != null,
            result = r.result, coached = r.coached, createdAt = r.createdAt,
        )
    }

    private fun summary(r: StoredRep) = RepSummary(
        id = r.id, kind = r.kind, kindTitle = RepTypes.of(r.kind)?.title ?: r.kind,
        skill = r.skill, symbol = r.symbol, file = r.file,
        difficulty = r.difficulty, status = r.status, score = r.score, clean = r.clean,
        createdAt = r.createdAt, durationMs = r.finishedAt?.let { it - r.createdAt },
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
        val capped = shown.length > TEST_PREVIEW
        // When capped, the cut is pulled back to the last comma in the first 400 chars so no
        // argument is shown half-written; if there is no comma, substringBeforeLast keeps all 400
        // chars.
        return TestCaseView(
            index = index,
            input = if (capped) shown.take(TEST_PREVIEW).substringBeforeLast(',') + " …" else shown,
            size = input.length,
            cut = capped,
            expected = expected?.trimEnd('\n'),
        )
    }

    companion object {
        /** Workouts to finish each week. */
        internal const val WEEK_GOAL = 4

        /** How many finished reps the overview shows. */
        internal const val RECENT = 10

        /** How many recent scores each skill shows. */
        internal const val RECENT_SCORES = 10

        internal const val MIN_DAYS = 7

        internal const val MAX_DAYS = 365

        /** One week, in milliseconds. */
        internal const val LATELY_MS = 7L * 24 * 60 * 60 * 1000

        /** How much of a judged program's output is kept: 16 MiB. */
        internal const val OUTPUT_KEEPS = 16_777_216

        internal const val TEST_PREVIEW = 400

        internal const val MAX_SUBMISSIONS = 200

        /** Production wiring: SQLite store, toolchain sandbox and a local-process judge. */
        fun create(
            dataDir: Path,
            workspace: WorkspaceManager,
            sandbox: Sandbox? = Sandbox(dataDir.resolve("quiz-sandbox"), ToolchainTestRunner()),
            notifier: Notifier = Notifier.NONE,
        ): DefaultGymManager {
            val store = GymStore(SqliteDatabase.open(dataDir.resolve("gym.db"), GymSchema.schema))
            // Built fresh per manager, so judge runs share one process pool sized by this limit.
            val processes = LocalProcesses(OUTPUT_KEEPS)
            val runner = ProgramRunner(processes, dataDir.resolve("gym-judge"))
            return DefaultGymManager(
                workspace = workspace,
                store = store,
                sandbox = sandbox,
                notifier = notifier,
                ahead = CoroutineScope(SupervisorJob() + Dispatchers.IO),
                problems = Problems(store, runner),
            )
        }
    }
}
