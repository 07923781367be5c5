package com.altatix.codegym

import java.time.LocalDate

/** Rules the whole gym shares. */
object GymRules {
    /** The seed of a day's reps: the same day always draws the same way. */
    fun daySeed(day: String): Long = LocalDate.parse(day).toEpochDay() * 1_000_003L + 7
}
