/*
 * Wraps the index in an EditedIndex holding the submitted code for the given file and line range,
 * then runs each probe's inputs against the symbol and compares the outcome with the probe's
 * expected one. A null result from Probes.run fails that check and gives it a note. The report
 * counts passes over all checks, lists the first `shown` in full and counts only failures among
 * the rest.
 */
package com.altatix.codegym.grade

import com.altatix.codegym.make.EditedIndex
import com.altatix.codegym.make.Probe
import com.altatix.codegym.make.Probes
import com.altatix.codegym.wire.Check
import com.altatix.codegym.wire.CheckReport
import com.altatix.workspace.CodeIndex

/**
 * Runs the probes against your edited version of the code. The first `shown` checks are
 * reported in full; of the rest, only the failures are counted.
 */
class CodeChecker(
    private val index: CodeIndex,
    private val file: String,
    private val symbolId: String,
    private val startLine: Int,
    private val endLine: Int,
) {
    fun check(code: String, probes: List<Probe>, shown: Int): CheckReport {
        val edited = EditedIndex(index, file, startLine, endLine, code)
        val checks = probes.map { probe ->
            val got = Probes.run(edited, symbolId, probe.inputs)?.outcome
            Check(
                inputs = probe.inputs,
                expected = probe.outcome,
                got = got,
                passed = got != null && Values.same(got, probe.outcome),
                note = if (got == null) "The evaluator could not run your version on these inputs." else null,
            )
        }
        // The isNotEmpty guard is needed because all on an empty list is true, so with no probes
        // the report would wrongly say the code could not run.
        val unrunnable = checks.isNotEmpty() && checks.all { it.got == null }
        // With 10 probes and shown = 3, checks lists 3 and hiddenFailed counts failures among the
        // other 7; shown must not be negative, since take and drop throw on it.
        return CheckReport(
            passed = checks.count { it.passed },
            total = checks.size,
            checks = checks.take(shown),
            hiddenFailed = checks.drop(shown).count { !it.passed },
            note = if (unrunnable) {
                "The evaluator could not run your version: it may use something outside what the evaluator runs, or not parse. The tests, when it has them, can still grade it."
            } else null,
        )
    }
}
