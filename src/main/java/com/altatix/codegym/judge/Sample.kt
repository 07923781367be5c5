/*
 * Pairs an input with its expected output; Samples.read ends each side with a newline.
 */
package com.altatix.codegym.judge

data class Sample(
    val input: String,
    val output: String,
)
