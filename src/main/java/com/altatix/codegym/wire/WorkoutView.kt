package com.altatix.codegym.wire

/** A workout on a date: its reps, whether it is done, and an optional note. */
data class WorkoutView(val date: String, val reps: List<RepSummary>, val done: Boolean, val note: String? = null)
