/*
 * Pairs an optional compile argument list with a required run argument list.
 */
package com.altatix.codegym.judge

data class Build(
    val compile: List<String>?,
    val run: List<String>,
)
