/*
 * Immutable value pairing a file and line with its caller and code text.
 */
package com.altatix.codegym.wire

data class CallSite(
    val file: String,
    val line: Int,
    val caller: String,
    val code: String,
)
