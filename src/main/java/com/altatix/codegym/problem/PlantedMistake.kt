package com.altatix.codegym.problem

/**
 * One deliberately wrong solution written to probe the judge.
 *
 * @property label the mistake's description.
 * @property code the wrong solution as written.
 */
data class PlantedMistake(
    val label: String,
    val code: String,
)
