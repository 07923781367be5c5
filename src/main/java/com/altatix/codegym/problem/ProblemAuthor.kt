package com.altatix.codegym.problem

import com.altatix.client.Json
import com.altatix.codegym.judge.ArgsText
import com.altatix.codegym.judge.CaseGroup
import com.altatix.codegym.judge.Checker
import com.altatix.codegym.judge.Checkers
import com.altatix.codegym.judge.CompileFailure
import com.altatix.codegym.judge.JsonChecker
import com.altatix.codegym.judge.JudgeCase
import com.altatix.codegym.judge.Prepared
import com.altatix.codegym.judge.ProgramRunner
import com.altatix.codegym.judge.RunStatus
import com.altatix.codegym.judge.Sample
import com.altatix.codegym.judge.Samples
import com.altatix.codegym.judge.Signature
import com.altatix.codegym.judge.SolutionLanguage
import com.altatix.codegym.judge.TokenChecker
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope

/**
 * Builds a problem's judge from a draft, and refuses the draft when the judge does not hold up: the
 * brute force must answer the statement's examples, and the tests must catch every planted mistake.
 */
internal class ProblemAuthor(val runner: ProgramRunner) {
    /**
     * Proves the draft's generator, validator and brute force, then builds the judge's cases from them.
     * [onStage] is told what is being done at each step.
     */
    suspend fun make(
        problem: StoredProblem,
        draft: ProblemDraft,
        given: List<Sample>? = null,
        onStage: suspend (String) -> Unit = {},
    ): Built {
        // Samples given with the problem are used as they are; otherwise they are read from the statement.
        val samples = given
            ?.takeUnless(List<Sample>::isEmpty)
            ?.map { Sample("${it.input.trimEnd()}\n", "${it.output.trimEnd()}\n") }
            ?: samples(problem.statement, draft)
        // Checked before anything is prepared, so an unjudgeable signature is refused without
        // running any program.
        draft.signature?.problem()?.let { reason ->
            throw DraftRefused("The function cannot be judged: $reason")
        }
        onStage("Proving the judge on the ${samples.size} example${if (samples.size == 1) "" else "s"}")

        // The checker is chosen before any program is prepared, so a checker that cannot be made
        // fails before anything needs closing.
        val checker = checkerOf(draft)
        // If a later prepare throws, the programs already prepared here are closed before it is passed on.
        val generator = prepare("generator", draft.generator)
        val validator = runCatching { prepare("validator", draft.validator) }.onFailure { generator.close() }.getOrThrow()
        val brute = runCatching { prepare("brute force", draft.brute) }.onFailure { generator.close(); validator.close() }.getOrThrow()
        try {
            // The validator must accept every example, and the brute force must agree with each one.
            for ((index, sample) in samples.withIndex()) {
                if (!valid(validator, sample.input)) {
                    throw DraftRefused(
                        "The validator rejects example ${index + 1}'s input, which the statement says is valid. Fix the validator.",
                    )
                }
                val answer = runner.run(brute, sample.input, timeLimitMs = BRUTE_MS)
                if (answer.status != RunStatus.OK) {
                    throw DraftRefused("The brute force ${failed(answer.status)} on example ${index + 1}.${errors(answer.errors)}")
                }
                if (!checker.accepts(sample.output, answer.output)) {
                    throw DraftRefused(
                        "The brute force prints\n${answer.output.trim()}\non example ${index + 1}, where the statement expects\n${sample.output.trim()}\nFix the brute force (or the checker, when several answers are right).",
                    )
                }
            }

            // The draft's own edge cases, each of which the validator must accept.
            val edges = draft.edgeCases.map { "${it.trimEnd()}\n" }.filter(String::isNotBlank).distinct()
            edges.forEachIndexed { index, case ->
                if (!valid(validator, case)) {
                    throw DraftRefused("The validator rejects edge case ${index + 1}:\n${case.trim()}\nFix the case or the validator.")
                }
            }

            onStage("Generating $SMALL small tests")
            val small = generateCases(SMALL, generator, CaseGroup.SMALL, validator)
            val smallInputs = (edges + small).distinct()
            // Only inputs beyond the edge cases count toward the third, so edge cases cannot hide
            // a generator that yields nothing valid. SMALL / 3 is 20, so 19 new distinct inputs
            // are refused.
            if (smallInputs.size - edges.size < SMALL / 3) {
                throw DraftRefused(
                    "Only ${smallInputs.size} of $SMALL generated small inputs passed the validator. Make the generator print valid inputs.",
                )
            }
            onStage("Answering ${smallInputs.size} tests with the brute force")
            // The tests are split among PARALLEL workers, each answering its share in a row.
            val answered = coroutineScope {
                // Chunk size is the ceiling of size / PARALLEL, so there are at most PARALLEL
                // chunks; 61 inputs give chunks of 16 and four workers. Results are flattened in
                // chunk order, so answered keeps the order of smallInputs and the edge cases stay
                // first.
                smallInputs.chunked((smallInputs.size + PARALLEL - 1) / PARALLEL).map { chunk ->
                    async { chunk.map { it to runner.run(brute, it, timeLimitMs = BRUTE_MS) } }
                }.awaitAll().flatten()
            }
            // Only the first failing input is reported, in the order of smallInputs.
            answered.firstOrNull { it.second.status != RunStatus.OK }?.let { (input, answer) ->
                throw DraftRefused(
                    "The brute force ${failed(answer.status)} on a small generated input:\n${
                        input.trim()
                    }${errors(answer.errors)}\nKeep small inputs small enough for it, or fix it.",
                )
            }
            // The judge keeps one answer per test, so the brute force must print the same answer every time.
            for ((input, first) in answered.take(DETERMINISM)) {
                // Output is compared as raw text, not through the checker, since the stored answer
                // must match exactly.
                val again = runner.run(brute, input, timeLimitMs = BRUTE_MS)
                if (again.output != first.output) {
                    throw DraftRefused(
                        "The brute force printed two different answers for the same input:\n${input.trim()}\nIt must be deterministic.",
                    )
                }
            }

            onStage("Generating $LARGE large tests")
            val large = generateCases(LARGE, generator, CaseGroup.LARGE, validator)

            // The examples and the answered small tests, each with its expected output.
            val reference = samples.map { it.input to it.output } + answered.map { it.first to it.second.output }

            onStage("Checking the tests catch ${draft.mistakes.size} planted mistake${if (draft.mistakes.size == 1) "" else "s"}")
            for (mistake in draft.mistakes) {
                val wrong = prepare("planted mistake \"${mistake.label}\"", mistake.code)
                try {
                    // A mistake counts as caught on its first input that crashes, times out or
                    // gives an answer the checker refuses; any() stops there, so later inputs are
                    // not run.
                    val caught = reference.any { (input, expected) ->
                        val answer = runner.run(wrong, input, timeLimitMs = BRUTE_MS)
                        answer.status != RunStatus.OK || !checker.accepts(expected, answer.output)
                    }
                    if (!caught) {
                        throw DraftRefused(
                            "No test catches the planted mistake \"${mistake.label}\": it passes every example, edge case and small test. Add an edge case it gets wrong.",
                        )
                    }
                } finally {
                    // Closed even when the mistake is not caught and the refusal is thrown.
                    wrong.close()
                }
            }

            // How long the brute force takes on the largest test, recorded in the judge's strength.
            val biggest = large.maxByOrNull(String::length)
            // Null when no large input passed the validator. This run is not limited to BRUTE_MS,
            // and its status is not checked, so a crash or timeout still records its millis.
            val slowMs = biggest?.let {
                onStage("Timing a slow solution on the largest test")
                runner.run(brute, it, timeLimitMs = STRESS_MS).millis
            }

            // Edge cases lead smallInputs and are distinct, so the first edges.size answers are
            // edge cases and the rest are small tests. With 5 edges, index 7 becomes SMALL case 3.
            val cases = answered.mapIndexed { index, (input, answer) ->
                if (index < edges.size) {
                    JudgeCase(CaseGroup.EDGE, index + 1, input, answer.output)
                } else {
                    JudgeCase(CaseGroup.SMALL, index - edges.size + 1, input, answer.output)
                }
            } + large.mapIndexed { index, input -> JudgeCase(CaseGroup.LARGE, index + 1, input, null) }

            // Every planted mistake was caught by this point, since any miss throws, so caught
            // always equals mistakes.
            return Built(
                samples = samples,
                cases = cases,
                strength = JudgeStrength(
                    planted = draft.mistakes.size,
                    caught = draft.mistakes.size,
                    slowMs = slowMs,
                    limitMs = draft.timeLimitMs,
                    mistakes = draft.mistakes.map(PlantedMistake::label),
                ),
            )
        } finally {
            // Runs on every exit, refusal included, so the three prepared programs are always
            // closed.
            listOf(generator, validator, brute).forEach(Prepared::close)
        }
    }

    /** What a draft that passes yields: its samples, the judge's cases and the judge's strength. */
    class Built(
        val samples: List<Sample>,
        val cases: List<JudgeCase>,
        val strength: JudgeStrength,
    )

    /** Functional judges compare outputs as [JsonChecker] structural JSON, never as raw text. */
    private fun checkerOf(draft: ProblemDraft): Checker =
        if (draft.signature != null) JsonChecker(draft.unordered, draft.eps ?: 1e-6) else Checkers.of(draft.checker, draft.eps)

    /** The statement's examples give the arguments by parameter name. The arguments and the answer both go in as JSON text. */
    private fun functionSamples(
        statement: String,
        draft: ProblemDraft,
        signature: Signature,
    ): List<Sample> {
        val stated = Samples.read(statement)
        val names = signature.params.map { it.name }
        val auto = stated.map { sample ->
            ArgsText.fromAssignments(sample.input, names)?.let { input ->
                ArgsText.json(sample.output)?.let { value -> Sample(input, "${Json.mapper.writeValueAsString(value)}\n") }
            }
        }
        // Statement examples are used only when every one of them parses; a single unreadable
        // example falls back to the draft's samples.
        if (stated.isNotEmpty() && auto.all { it != null }) return auto.filterNotNull()

        val given = draft.samples.filter { it.input.isNotBlank() && it.output.isNotBlank() }
        if (given.isEmpty()) {
            throw DraftRefused(
                "The statement's examples could not be read as ${signature.method}'s arguments. " +
                    "Give them as `samples`: each input the arguments as JSON, one a line; each output the answer as JSON.",
            )
        }
        given.forEachIndexed { index, sample ->
            val expected = stated.getOrNull(index)
            // Without a statement example at this index, the input is matched against the whole
            // statement.
            val inputOk = ArgsText.matches(sample.input, expected?.input ?: statement)
            val value = ArgsText.json(sample.output)
            // With a matching statement example, the answer's scalars must equal that output's
            // whitespace-separated words in order; otherwise the answer text must be found
            // somewhere in the statement.
            val outputOk = value != null && (expected?.let { ArgsText.scalars(value) == TokenChecker.tokens(it.output) }
                ?: ArgsText.matches(sample.output, statement))
            if (!inputOk || !outputOk) {
                throw DraftRefused(
                    "Example ${index + 1} does not say what the statement's example ${index + 1} says. " +
                        "Write its arguments and answer as JSON with the statement's own values.",
                )
            }
        }
        // Output is trimmed on both sides, unlike input, which is only trimmed at the end.
        return given.map { Sample("${it.input.trimEnd()}\n", "${it.output.trim()}\n") }
    }

    /**
     * The statement's own examples. When none can be read from it, the draft's `samples` are used, and
     * each of them must appear in the statement.
     */
    private fun samples(statement: String, draft: ProblemDraft): List<Sample> {
        // Functional problems read their examples only through functionSamples.
        draft.signature?.let { return functionSamples(statement, draft, it) }
        val stated = Samples.read(statement)
        if (stated.isNotEmpty()) return stated
        // Compared by words, not by the punctuation they sit in; an example that is not in the statement is refused.
        val words = TokenText.of(statement)
        val given = draft.samples.filter { it.input.isNotBlank() && it.output.isNotBlank() }
        if (given.isEmpty()) {
            throw DraftRefused(
                "No example could be read from the statement. Give the statement's examples as `samples`, copied exactly.",
            )
        }
        given.forEachIndexed { index, sample ->
            if (!words.contains(TokenText.of(sample.input)) || !words.contains(TokenText.of(sample.output))) {
                throw DraftRefused("Example ${index + 1} is not in the statement word for word. Copy the statement's own examples.")
            }
        }
        // Every sample ends in exactly one newline, matching how generated inputs are stored.
        return given.map { Sample("${it.input.trimEnd()}\n", "${it.output.trimEnd()}\n") }
    }

    private suspend fun prepare(what: String, source: String) = try {
        runner.prepare(SolutionLanguage.PYTHON, source)
    } catch (failure: CompileFailure) {
        throw DraftRefused("The $what could not be started: ${failure.message}")
    }

    suspend fun valid(validator: Prepared, input: String): Boolean =
        runner.run(validator, input, timeLimitMs = BRUTE_MS).status == RunStatus.OK

    /**
     * Any status other than the two named ones, OK included, is reported as a crash.
     */
    private fun failed(status: RunStatus): String = when (status) {
        RunStatus.TIME_LIMIT -> "ran past ${BRUTE_MS / 1000} seconds"
        RunStatus.OUTPUT_LIMIT -> "printed too much"
        else -> "crashed"
    }

    /**
     * Empty when the program wrote nothing, so the message gets no trailing section.
     */
    private fun errors(text: String): String = text.trim().takeIf(String::isNotEmpty)?.let { "\nIt wrote:\n$it" }.orEmpty()

    companion object {
        /** How many small tests are generated; at least a third of them must pass the validator. */
        const val SMALL = 60

        /** How many large tests are generated; they get no expected answer. */
        const val LARGE = 8

        /** How many answered tests the brute force runs a second time, to prove it deterministic. */
        const val DETERMINISM = 3

        /** How many workers answer the small tests at once. */
        const val PARALLEL = 4

        // Time limit for the validator, the generator and every brute force and planted mistake
        // run.
        const val BRUTE_MS = 5_000L

        /** Time given to the brute force on the largest generated test. */
        const val STRESS_MS = 10_000L
    }
}
