package com.altatix.codegym.wire

/**
 * Every field is optional; lines defaults to empty, the rest to null when absent.
 */
data class SubmitRequest(
  val outcome: String? = null,
  val value: String? = null,
  val lines: List<Int> = emptyList(),
  val code: String? = null,
  /** Milliseconds of the first keystroke; null if unknown. */
  val firstKeyMs: Long? = null,
  val language: String? = null,
)
