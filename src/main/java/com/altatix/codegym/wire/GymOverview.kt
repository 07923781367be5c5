package com.altatix.codegym.wire

/** A snapshot of the gym. */
data class GymOverview(
    val skills: List<SkillView>,
    val workout: WorkoutView?,
    val week: WeekView,
    val due: Int,
    val recent: List<RepSummary>,
    val open: RepSummary?,
)
