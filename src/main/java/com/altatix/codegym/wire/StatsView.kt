package com.altatix.codegym.wire

/** Reflection snapshot: solving trend, streaks, thinking evidence, and gaps. */
data class StatsView(
  val days: Int,
  val reps: Int,
  val ratings: List<RatingPoint>,
  val calendar: List<DayCount>,
  val streak: Int,
  val longestStreak: Int,
  val kinds: List<KindStats>,
  val thinking: List<SkillTiming>,
  val help: List<WeekHelp>,
  val weakest: List<WeakSpot>,
)
