package com.altatix.codegym.wire

import com.altatix.codegym.judge.Sample
import com.altatix.codegym.judge.Signature

/** A problem + its statement + runnable sample tests. */
data class ProblemView(
  val summary: ProblemSummary,
  val statement: String,
  val samples: List<Sample>,
  /** Languages the player may submit in. */
  val languages: List<SolutionLanguageView>,
  /** The input/output format statement, or null. */
  val inputFormat: String? = null,
  /** The function-invocation signature, or null. */
  val signature: Signature? = null,
  /** Reference solutions by language id. */
  val solutions: Map<String, String> = emptyMap(),
)
