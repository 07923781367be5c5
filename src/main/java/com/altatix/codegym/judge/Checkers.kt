package com.altatix.codegym.judge

object Checkers {
    /** Resolve a checker id to an implementation; an absent/unknown id falls back to token. */
    fun of(id: String?, eps: Double?): Checker = when (id) {
        "exact" -> ExactChecker
        "float" -> FloatChecker(eps?.takeIf { it > 0 } ?: 1e-6)
        "json" -> JsonChecker(false, eps ?: 1e-6)
        "json-any-order" -> JsonChecker(true, eps ?: 1e-6)
        else -> TokenChecker
    }
}
