package com.altatix.codegym.type

import com.altatix.codegym.Skill

/**
 * All rep types, in a fixed order.
 */
object RepTypes {
    /** trace → fix → rebuild → problem. */
    val all: List<RepType> = listOf(TraceType, FixType, RebuildType, ProblemType)

    /** The code types, in order. */
    val workout: List<FunctionRepType> = all.filterIsInstance<FunctionRepType>()

    /**
     * A null or unknown id gives null; ids are unique, so the first match is the only one.
     */
    fun of(id: String?): RepType? = all.firstOrNull { it.id == id }

    /**
     * Returns the first type in [all] order, so if two types ever shared a skill, the later one
     * could never be found this way.
     */
    fun of(skill: Skill): RepType? = all.firstOrNull { it.skill == skill }
}
