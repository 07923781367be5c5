package com.altatix.codegym.wire

/** Request body for running code in a language with the given inputs. */
data class RunRequest(
    val language: String = "",
    val code: String = "",
    val inputs: List<String> = emptyList(),
)
