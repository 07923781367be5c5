/*
 * Picks the harness for a solution language. The when has no else, so every enum constant needs
 * its own branch.
 */
package com.altatix.codegym.judge.harness

import com.altatix.codegym.judge.SolutionLanguage

object Harnesses {
    fun of(language: SolutionLanguage): Harness = when (language) {
        SolutionLanguage.PYTHON -> PythonHarness
        SolutionLanguage.JAVASCRIPT -> JavaScriptHarness
        SolutionLanguage.JAVA -> JavaHarness
        SolutionLanguage.KOTLIN -> KotlinHarness
        SolutionLanguage.CPP -> CppHarness
    }
}
