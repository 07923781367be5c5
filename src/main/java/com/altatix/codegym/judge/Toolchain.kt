package com.altatix.codegym.judge

import java.nio.file.Path

/**
 * Builds the program for one solution language.
 */
interface Toolchain {
    val language: SolutionLanguage

    /** The fixed startup cost of this toolchain's programs, in milliseconds. */
    val startupMs: Long get() = 0

    /**
     * Builds the learner's source inside dir for this toolchain's language.
     */
    fun build(dir: Path, source: String): Build
}
