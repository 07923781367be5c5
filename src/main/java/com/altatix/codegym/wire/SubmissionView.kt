/*
 * Carries one submission's code, language, verdict and test counts as immutable values.
 */
package com.altatix.codegym.wire

/**
 * Being a data class, equals, hashCode and copy use all ten constructor fields.
 */
data class SubmissionView(
  val id: String,
  val problemId: String,
  val repId: String,
  val language: String,
  val code: String,
  val verdict: String,
  val passed: Int,
  val total: Int,
  val slowestMs: Long,
  val createdAt: Long,
)
