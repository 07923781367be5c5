package com.altatix.codegym.wire

import com.altatix.client.response.NamedValue
import com.altatix.codegym.judge.Sample

/**
 * Brief for a rep: the target code and where it lives, plus the optional
 * inputs, examples, call sites, samples and test settings.
 */
data class RepBrief(
    val title: String,
    val task: String,
    val gradedBy: String,
    val file: String,
    val symbol: String,
    val symbolId: String,
    val language: String,
    val startLine: Int,
    val endLine: Int,
    val code: String,
    val inputs: List<NamedValue> = emptyList(),
    val statementLines: List<Int> = emptyList(),
    val examples: List<Example> = emptyList(),
    val hiddenChecks: Int = 0,
    val callSites: List<CallSite> = emptyList(),
    val hasTests: Boolean = false,
    val problemId: String? = null,
    val samples: List<Sample> = emptyList(),
    val timeLimitMs: Long? = null,
    val tests: Int = 0,
)
