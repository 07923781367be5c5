package com.altatix.codegym.problem

import com.altatix.codegym.judge.CaseGroup
import com.altatix.codegym.judge.CaseResult
import com.altatix.codegym.judge.Checkers
import com.altatix.codegym.judge.CompileFailure
import com.altatix.codegym.judge.ErrorLines
import com.altatix.codegym.judge.JsonChecker
import com.altatix.codegym.judge.Judge
import com.altatix.codegym.judge.JudgeCase
import com.altatix.codegym.judge.JudgeReport
import com.altatix.codegym.judge.JudgeVerdict
import com.altatix.codegym.judge.Prepared
import com.altatix.codegym.judge.ProgramRunner
import com.altatix.codegym.judge.RunStatus
import com.altatix.codegym.judge.Sample
import com.altatix.codegym.judge.SolutionLanguage
import com.altatix.codegym.judge.harness.Harnesses
import com.altatix.codegym.store.GymStore
import com.altatix.workspace.WorkspaceException
import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.runInterruptible

/**
 * Keeps the problems and their judges.
 */
class Problems(
    private val store: GymStore,
    private val runner: ProgramRunner,
    private val clock: () -> Long = System::currentTimeMillis,
) {
    /**
     * Bumped on every save and every delete.
     */
    private val _revisions = MutableStateFlow(0L)
    val revisions: StateFlow<Long> = _revisions.asStateFlow()

    private val author = ProblemAuthor(runner)
    private val judge = Judge(runner)

    suspend fun paste(workspace: String, statement: String): StoredProblem {
        val text = statement.trim()
        // The statement is trimmed before its length is checked, so surrounding whitespace does
        // not count toward the 40-character minimum.
        if (text.length < MIN_STATEMENT) {
            throw WorkspaceException(
                400,
                "Paste the whole problem: its statement, input and output format, and examples."
            )
        }
        val now = clock()
        // A random UUID with its dashes removed gives a 32-character hex id.
        val id = UUID.randomUUID().toString().replace("-", "")
        val problem = StoredProblem(
            id = id,
            workspace = workspace,
            status = StoredProblem.DRAFTING,
            origin = StoredProblem.PASTED,
            title = title(text),
            statement = text,
            samples = emptyList(),
            cases = emptyList(),
            checker = "tokens",
            eps = null,
            timeLimitMs = DEFAULT_LIMIT_MS,
            difficulty = 3,
            reference = null,
            note = null,
            createdAt = now,
            updatedAt = now,
        )
        return saved(problem)
    }

    /**
     * Builds the judge of a pasted problem from the coach's draft. A refused draft leaves
     * the problem marked failed, with the reason as its error.
     */
    suspend fun build(id: String, draft: ProblemDraft): StoredProblem {
        val problem = runInterruptible(Dispatchers.IO) { store.problem(id) }
            ?: throw DraftRefused("There is no problem $id.")

        // Each stage the author reports is saved as the error line, so it can be shown
        // while the judge is being made.
        val proving = problem.copy(status = StoredProblem.DRAFTING)
        // If the draft is refused, the problem is saved as failed with the refusal's message, and
        // the same refusal is thrown again to the caller.
        val built = try {
            // Each stage the author reports is saved with status "drafting", so a problem rebuilt
            // after a failure no longer shows as failed while it is being made.
            author.make(problem, draft) { stage -> saved(proving.copy(note = stage, updatedAt = clock())) }
        } catch (refused: DraftRefused) {
            saved(problem.copy(status = StoredProblem.FAILED, note = refused.message, updatedAt = clock()))
            throw refused
        }

        val title = draft.title.trim().ifEmpty { problem.title }
        // A signature overrides the draft's checker choice; the tolerance falls back to 1e-6 only
        // for the JSON checker. The draft's own eps is stored either way.
        val checker = if (draft.signature != null) {
            // Problems with a signature compare JSON output, with a tolerance for doubles.
            JsonChecker(draft.unordered, draft.eps ?: 1e-6)
        } else {
            Checkers.of(draft.checker, draft.eps)
        }

        // A draft's limit is clamped, so 200 ms becomes 500 and 30000 becomes 10000.
        val timeLimitMs = draft.timeLimitMs.coerceIn(MIN_LIMIT_MS, MAX_LIMIT_MS)
        val difficulty = draft.difficulty.coerceIn(1, 5)

        // A blank input format is stored as none.
        val inputFormat = draft.inputFormat?.trim()?.ifEmpty { null }

        return saved(
            problem.copy(
                status = StoredProblem.READY,
                title = title,
                samples = built.samples,
                cases = built.cases,
                checker = checker.id,
                eps = draft.eps,
                timeLimitMs = timeLimitMs,
                difficulty = difficulty,
                reference = draft.brute,
                note = null,
                updatedAt = clock(),
                generator = draft.generator,
                validator = draft.validator,
                inputFormat = inputFormat,
                signature = draft.signature,
                strength = built.strength,
                topics = Topics.of(draft.topics),
            )
        )
    }

    /**
     * Replaces the examples of a ready problem and rebuilds its cases with the problem's
     * own generator, validator and reference.
     */
    suspend fun editSamples(id: String, samples: List<Sample>): StoredProblem {
        val problem = runInterruptible(Dispatchers.IO) { store.problem(id) }
            ?: throw DraftRefused("There is no problem $id.")
        if (problem.status != StoredProblem.READY) throw DraftRefused("Its judge is not ready yet.")
        // Examples with blank input are dropped silently; an example whose input is kept must have
        // a non-blank output.
        val kept = samples.filter { it.input.isNotBlank() }
        if (kept.isEmpty()) throw DraftRefused("Keep at least one example.")
        if (kept.any { it.output.isBlank() }) throw DraftRefused("Give every example its output.")

        // The draft is rebuilt from the stored problem so the author can re-run the same
        // generator, validator and reference against the new examples. The existing edge inputs
        // are carried over.
        val draft = ProblemDraft(
            title = problem.title,
            generator = problem.generator.orEmpty(),
            validator = problem.validator.orEmpty(),
            brute = problem.reference.orEmpty(),
            checker = problem.checker,
            eps = problem.eps,
            timeLimitMs = problem.timeLimitMs,
            difficulty = problem.difficulty,
            signature = problem.signature,
            unordered = problem.checker == "json-any-order",
            edgeCases = problem.cases.filter { it.group == CaseGroup.EDGE }.map { it.input },
        )
        // Judges made before the reference was kept have nothing here to re-run.
        if (draft.generator.isBlank() || draft.validator.isBlank() || draft.brute.isBlank()) {
            throw DraftRefused("This problem's judge was made before it was kept: ask the coach to make it again.")
        }

        // Unlike build, a refusal here leaves the stored problem as it was.
        val built = author.make(problem, draft, kept)
        // What was caught stays reported as it was when the judge was proven.
        val strength = built.strength.copy(
            planted = problem.strength?.planted ?: 0,
            caught = problem.strength?.caught ?: 0,
            mistakes = problem.strength?.mistakes ?: emptyList(),
        )
        return saved(
            problem.copy(
                samples = built.samples,
                cases = built.cases,
                updatedAt = clock(),
                strength = strength,
            )
        )
    }

    /**
     * Runs a solution over the problem's own samples and over inputs the user typed.
     * Stores nothing. [onCase] hears of each case as it finishes.
     *
     * The expected output for a user input comes from the reference when there is one and
     * it finishes well; when it does not, the case has no expected output.
     */
    suspend fun run(
        problem: StoredProblem,
        language: SolutionLanguage,
        code: String,
        inputs: List<String>,
        onCase: suspend (CaseResult, done: Int, total: Int) -> Unit = { _, _, _ -> },
    ): JudgeReport {
        // Each typed input is trimmed at the end and given one trailing newline, so "3 4  "
        // becomes "3 4\n"; a blank input becomes "\n", which the filter drops. If nothing is left,
        // the problem's samples are run instead.
        val wanted = inputs.map { it.trimEnd() + "\n" }.filter { it.isNotBlank() }
            .ifEmpty { problem.samples.map { it.input } }

        // The reference and the validator are prepared once, and only when some input is
        // not one of the samples; if either fails to prepare, neither is used, and the reference is closed.
        val reference = problem.reference?.takeIf { it.isNotBlank() }
        val validator = problem.validator?.takeIf { it.isNotBlank() }
        val helpers = reference
            ?.takeIf { wanted.any { input -> problem.samples.none { TokenText.of(it.input) == TokenText.of(input) } } }
            ?.let { ref ->
                runCatching { runner.prepare(SolutionLanguage.PYTHON, ref) }.getOrNull()?.let { prepared ->
                    runCatching { prepared to validator?.let { runner.prepare(SolutionLanguage.PYTHON, it) } }
                        .onFailure { prepared.close() }.getOrNull()
                }
            }

        val judged = mutableListOf<JudgeCase>()
        val inputValid = mutableListOf<Boolean>()
        try {
            // An input whose tokens match a sample's takes that sample's output and is marked
            // valid, without running the reference or the validator.
            wanted.forEachIndexed { index, input ->
                val sample = problem.samples.find { TokenText.of(it.input) == TokenText.of(input) }
                if (sample != null) {
                    inputValid.add(true)
                    judged += JudgeCase(CaseGroup.SAMPLE, index + 1, input, sample.output)
                    return@forEachIndexed
                }
                // An input the validator rejects gets no expected output.
                val legal = helpers?.second
                    ?.let { runner.run(it, input, ProblemAuthor.BRUTE_MS).status == RunStatus.OK }
                    ?: true
                inputValid.add(legal)
                // The reference runs only on inputs the validator accepted, with a fixed 5000 ms
                // limit; a failed or timed-out run leaves the case with no expected output.
                val expected = helpers?.first?.takeIf { legal }?.let {
                    runner.run(it, input, ProblemAuthor.BRUTE_MS)
                        .takeIf { r -> r.status == RunStatus.OK }?.output
                }
                judged += JudgeCase(CaseGroup.CUSTOM, index + 1, input, expected)
            }
        } finally {
            // Both helpers are closed even when a run throws, before the solution itself is
            // prepared.
            helpers?.first?.close()
            helpers?.second?.close()
        }

        // A compile failure returns a report sized to every case, so the count matches what a
        // successful run would show.
        val solution = try {
            solution(problem, language, code)
        } catch (failure: CompileFailure) {
            return Judge.compileError(failure.message, judged.size, ErrorLines.compile(language, failure.message))
        }
        // The prepared solution is closed once judging ends. Here stopOnFail is false, so every
        // case gets a result.
        val report = solution.use {
            judge.judge(
                solution = it,
                cases = judged,
                checker = Checkers.of(problem.checker, problem.eps),
                timeLimitMs = problem.timeLimitMs,
                stopOnFail = false,
                onCase = { result, done -> onCase(result, done, judged.size) },
            )
        }
        // Results line up with the cases by position; a result with no matching entry counts as
        // valid.
        return report.copy(
            // Each case carries whether its input passed the validator.
            cases = report.cases.mapIndexed { i, result -> result.copy(valid = inputValid.getOrElse(i) { true }) }
        )
    }

    suspend fun get(id: String): StoredProblem? = runInterruptible(Dispatchers.IO) { store.problem(id) }

    /**
     * The revision is bumped even if no problem had this id.
     */
    suspend fun delete(id: String) {
        runInterruptible(Dispatchers.IO) { store.deleteProblem(id) }
        _revisions.value += 1
    }

    /**
     * Grades a solution against a problem's samples, and against its cases too unless
     * [samplesOnly]. [onCase] hears of each case as it finishes.
     */
    suspend fun judge(
        problem: StoredProblem,
        language: SolutionLanguage,
        code: String,
        samplesOnly: Boolean,
        onCase: suspend (CaseResult, done: Int, total: Int) -> Unit = { _, _, _ -> },
    ): JudgeReport {
        val stored = problem.samples.mapIndexed { index, sample ->
            JudgeCase(CaseGroup.SAMPLE, index + 1, sample.input, sample.output)
        }
        val all = if (samplesOnly) stored else stored + problem.cases

        val solution = try {
            solution(problem, language, code)
        } catch (failure: CompileFailure) {
            return Judge.compileError(failure.message, all.size, ErrorLines.compile(language, failure.message))
        }
        return solution.use {
            judge.judge(
                solution = it,
                cases = all,
                checker = Checkers.of(problem.checker, problem.eps),
                timeLimitMs = problem.timeLimitMs,
                onCase = { result, done -> onCase(result, done, all.size) },
            )
        }
    }

    /** Problems with a signature have the code wrapped into a complete program first. */
    private suspend fun solution(problem: StoredProblem, language: SolutionLanguage, code: String): Prepared {
        // Without a signature, the code is prepared as it is written. With one, the harness wraps
        // it and may add extra files.
        val signature = problem.signature ?: return runner.prepare(language, code)
        val wrapped = Harnesses.of(language).wrap(code, signature)
        return runner.prepare(language, wrapped.source, wrapped.files)
    }

    /**
     * Keeps a solution for the problem once it is Accepted on every case; otherwise the
     * refusal says where it failed.
     */
    suspend fun addSolution(id: String, language: SolutionLanguage, code: String): StoredProblem {
        val problem = get(id) ?: throw DraftRefused("There is no problem $id.")
        if (problem.status != StoredProblem.READY) throw DraftRefused("Its judge is not ready.")
        val report = judge(problem, language, code, samplesOnly = false)
        // The refusal message names the first failing case, with its input, its expected output
        // and what was printed, each trimmed.
        if (report.verdict != JudgeVerdict.ACCEPTED.id) {
            val failing = report.failing?.let {
                " on ${it.group} test ${it.index}" +
                    (it.input?.let { input -> "\nInput:\n${input.trim()}" } ?: "") +
                    (it.expected?.let { e -> "\nExpected: ${e.trim()}" } ?: "") +
                    (it.actual?.let { a -> "\nGot: ${a.trim()}" } ?: "")
            } ?: ""
            throw DraftRefused(
                "The ${language.title} solution is ${report.title.lowercase()}" +
                    failing + (report.message?.let { "\n$it" } ?: "")
            )
        }
        // A later accepted solution in the same language replaces the earlier one, since solutions
        // are keyed by language id.
        val kept = problem.solutions + (language.id to code)
        return saved(problem.copy(updatedAt = clock(), solutions = kept))
    }

    /** The starter is what the function looks like, when the problem has one. */
    fun starter(problem: StoredProblem, language: SolutionLanguage): String =
        problem.signature?.let { Harnesses.of(language).starter(it) } ?: language.starter

    /**
     * Every save bumps the revision, including each stage saved during build, so watchers see
     * progress as it happens.
     */
    private suspend fun saved(problem: StoredProblem): StoredProblem {
        runInterruptible(Dispatchers.IO) { store.saveProblem(problem) }
        _revisions.value += 1
        return problem
    }

    companion object {
        const val MIN_STATEMENT = 40
        const val DEFAULT_LIMIT_MS = 2000L
        const val MIN_LIMIT_MS = 500L
        const val MAX_LIMIT_MS = 10_000L

        const val TITLE = 80

        /**
         * The title is the first non-blank line. If it is longer than 80 characters, it is cut at
         * the last space within the first 80, trailing punctuation is removed, and "…" is added. A
         * line with no space cuts to an empty string, so the title becomes just "…".
         */
        internal fun title(statement: String): String {
            val first = statement.lineSequence().map { it.trim() }.firstOrNull { it.isNotEmpty() }.orEmpty()
            if (first.length <= TITLE) return first
            val cut = first.take(TITLE).substringBeforeLast(' ')
            return cut.trimEnd(',', '.', ';', ':') + "…"
        }
    }
}
