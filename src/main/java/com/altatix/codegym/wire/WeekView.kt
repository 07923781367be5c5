package com.altatix.codegym.wire

/** A week of days with its goal. */
data class WeekView(val days: List<String>, val goal: Int)
