/*
 * Checks the rep's key, non-blank code, a known language, available problems and an existing
 * problem, in that order, and throws a WorkspaceException with a status code at the first that
 * fails. It then judges the code, relaying progress through context.onCase. A verdict other than
 * accepted gives a non-final result with no score, a one-line summary and a report cut by hidden.
 * An accepted one is final, is scored from Costs and reveals the key.
 */
package com.altatix.codegym.grade

import com.altatix.codegym.Verdict
import com.altatix.codegym.judge.CaseGroup
import com.altatix.codegym.judge.JudgeReport
import com.altatix.codegym.judge.JudgeVerdict
import com.altatix.codegym.judge.SolutionLanguage
import com.altatix.codegym.make.CasesKey
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.wire.RepResult
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.workspace.WorkspaceException

/**
 * Grades problem reps by judging the solution locally against the problem's tests.
 * An accepted solve scores at least [FLOOR].
 */
object ProblemGrader : Grader {
    const val FLOOR = 30

    override suspend fun grade(
        rep: StoredRep,
        answer: SubmitRequest,
        context: GradeContext,
    ): RepResult? {
        val key = rep.key as? CasesKey
            ?: throw WorkspaceException(500, "This rep has no problem key.")
        val code = answer.code?.takeIf { it.isNotBlank() }
            ?: throw WorkspaceException(400, "Write your solution first.")
        val language = SolutionLanguage.of(answer.language)
            ?: throw WorkspaceException(
                400,
                "Pick the language your solution is in.",
            )
        val problems = context.problems
            ?: throw WorkspaceException(409, "Problems cannot be judged here.")
        val problem = problems.get(key.problemId)
            ?: throw WorkspaceException(404, "This rep's problem was deleted.")

        val report = problems.judge(problem, language, code, false, context.onCase)
        if (report.verdict != JudgeVerdict.ACCEPTED.id) {
            return RepResult(
                final = false,
                score = null, verdict = null, clean = false,
                summary = summary(report),
                judge = hidden(report),
            )
        }
        // Two hints and three attempts give 30 + 20 = 50 penalty, so the score is 50, while five
        // hints give 75 and the score is held at 30.
        val score = (100 - Costs.penalty(rep)).coerceAtLeast(FLOOR)
        return RepResult(
            final = true,
            score = score, verdict = Verdict.SOLVED, clean = Costs.clean(rep, score),
            summary = "Accepted locally on all ${report.total} tests (${report.samples} " +
                "examples, ${report.small} small, ${report.large} large), the slowest in " +
                "${report.slowestMs} ms. These are the judge's own tests, not the site's.",
            reveal = key.reveal(),
            judge = report,
        )
    }

    /** One line of feedback: counts are shown, inputs are not. */
    internal fun summary(report: JudgeReport): String {
        // With no failing case, the summary is the report title with a period.
        val failing = report.failing ?: return "${report.title}."
        // Groups other than sample and large are called "test N", giving for example "<title> on
        // large test 3, after 12 of 20 passed."
        val where = when (failing.group) {
            CaseGroup.SAMPLE.id -> "example ${failing.index}"
            CaseGroup.LARGE.id -> "large test ${failing.index}"
            else -> "test ${failing.index}"
        }
        return "${report.title} on $where, after ${report.passed} of ${report.total} passed."
    }

    /** Hidden inputs and outputs never reach the student: examples only. */
    internal fun hidden(report: JudgeReport): JudgeReport {
        val failing = report.failing ?: return report
        // A failing example is returned whole, and any other failing case has its input, expected
        // and actual output cleared while the rest of the report is kept.
        if (failing.group == CaseGroup.SAMPLE.id) return report
        return report.copy(failing = failing.copy(input = null, expected = null, actual = null))
    }
}
