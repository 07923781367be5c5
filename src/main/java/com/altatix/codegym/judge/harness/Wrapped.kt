package com.altatix.codegym.judge.harness

/** Runnable source plus any extra files to stage alongside it. */
data class Wrapped(val source: String, val files: Map<String, String> = emptyMap())
