package com.altatix.codegym.wire

/** Timing for a skill; thinkMs and firstKeyMs may be null. */
data class SkillTiming(
    val skill: String,
    val title: String,
    val thinkMs: Long?,
    val firstKeyMs: Long?,
    val reps: Int,
)
