package com.altatix.codegym.wire

/** One supported solution language: id, title, file and starter. */
data class SolutionLanguageView(
    val id: String,
    val title: String,
    val file: String,
    val starter: String,
)
