package com.altatix.codegym.judge.harness

import com.altatix.codegym.judge.Signature

/**
 * Turns a method-shaped task into a runnable program: the wrapper reads one JSON argument per
 * input line, calls the learner's method, and prints the JSON-encoded return value.
 */
interface Harness {
    /** The code the learner starts from: the class with an empty method body. */
    fun starter(signature: Signature): String

    /**
     * Returns the program to build: the user's solution text combined with the wrapper that drives it.
     */
    fun wrap(code: String, signature: Signature): Wrapped
}
