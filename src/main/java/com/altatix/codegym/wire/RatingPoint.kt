package com.altatix.codegym.wire

/** One point on a rating graph: the rating of a skill at a given time. */
data class RatingPoint(
  val skill: String,
  val at: Long,
  val rating: Int,
)
