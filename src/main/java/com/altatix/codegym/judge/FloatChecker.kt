package com.altatix.codegym.judge

import kotlin.math.abs
import kotlin.math.max

/**
 * Accepts numeric output within a relative/absolute epsilon, token by token.
 *
 * Non-numeric tokens must match exactly, so selecting this never loosens the
 * rest of the answer.
 */
class FloatChecker(val eps: Double) : Checker {
    override val id = "float"

    override fun accepts(
        expected: String,
        actual: String,
    ): Boolean {
        val want = TokenChecker.tokens(expected)
        val got = TokenChecker.tokens(actual)
        // A missing or extra token fails outright, before any number is compared.
        if (want.size != got.size) return false
        return want.zip(got).all { (w, g) ->
            if (w == g) return@all true
            // Identical strings pass at once; otherwise both tokens must parse as doubles.
            val a = w.toDoubleOrNull() ?: return@all false
            val b = g.toDoubleOrNull() ?: return@all false
            // The tolerance is absolute below 1 and relative above: with eps 1e-6, expected 1000
            // allows a difference of 0.001, and expected 0.5 allows 1e-6.
            abs(a - b) <= eps * max(1.0, abs(a))
        }
    }
}
