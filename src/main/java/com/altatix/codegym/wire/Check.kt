package com.altatix.codegym.wire

import com.altatix.client.response.NamedValue

/** One example-based check: the case, what it expected, what it got, pass/fail. */
data class Check(
    val inputs: List<NamedValue>,
    val expected: Outcome,
    val got: Outcome?,
    val passed: Boolean,
    /** Extra context. */
    val note: String? = null,
)
