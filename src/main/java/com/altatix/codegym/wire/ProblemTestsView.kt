package com.altatix.codegym.wire

import com.altatix.codegym.problem.JudgeStrength

/** The full test set of a problem, plus the judge strength when revealed. */
data class ProblemTestsView(
  val groups: List<TestGroupView>,
  /** Time limit in milliseconds. */
  val timeLimitMs: Long,
  val checker: String,
  /** The judge strength, or null when not available. */
  val strength: JudgeStrength?,
  val revealed: Boolean,
)
