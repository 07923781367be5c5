package com.altatix.codegym.make

import com.altatix.client.request.WalkEvalRequest
import com.altatix.client.response.NamedValue
import com.altatix.codegym.wire.Outcome
import com.altatix.walkthrough.eval.Evaluator
import com.altatix.workspace.CodeIndex
import kotlin.random.Random

/**
 * Finds inputs that drive a unit to *distinct* outcomes, using the symbol
 * evaluator pointed at the unit. Each run reports the lines it ran.
 *
 * Values are derived, not invented: for each parameter the type (as the
 * evaluator reports it, or as declared) selects a pool built from THIS unit's
 * own literals. When a slot has no values to try, nothing is probed.
 */
class Probes(private val index: CodeIndex) {

    fun find(c: Candidate, random: Random): List<Probe> {
        val eval = Evaluator(index)

        // First run: discovers the slots this unit takes.
        val first = eval.evaluate(WalkEvalRequest(c.symbol.id)) ?: return emptyList()
        if (!first.supported) return emptyList()

        val literals = Literals.of(c.text, c.language)
        val python = c.language == "python"

        val types = c.structure.parameters.associate { it.name to it.type }
        val slots: List<Pair<String, List<String>>> = first.slots.map { s ->
            val type = s.type.ifBlank { types[s.path].orEmpty() }
            s.path to values(type, literals, python)
        }
        // One empty pool would leave no value for that slot, so no complete input could be built.
        if (slots.any { it.second.isEmpty() }) return emptyList()   // a slot we hold no values for: nothing to probe

        // A unit that takes no slots has exactly one input, the empty list, so one run is enough.
        if (slots.isEmpty()) return listOfNotNull(run(index, c.symbol.id, emptyList()))

        val probes = mutableListOf<Probe>()
        for ((n, pick) in combinations(slots.map { it.second.size }, random).withIndex()) {
            // Checked before the run at index EARLY, so exactly EARLY runs (4) have happened when
            // this stops.
            if (n == EARLY && probes.isEmpty()) break   // the first EARLY runs gave no probe: stop
            val inputs = slots.mapIndexed { i, (path, values) -> NamedValue(path, values[pick[i]]) }
            run(index, c.symbol.id, inputs)?.let { probes.add(it) }
        }

        // Runs listing the same lines AND outcome kind take the same path, so one of each group
        // leads the list, in random order; the remaining probes follow.
        val byPath = probes.groupBy { it.lines to it.outcome.kind }
            .values.shuffled(random).map { it.first() }
        // Subtracting the leaders removes every equal probe, so a probe equal to a leader never
        // appears twice.
        return byPath + (probes - byPath.toSet())
    }

    companion object {
        /** Runs per unit. */
        const val MAX_RUNS = 48

        /** Runs without a probe before giving up early. */
        const val EARLY = 4

        /** Values tried per slot. */
        const val PER_SLOT = 8

        // Step statuses counted as ran.
        private val RAN = setOf("ran", "assumed", "skipped")

        private val NUMERIC = Regex(
            "^(u?(int|long|short|byte)(8|16|32|64)?|integer|double|float(32|64)?|number|decimal|size(_t)?|[iuf](8|16|32|64|128)|[iu]size)$",
            RegexOption.IGNORE_CASE,
        )

        /**
         * Index tuples: EVERY combination, shuffled, when they fit MAX_RUNS; a random sample
         * when they do not.
         */
        internal fun combinations(sizes: List<Int>, random: Random): List<List<Int>> {
            // The running product is capped at Long.MAX_VALUE / 16 so a long list of slots cannot
            // overflow; any capped value still exceeds MAX_RUNS, so it only selects sampling.
            val total = sizes.fold(1L) { a, n -> (a * n).coerceAtMost(Long.MAX_VALUE / 16) }
            if (total <= MAX_RUNS) {
                var all = listOf(emptyList<Int>())
                for (n in sizes) all = all.flatMap { prefix -> (0 until n).map { prefix + it } }
                return all.shuffled(random)
            }
            val seen = mutableSetOf<List<Int>>()
            var tries = 0
            // Duplicate tuples are dropped by the set, and tries are bounded at MAX_RUNS * 8 so
            // small spaces just over MAX_RUNS cannot loop forever; the result may hold fewer than
            // MAX_RUNS tuples.
            while (seen.size < MAX_RUNS && tries++ < MAX_RUNS * 8) seen.add(sizes.map { random.nextInt(it) })
            return seen.toList()
        }

        /** One evaluator run at fixed inputs; null when the run fails, is unsupported, or does not
         *  end in a known returned or thrown value. */
        fun run(index: CodeIndex, symbolId: String, inputs: List<NamedValue>): Probe? {
            // Evaluator failures become null rather than ending the whole search.
            val evaluation = runCatching { Evaluator(index).evaluate(WalkEvalRequest(symbolId, inputs)) }.getOrNull()
                ?: return null
            val outcome = evaluation.outcome ?: return null
            if (!evaluation.supported || outcome.kind !in setOf(Outcome.RETURNED, Outcome.THREW) || !known(outcome.value)) return null
            return Probe(
                inputs = inputs,
                outcome = Outcome(outcome.kind, outcome.value),
                lines = evaluation.steps.filter { it.status in RAN }.map { it.line }.distinct().sorted(),
                steps = evaluation.steps,
            )
        }

        /** An outcome written from real values — not blank, not "nothing", no ellipsis, no unknown.
         *  Quote-aware: `?` inside a string is the caller's data, not an unknown value. */
        fun known(value: String?): Boolean {
            if (value == null || value.isBlank() || value == "nothing" || value.contains('\u2026')) return false
            var quote: Char? = null
            var i = 0
            while (i < value.length) {
                val c = value[i]
                when {
                    // Skips the escaped character so an escaped quote does not end the string;
                    // outside a string a backslash is kept as is.
                    c == '\\' && quote != null -> i++   // escaped character inside a string
                    quote == null && (c == '"' || c == '\'') -> quote = c
                    quote != null && c == quote -> quote = null
                    // An unquoted '?' marks an unknown value, e.g. `f(?)` is rejected while
                    // `"a?b"` is accepted.
                    quote == null && c == '?' -> return false
                }
                i++
            }
            return true
        }

        // ── values, derived from the unit ────────────────────────────────────────────────────

        internal fun values(type: String, lit: Literals, python: Boolean): List<String> {
            // Drops qualifiers and a nullable marker, so "kotlin.Int?" becomes "Int".
            val t = type.substringAfterLast('.').trim().removeSuffix("?")

            // Numbers: the unit's literals, their neighbours, and 0, 1, -1.
            val numbers = (lit.numbers.flatMap { n ->
                n.toIntOrNull()?.let { listOf((it - 1).toString(), n, (it + 1).toString()) } ?: listOf(n)
            } + listOf("0", "1", "-1")).distinct()
            // Booleans in the language's spelling.
            val bools = if (python) listOf("True", "False") else listOf("true", "false")
            // string literals + the empty string.
            val strings = (lit.strings + (if (python) "''" else "\"\"")).distinct()

            val pool: List<String>? = when {
                t.equals("bool", true) || t.equals("boolean", true) -> bools
                t.equals("string", true) || t.equals("str", true) || t == "&str" -> strings
                // Whole names only, so a class such as "Point", "Interval" or "Bytes" is not a number.
                NUMERIC.containsMatchIn(t) -> numbers
                // Unknown / unannotated: a few numbers and strings, or the strings alone when the unit has no numbers.
                t.isEmpty() || t.equals("any", true) -> when {
                    // With literals 7 and "a": numbers are 6, 7, 8, 0, and the pool is those plus
                    // "a"; with no literals at all it is 0, 1, -1.
                    lit.numbers.isNotEmpty() || lit.strings.isEmpty() -> numbers.take(4) + lit.strings.take(2)
                    else -> strings
                }.distinct()
                else -> null   // an object/enum/class we cannot name a value for
            }
            // A null pool, meaning a type we cannot build, yields empty and so makes find return
            // nothing.
            return pool?.take(PER_SLOT) ?: emptyList()
        }
    }
}
