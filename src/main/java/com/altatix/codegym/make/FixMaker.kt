package com.altatix.codegym.make

import com.altatix.codegym.wire.Example
import com.altatix.codegym.wire.Outcome
import com.altatix.codegym.wire.RepBrief
import com.altatix.quiz.practice.Mutation
import com.altatix.quiz.practice.Mutations
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.TestFinder
import kotlin.math.max
import kotlin.random.Random

/**
 * Breaks one, or sometimes two, operators in a chosen region and uses the break's own
 * observable effect as the specification.
 *
 * The broken candidate is never added to the index. It is copied into an EditedIndex and
 * behaviour is observed there.
 *
 * A break is accepted when at least one probe gives a different outcome on the broken
 * candidate than the recorded one.
 */
class FixMaker(private val index: CodeIndex) : RepMaker {

    override fun make(c: Candidate, random: Random): MadeRep? {
        // At least two probes are needed to show a mismatch next to an agreeing check.
        val probes = Probes(index).find(c, random).take(MAX_PROBES)
        if (probes.size < 2) return null

        // The shuffle uses the caller's Random, so the same seed chooses the same break.
        val mutations = Mutations.of(c.file, c.startLine, c.text.lines()).shuffled(random)
        val accepted = mutations.take(MAX_TRIES)
            .firstNotNullOfOrNull { observed(c, listOf(it), probes) }
            ?: return null

        // In harder regions a second mutation on another line is sometimes added.
        val broken = if (Difficulty.of(c) >= 3 && random.nextBoolean()) {
            // The second mutation must sit on another line: brokenText replaces whole lines, so a
            // second change on the same line would overwrite the first. single() holds because the
            // first pass always accepts exactly one mutation.
            mutations.filter { it.line != accepted.mutations.single().line }
                .take(MAX_TRIES)
                .firstNotNullOfOrNull { observed(c, accepted.mutations + it, probes) }
                ?: accepted
        } else {
            accepted
        }

        // A small sample of mismatches, followed by a few checks the broken version still passes.
        val shown = broken.symptoms.take(SHOWN_SYMPTOMS)
        val agreeing = probes.filterNot { p -> broken.symptoms.any { it.first == p } }
        // Probe order matters: the shown mismatches come first, then the shown agreeing checks,
        // then every other probe. The first examples.size probes therefore line up with examples.
        // For example, with 12 probes and 5 symptoms, 3 + 2 are shown and hiddenCount is 7.
        val ordered = shown.map { it.first } + agreeing.take(SHOWN_AGREEING).let { a ->
            a + (probes - shown.map { it.first }.toSet() - a.toSet())
        }
        val examples = shown.map { (p, got) -> Example(p.inputs, p.outcome, got) } +
            agreeing.take(SHOWN_AGREEING).map { Example(it.inputs, it.outcome, it.outcome) }
        val lines = broken.mutations.map { it.line }.sorted()

        val tests = tests(c)

        val spec = RepBrief(
            title = "Fix ${c.name}",
            task = "${if (lines.size == 1) "One line" else "Two lines"} of ${c.name} " +
                "${if (lines.size == 1) "was" else "were"} broken on purpose. The checks " +
                "below show what it does wrong. Say which line you suspect and why, then fix it.",
            gradedBy = "The app's evaluator runs your version on every check, some of them " +
                "hidden${if (tests.isNotEmpty()) ", or its tests pass on it in the sandbox." else "."}",
            file = c.file,
            symbol = c.name,
            symbolId = c.symbol.id,
            language = c.language,
            startLine = c.startLine,
            endLine = c.endLine,
            // Runnable starting point: the body exactly as it exists, broken.
            code = brokenText(c.text.lines(), c.startLine, broken.mutations),
            examples = examples,
            hiddenChecks = ordered.size - examples.size,
            hasTests = tests.isNotEmpty(),
        )
        // Difficulty is recomputed with the mutation count, so a two-line break can rate higher
        // than the region alone.
        return MadeRep(c, Difficulty.of(c, broken.mutations.size), spec, CodeKey(
            original = c.text,
            probes = ordered,
            shown = examples.size,
            tests = tests,
            hints = hints(c, lines, broken.mutations),
            brokenLines = lines,
            mutations = broken.mutations.map { "Line ${it.line}: ${it.description}" },
            operators = broken.mutations.map { it.operator },
        ))
    }

    /**
     * The probes whose outcome differs on the broken candidate, paired with what it gave,
     * or null when none differs.
     */
    private fun observed(c: Candidate, mutations: List<Mutation>, probes: List<Probe>): Broken? {
        val edited = EditedIndex(
            base = index,
            file = c.file,
            startLine = c.startLine,
            endLine = c.endLine,
            text = brokenText(c.text.lines(), c.startLine, mutations),
        )
        val symptoms = probes.mapNotNull { p ->
            val observedOutcome = Probes.run(edited, c.symbol.id, p.inputs)?.outcome
            // A probe that fails to run (null outcome) is not counted as a symptom. Only a real,
            // differing outcome proves the break.
            if (observedOutcome != null && observedOutcome != p.outcome) p to observedOutcome else null
        }
        return if (symptoms.isEmpty()) null else Broken(mutations, symptoms)
    }

    /**
     * Up to three test files that name or mention the candidate, or none when the lookup fails.
     */
    private fun tests(c: Candidate): List<String> = runCatching {
        // Any failure in the lookup yields no tests, and the brief then omits the sandbox option.
        val found = TestFinder(index).find(c.name, max = 3)
        (found.named + found.mentioning.map { it.file }).distinct().take(3)
    }.getOrDefault(emptyList())

    private fun hints(c: Candidate, broken: List<Int>, mutations: List<Mutation>): List<String> {
        // A window around the broken lines, not the full range.
        val span = max(3, c.lines / 3)
        // With c.lines = 12, span is 4. If broken.first() is 20 and the region runs from 10 to 21,
        // from is 18. The upper bound of the clamp never falls below startLine, even for short
        // regions.
        val from = (broken.first() - span / 2)
            .coerceIn(c.startLine, max(c.startLine, c.endLine - span + 1))
        // Extending to broken.last() keeps a second broken line inside the window, even when this
        // makes the window wider than span.
        val to = (from + span - 1).coerceAtMost(c.endLine).coerceAtLeast(broken.last())
        return listOf(
            "The broken line${if (broken.size == 1) " is" else "s are"} between lines $from and $to.",
            "What changed: ${mutations.joinToString(" and ") { WHAT[it.operator] ?: "an operator" }}.",
            "Line${if (broken.size == 1) "" else "s"} ${broken.joinToString(" and ")}.",
        )
    }

    /**
     * symptoms is never empty: observed returns null instead of building a Broken with no
     * mismatches.
     */
    private class Broken(val mutations: List<Mutation>, val symptoms: List<Pair<Probe, Outcome>>)

    companion object {
        /** How many probes to keep. */
        const val MAX_PROBES = 12
        const val MAX_TRIES = 12

        /** How many mismatching checks are shown. */
        const val SHOWN_SYMPTOMS = 3
        /** How many agreeing checks are shown. */
        const val SHOWN_AGREEING = 2

        /**
         * Operators missing from this map are described as "an operator".
         */
        private val WHAT = mapOf(
            "boundary" to "a boundary moved",
            "equality" to "an equality flipped",
            "logic" to "a logic operator swapped",
            "boolean" to "a boolean flipped",
            "negation" to "a negation dropped",
            "off-by-one" to "an off-by-one",
            "emptiness" to "an emptiness check flipped",
            "min-max" to "min and max swapped",
        )

        fun brokenText(lines: List<String>, startLine: Int, mutations: List<Mutation>): String {
            val out = lines.toMutableList()
            // Mutation lines are absolute file lines, so they are shifted by startLine to index
            // the region's lines. Each mutation replaces its whole line with `after`.
            for (mu in mutations) out[mu.line - startLine] = mu.after
            return out.joinToString("\n")
        }
    }
}
