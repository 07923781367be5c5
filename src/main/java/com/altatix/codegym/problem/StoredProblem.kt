/*
 * Holds one problem's statement, samples, judge cases and checker settings, time limit and
 * difficulty, along with optional generator, validator, signature and solutions and its creation
 * and update times. As a data class it is compared and copied field by field.
 */
package com.altatix.codegym.problem

import com.altatix.codegym.judge.JudgeCase
import com.altatix.codegym.judge.Sample
import com.altatix.codegym.judge.Signature

/**
 * One problem in the workspace. [status] is one of [DRAFTING], [READY], [FAILED] or [PASTED].
 */
data class StoredProblem(
    val id: String,
    val workspace: String,
    val status: String,
    val origin: String,
    val title: String,
    val statement: String,
    val samples: List<Sample>,
    val cases: List<JudgeCase>,
    val checker: String,
    val eps: Double?,
    val timeLimitMs: Long,
    val difficulty: Int,
    val reference: String?,
    val note: String?,
    val createdAt: Long,
    val updatedAt: Long,
    val generator: String? = null,
    val validator: String? = null,
    val inputFormat: String? = null,
    val signature: Signature? = null,
    val strength: JudgeStrength? = null,
    val topics: List<String> = emptyList(),   // tags from the vocabulary (see `Topics`)
    val solutions: Map<String, String> = emptyMap(),
) {
    /**
     * Status is stored as a plain string, so the type does not limit it to these four values, and
     * callers should compare against these constants rather than retyping the literals.
     */
    companion object {
        const val DRAFTING = "drafting"
        const val READY = "ready"
        const val FAILED = "failed"
        const val PASTED = "pasted"
    }
}
