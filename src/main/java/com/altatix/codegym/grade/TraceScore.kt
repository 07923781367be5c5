package com.altatix.codegym.grade

import com.altatix.codegym.wire.Outcome
import kotlin.math.roundToInt

/**
 * What a trace answer scores — pure, so the marking logic tests without a workspace.
 *
 * An outcome match and a line score, minus a flat 15 points for each hint opened.
 */
internal data class TraceScore(
  val outcomeRight: Boolean,
  val f1: Double,
  /** 0..100 */
  val score: Int,
) {
  /** Solved means both right — nothing weaker counts. */
  val solved: Boolean get() = outcomeRight && f1 >= 0.999

  companion object {
    const val OUTCOME_POINTS = 60
    const val LINE_POINTS = 40
    const val HINT_COST = 15

    fun of(
      said: Outcome,
      key: Outcome,
      marked: Collection<Int>,
      ran: Collection<Int>,
      statementLines: Collection<Int>,
      hints: Int,
    ): TraceScore {
      val outcomeRight = Values.same(said, key)
      // Marks on lines that are not statements are dropped before scoring, so they neither help
      // nor hurt precision.
      val onStatements = marked.filter { it in statementLines }
      val f1 = f1(onStatements.toSet(), ran.toSet())
      // Example: right outcome, F1 0.8, one hint gives 60 + 32 - 15 = 77. The clamp keeps heavy
      // hint use at 0 and the total within 0..100.
      val score =
        ((if (outcomeRight) OUTCOME_POINTS else 0) + (LINE_POINTS * f1).roundToInt() - HINT_COST * hints)
          .coerceIn(0, 100)
      return TraceScore(outcomeRight, f1, score)
    }

    /** F1 over line sets; exact on empty-vs-empty. */
    fun f1(marked: Set<Int>, key: Set<Int>): Double {
      // A variant where no line runs scores 1.0 only when nothing is marked, and this also keeps
      // the divisions below from dividing by zero.
      if (marked.isEmpty() || key.isEmpty()) return if (marked.isEmpty() && key.isEmpty()) 1.0 else 0.0
      val truePos = marked.count { it in key }.toDouble()
      // Without this return, zero overlap would make precision + recall zero and the division NaN.
      if (truePos == 0.0) return 0.0
      val precision = truePos / marked.size
      val recall = truePos / key.size
      return 2 * precision * recall / (precision + recall)
    }
  }
}
