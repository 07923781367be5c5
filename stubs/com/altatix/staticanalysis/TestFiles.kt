// Stand-in for the host program's static analysis: which paths are test files.
package com.altatix.staticanalysis

object TestFiles {
    private val FOLDERS = setOf("test", "tests", "__tests__", "spec")
    private val NAMES = listOf(
        Regex("^test_.*\\.py$"), Regex(".*_test\\.(py|go)$"), Regex(".*Tests?\\.(kt|java)$"),
        Regex(".*\\.(test|spec)\\.[jt]sx?$"),
    )

    fun isTest(path: String): Boolean {
        val parts = path.split('/')
        return parts.dropLast(1).any { it in FOLDERS } || NAMES.any { it.matches(parts.last()) }
    }
}
