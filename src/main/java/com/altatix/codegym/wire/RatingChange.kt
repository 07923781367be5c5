package com.altatix.codegym.wire

/** A single rating movement for one skill. */
data class RatingChange(
  val skill: String,
  val before: Int,
  val after: Int,
  val rank: String,
)
