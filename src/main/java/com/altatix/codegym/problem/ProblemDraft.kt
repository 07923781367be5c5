/*
 * Bundles a problem's fields, including judge samples and signature, into one immutable value.
 */
package com.altatix.codegym.problem

import com.altatix.codegym.judge.Sample
import com.altatix.codegym.judge.Signature

/**
 * Callers must pass eps, even as null; later fields default to null, false or empty lists.
 */
data class ProblemDraft(
    val title: String,
    val generator: String,
    val validator: String,
    val brute: String,
    val checker: String,
    val eps: Double?,
    val timeLimitMs: Long,
    val difficulty: Int,
    val samples: List<Sample> = emptyList(),
    val inputFormat: String? = null,
    val signature: Signature? = null,
    val unordered: Boolean = false,
    val edgeCases: List<String> = emptyList(),
    val mistakes: List<PlantedMistake> = emptyList(),
    val topics: List<String> = emptyList(),
)
