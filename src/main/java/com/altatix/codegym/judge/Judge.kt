package com.altatix.codegym.judge

import kotlin.math.max

/**
 * Runs a problem's test set against a program, one case at a time, and decides its verdict.
 * Stops at the first failing case by default.
 */
class Judge(private val runner: ProgramRunner) {

    /**
     * Run every case and report a verdict plus per-case results. Stops at the first failing case by
     * default; pass [stopOnFail] = false to judge them all.
     *
     * @param solution a program that already compiled.
     * @param cases the test cases, in order, with their expected outputs.
     * @param checker how the actual output compares to the expected output.
     * @param timeLimitMs per-case time limit, in milliseconds.
     * @param stopOnFail stop at the first failure (default `true`). Stopping early also drops the per-case
     *   [JudgeReport.cases], so pass `false` to keep every result.
     * @param onCase called after each case finishes with its result and the running count, so a UI can show
     *   progress (e.g. "3/12").
     * @return the verdict, how many cases passed, the slowest time, the first failure, and per-case results.
     */
    suspend fun judge(
        solution: Prepared,
        cases: List<JudgeCase>,
        checker: Checker,
        timeLimitMs: Long,
        stopOnFail: Boolean = true,
        onCase: suspend (CaseResult, Int) -> Unit = { _, _ -> },
    ): JudgeReport {
        var slowest = 0L
        var firstFail: Pair<JudgeVerdict, CaseResult>? = null
        var marks: List<CodeMark> = emptyList()
        val all = mutableListOf<CaseResult>()
        for (case in cases) {
            val run = runner.run(solution, case.input, timeLimitMs)
            // The slowest time covers every case that ran, including a failing one.
            slowest = max(slowest, run.millis)
            // A null expected output means only the run status decides the case; the checker is
            // never consulted.
            val ok = run.status == RunStatus.OK &&
                (case.expected == null || checker.accepts(case.expected, run.output))
            val result = run.result(case, ok)
            all += result
            // The running count is the number of cases finished so far, so the last call after an
            // early stop is below cases.size.
            onCase(result, all.size)
            // Only the first failure sets the verdict and marks; with stopOnFail = false, later
            // failures still add results but change neither.
            if (!ok && firstFail == null) {
                val verdict = when (run.status) {
                    RunStatus.TIME_LIMIT -> JudgeVerdict.TIME_LIMIT
                    RunStatus.RUNTIME_ERROR -> JudgeVerdict.RUNTIME_ERROR
                    RunStatus.OUTPUT_LIMIT -> JudgeVerdict.OUTPUT_LIMIT
                    // A run that finished normally but failed can only have failed the checker, so
                    // OK maps to WRONG_ANSWER.
                    RunStatus.OK -> JudgeVerdict.WRONG_ANSWER
                }
                firstFail = verdict to result
                // Turn a runtime error's output into marks on the source.
                if (run.status == RunStatus.RUNTIME_ERROR) {
                    marks = ErrorLines.runtime(solution.language, run.errors)
                }
                if (stopOnFail) break
            }
        }
        // A passing run leaves firstFail null, so the verdict is ACCEPTED with no failing case;
        // otherwise it is the first failure's verdict.
        val (verdict, fail) = firstFail ?: (JudgeVerdict.ACCEPTED to null)
        val base = if (firstFail == null) {
            // With no failure every case ran and passed, so passed is simply the case count.
            cases.report(verdict, passed = cases.size, slowest = slowest, failing = null)
        } else {
            // After an early stop, passed counts only the cases that ran before the failure, so
            // later cases are not credited.
            cases.report(verdict, passed = all.count { it.passed }, slowest = slowest, failing = fail)
        }
        // An early stop drops the per-case results; otherwise keep every case.
        return base.copy(
            cases = if (stopOnFail) emptyList() else all,
            marks = marks,
        )
    }

    /**
     * Builds one case's result from this run; [passed] is decided by the caller.
     */
    private fun ProgramRun.result(case: JudgeCase, passed: Boolean) = CaseResult(
        group = case.group.id,
        index = case.index,
        passed = passed,
        status = status.name.lowercase(),
        millis = millis,
        input = case.input,
        expected = case.expected,
        // The output of a timed-out run is dropped.
        actual = output.takeIf { status != RunStatus.TIME_LIMIT },
        errors = errors.trim().ifEmpty { null },
        // Number of input lines, ignoring trailing newlines.
        lines = case.input.trimEnd('\n').count { it == '\n' } + 1,
    )

    /**
     * Group counts cover the whole case list, not just the cases that ran.
     */
    private fun List<JudgeCase>.report(
        verdict: JudgeVerdict,
        passed: Int,
        slowest: Long,
        failing: CaseResult?,
    ) = JudgeReport(
        verdict = verdict.id,
        title = verdict.title,
        passed = passed,
        total = size,
        slowestMs = slowest,
        failing = failing,
        samples = count { it.group == CaseGroup.SAMPLE },
        small = count { it.group == CaseGroup.SMALL },
        large = count { it.group == CaseGroup.LARGE },
    )

    companion object {
        /**
         * A report for a program that did not compile, carrying its [message] (and the parsed [marks]).
         * [total] is the number of cases shown in the report.
         */
        fun compileError(message: String, total: Int, marks: List<CodeMark> = emptyList()) = JudgeReport(
            verdict = JudgeVerdict.COMPILE_ERROR.id,
            title = JudgeVerdict.COMPILE_ERROR.title,
            passed = 0,
            total = total,
            slowestMs = 0,
            failing = null,
            message = message,
            marks = marks,
        )
    }
}
