package com.altatix.codegym.make

import com.altatix.codegym.wire.RepBrief
import com.altatix.workspace.CodeIndex
import kotlin.random.Random

/** Makes a trace rep from one of the first few probes that run at least two lines and end with a value. */
class TraceMaker(private val index: CodeIndex) : RepMaker {
    override fun make(c: Candidate, random: Random): MadeRep? {
        // A unit with no decisions has only one path, so there is nothing to trace and no rep is
        // made.
        if (c.decisions == 0) return null
        // Only runs that cover two or more lines and return a value qualify; one of the first four
        // is chosen at random, so the pick is not always the first probe.
        val pick = Probes(index).find(c, random)
            .filter { it.lines.size >= 2 && it.outcome.value != null }
            .take(4).randomOrNull(random) ?: return null
        val brief = RepBrief(
            title = "Trace ${c.name}",
            task = "Without running it: mark every line that runs for these inputs, then say what ${c.name} returns or throws.",
            gradedBy = "The app's evaluator runs ${c.name} on the same inputs: its run is the key.",
            file = c.file, symbol = c.name, symbolId = c.symbol.id, language = c.language,
            startLine = c.startLine, endLine = c.endLine, code = c.text,
            inputs = pick.inputs, statementLines = c.statementLines,
        )
        // The key keeps the exact lines and steps of the chosen run, so the answer matches the
        // inputs shown in the brief.
        return MadeRep(c, Difficulty.of(c), brief, TraceKey(pick.outcome, pick.lines, pick.steps, hints(pick)))
    }

    /** The statement count, plus the first known branch value and the first known assignment of the run. */
    private fun hints(p: Probe): List<String> = listOfNotNull(
        "${p.lines.size} statement${if (p.lines.size == 1) "" else "s"} run (a line counts once, however often a loop runs it).",
        p.steps.firstOrNull { it.kind == "branch" && it.values.isNotEmpty() && Probes.known(it.values.first().value) }
            ?.let { "Line ${it.line}: `${it.values.first().name}` is ${it.values.first().value}." },
        p.steps.firstOrNull { it.kind == "assign" && it.values.isNotEmpty() && Probes.known(it.values.first().value) }
            ?.let { "After line ${it.line}, `${it.values.first().name}` is ${it.values.first().value}." },
    )
}
