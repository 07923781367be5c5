package com.altatix.codegym.wire

/** A submitted solution's source code. */
data class CodeRequest(
    val code: String = "",
)
