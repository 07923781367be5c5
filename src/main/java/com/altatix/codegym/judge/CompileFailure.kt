package com.altatix.codegym.judge

/** A program that could not be built or started, with what the compiler or the system said. */
class CompileFailure(override val message: String) : Exception(message)
