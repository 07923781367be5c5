package com.altatix.codegym.wire

/** A weak area: where misses keep happening, and how often. */
data class WeakSpot(val kind: String, val file: String, val symbol: String, val misses: Int, val lastScore: Int)
