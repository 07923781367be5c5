package com.altatix.codegym.wire

/** A test input with its size and, if known, its expected output. */
data class TestCaseView(
  val index: Int,
  val input: String,
  val size: Int,
  val cut: Boolean,
  val expected: String?,
)
