package com.altatix.codegym.wire

import com.altatix.codegym.problem.JudgeStrength

/**
 * One row of the problem status board.
 *
 * [strength] is nullable and defaults to `null`; [function] defaults to `false`.
 */
data class ProblemSummary(
  val id: String,
  val title: String,
  val status: String,
  val origin: String,
  val difficulty: Int,
  val samples: Int,
  val tests: Int,
  val timeLimitMs: Long,
  val note: String?,
  val tries: Int,
  val solved: Boolean,
  /** Creation time, epoch ms. */
  val createdAt: Long,
  val strength: JudgeStrength? = null,
  val function: Boolean = false,
  /** Topic-tag names. */
  val topics: List<String> = emptyList(),
)
