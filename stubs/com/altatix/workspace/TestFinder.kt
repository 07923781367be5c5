// Stand-in for the host program's test finder: the folder's test files that are named after a
// function, and those that mention it.
package com.altatix.workspace

import com.altatix.staticanalysis.TestFiles

class TestFinder(private val index: CodeIndex) {

    class Mention(val file: String)

    class Found(val named: List<String>, val mentioning: List<Mention>)

    fun find(name: String, max: Int): Found {
        val tests = index.files().filter { it.skipped == null && TestFiles.isTest(it.path) }.map { it.path }
        val named = tests.filter { stem(it).equals(name, ignoreCase = true) }.take(max)
        val word = Regex("\\b${Regex.escape(name)}\\b")
        val mentioning = (tests - named.toSet())
            .filter { word.containsMatchIn(String(index.file(it))) }
            .take(max)
            .map(::Mention)
        return Found(named, mentioning)
    }

    /** `tests/test_parse.py`, `parse_test.py` and `ParseTest.kt` are all named after `parse`. */
    private fun stem(path: String): String =
        path.substringAfterLast('/').substringBefore('.')
            .removePrefix("test_").removeSuffix("_test").removeSuffix("Test").removeSuffix("Tests")
}
