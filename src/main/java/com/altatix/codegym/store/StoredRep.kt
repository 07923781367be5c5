package com.altatix.codegym.store

import com.altatix.codegym.make.RepKey
import com.altatix.codegym.wire.RepBrief
import com.altatix.codegym.wire.RepResult

/**
 * A generated rep with its seed + key and, once judged, the result.
 *
 *  - [think]/[thinkLine] — the "think first" note + which line it answers
 *  - [score] — null until scored
 *  - [verdict] — the credit bucket
 *  - [clean] — one-shot clean pass, kept separate from the verdict bucket
 *  - [workout] — a micro-drill for the weak spot
 *  - [thoughtAt]/[firstKeyMs]/[finishedAt] — rep-timer checkpoints (epoch ms)
 */
data class StoredRep(
    val id: String,
    val workspace: String,
    val kind: String,
    val skill: String,
    val file: String,
    val symbol: String,
    val startLine: Int,
    val endLine: Int,
    val hash: String,
    val difficulty: Int,
    val seed: Long,
    val brief: RepBrief,
    val key: RepKey,
    val status: String,
    val createdAt: Long,
    val think: String? = null,
    val thinkLine: Int? = null,
    val hints: Int = 0,
    val attempts: Int = 0,
    val answer: String? = null,
    val result: RepResult? = null,
    val score: Int? = null,
    val verdict: String? = null,
    val clean: Boolean = false,
    val testsPassed: String? = null,
    val workout: String? = null,
    val thoughtAt: Long? = null,
    val firstKeyMs: Long? = null,
    val finishedAt: Long? = null,
    // Count of coach requests this attempt; 0 = unassisted.
    val coached: Int = 0,
)
