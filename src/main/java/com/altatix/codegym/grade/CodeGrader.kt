package com.altatix.codegym.grade

import com.altatix.codegym.Verdict
import com.altatix.codegym.make.Candidate
import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.RepTypes
import com.altatix.codegym.wire.CheckReport
import com.altatix.codegym.wire.RepResult
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

/**
 * Grades code reps: the submitted function runs on every probe of the key. It is solved when every
 * probe passes, or when it is the code the function's own tests passed on.
 */
abstract class CodeGrader : Grader {
    /** The score before it is classified; [penalty] is what the help cost. */
    abstract fun score(rep: StoredRep, key: CodeKey, solved: Boolean, all: CheckReport, penalty: Int): Int

    /** The summary's first sentence, once the rep is over. */
    open fun lead(rep: StoredRep, key: CodeKey): String? = null

    override suspend fun grade(rep: StoredRep, answer: SubmitRequest, context: GradeContext): RepResult {
        // A code grader on a rep without a code key is a server-side state, hence 500. Blank code
        // is the caller's mistake, hence 400.
        val key = rep.key as? CodeKey ?: throw WorkspaceException(500, "This rep has no code key.")
        val code = answer.code?.takeIf { it.isNotBlank() } ?: throw WorkspaceException(400, "Write the function first.")
        // Checking runs the code and blocks a thread. `runInterruptible` lets a cancelled
        // coroutine interrupt it.
        val all = runInterruptible(Dispatchers.IO) {
            CodeChecker(context.index, rep.file, rep.brief.symbolId, rep.startLine, rep.endLine)
                .check(code, key.probes, key.shown)
        }
        // `total > 0` keeps an empty probe set from counting as passing all.
        val passesAll = all.total > 0 && all.passed == all.total
        // The function's own tests count only for the exact code whose hash they passed on.
        val tested = rep.testsPassed == Candidate.hashOf(code)
        val solved = passesAll || tested
        val score = score(rep, key, solved, all, Costs.penalty(rep))
        // A kind without `RepTypes` gets one attempt. Once none are left the result is final even
        // when unsolved.
        val left = (RepTypes.of(rep.kind)?.maxAttempts ?: 1) - rep.attempts
        val final = solved || left <= 0
        val checks = when {
            passesAll -> "Your version passes all ${all.total} checks."
            tested -> "Its tests pass on your version; it passes ${all.passed} of ${all.total} checks."
            else -> "Your version passes ${all.passed} of ${all.total} checks."
        }
        // The count is singular for one: " 1 attempt left.", " 2 attempts left."
        val next = if (final) "" else " $left attempt${if (left == 1) "" else "s"} left."
        return RepResult(
            final = final,
            score = score,
            verdict = Verdict.of(score, solved),
            clean = Costs.clean(rep, score),
            // The lead may name the key, so it waits until the rep is over.
            summary = listOfNotNull(lead(rep, key)?.takeIf { final }, checks).joinToString(" ") + next,
            reveal = if (final) key.reveal() else null,
            checks = all,
        )
    }
}
