/*
 * Immutable example case of named inputs and an expected outcome, with got defaulting to null when
 * omitted.
 */
package com.altatix.codegym.wire

import com.altatix.client.response.NamedValue

data class Example(
    val inputs: List<NamedValue>,
    val expected: Outcome,
    val got: Outcome? = null,
)
