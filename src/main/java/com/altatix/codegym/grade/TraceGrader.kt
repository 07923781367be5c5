package com.altatix.codegym.grade

import com.altatix.codegym.Verdict
import com.altatix.codegym.make.TraceKey
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.wire.Outcome
import com.altatix.codegym.wire.RepResult
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.workspace.WorkspaceException

/**
 * Grades a trace answer:
 *
 * - **Did it return or throw** (60 pts) — matched to the variant's one fact.
 * - **The lines that ran** (40 pts) — an F1 score over the lines the student marked
 *   that are real statements, so wrong marks cost just as much as missed ones.
 * - **Coaching** costs a flat 15 points per hint, and the coach cost comes off on top.
 */
object TraceGrader : Grader {

  override suspend fun grade(rep: StoredRep, answer: SubmitRequest, context: GradeContext): RepResult {
    val key = rep.key as? TraceKey ?: refuse(500, "This rep has no trace key.")
    val said = Outcome(
      kind = answer.outcome?.takeIf { it == Outcome.RETURNED || it == Outcome.THREW }
        ?: refuse(400, "Say whether it returns or throws."),
      value = answer.value?.trim()?.takeIf { it.isNotEmpty() }
        ?: refuse(
          400,
          "Say what it ${if (answer.outcome == Outcome.THREW) "throws" else "returns"}.",
        ),
    )
    // Duplicates are dropped and the list is sorted, so a line marked twice counts once and the
    // marks come back to the student in order.
    val marked = answer.lines.distinct().sorted()
    val scored = TraceScore.of(said, key.outcome, marked, key.lines, rep.brief.statementLines, rep.hints)

    // The coach cost comes off after the hint cost already taken inside TraceScore, so a rep that
    // used both pays twice, and the total never goes below zero.
    val coach = Costs.coach(rep)
    val score = (scored.score - coach).coerceAtLeast(0)
    val truePos = marked.count { it in key.lines }
    // Only marks on real statements count as stray, matching the F1 in TraceScore, which ignores
    // marks on blank or non-statement lines.
    val stray = marked.count { it in rep.brief.statementLines && it !in key.lines }

    val outcomeText = key.outcome.said()
    // The text after the first space drops the kind word, so only the student's value is echoed,
    // as in "It returns 4, not 5."
    val outcomeLine = if (scored.outcomeRight) "Right: it $outcomeText."
    else "It $outcomeText, not ${said.said().substringAfter(' ')}."
    val linesLine = when {
      // This uses the same near-one threshold as TraceScore.solved, so floating-point error in an
      // exact F1 still reads as perfect.
      scored.f1 >= 0.999 -> "You marked every line that ran, and none that did not."
      else -> "You marked $truePos of the ${key.lines.size} lines that ran" +
        (if (stray > 0) ", and $stray that did not." else ".")
    }

    return RepResult(
      final = true,
      score = score,
      verdict = Verdict.of(score, scored.solved),
      clean = Costs.clean(rep, score),
      summary = listOf(outcomeLine, linesLine).joinToString(" "),
      reveal = key.reveal(),
      yourLines = marked,
      yourOutcome = said,
    )
  }
}

/** Refuses the answer with [status] and [message]. */
private fun refuse(status: Int, message: String): Nothing = throw WorkspaceException(status, message)
