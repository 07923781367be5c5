package com.altatix.codegym.problem

/** A draft whose judge does not hold, with the reason. */
class DraftRefused(override val message: String) : Exception(message)
