/*
 * Maps each solution language to its toolchain; of throws NoSuchElementException for a language
 * with none listed.
 */
package com.altatix.codegym.judge

object Toolchains {
    private val all: Map<SolutionLanguage, Toolchain> =
        listOf(PythonToolchain, NodeToolchain, JavaToolchain, KotlinToolchain, CppToolchain)
            .associateBy { it.language }

    fun of(language: SolutionLanguage): Toolchain =
        all.getValue(language)
}
