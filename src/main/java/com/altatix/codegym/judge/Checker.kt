package com.altatix.codegym.judge

/**
 * Decides whether a program's actual output is acceptable for a test case.
 */
interface Checker {
    /** Identifies the checker. */
    val id: String

    /**
     * Expected output comes first, then what the program printed.
     */
    fun accepts(expected: String, actual: String): Boolean
}
