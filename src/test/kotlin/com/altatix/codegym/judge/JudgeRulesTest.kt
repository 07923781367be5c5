/*
 * Checks the judge's text rules and one real run. The rules cover reading sample cases out of a
 * problem statement, turning named assignments into argument lines, the output checkers and
 * signature limits. The real run takes verdicts from short Python programs, and a final case maps
 * compiler and runtime messages onto lines of the solution. Only the judge test starts processes,
 * through ProgramRunner over LocalProcesses in a temporary folder; every other test feeds literal
 * text to pure functions.
 */
package com.altatix.codegym.judge

import com.altatix.process.LocalProcesses
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class JudgeRulesTest {
    @Test
    fun `samples are read from inline and block labels, up to a stop heading`() {
        // The example yields one sample, the text after Input: and after Output:, with
        // Explanation: ending the output; the later Input: without an Output: adds nothing.
        val inline = Samples.read("Add them.\nExample 1:\nInput: a = 1, b = 2\nOutput: 3\nExplanation: 1 + 2\nInput: 9\n")
        assertEquals(listOf(Sample("a = 1, b = 2\n", "3\n")), inline)
        // Block labels take the lines up to the next label and keep a blank line inside the input;
        // the text before Examples is skipped, and the note line stops reading, so the second
        // Output never forms a sample.
        val blocks = Samples.read("Input size is small.\nExamples\nInput\n3 4\n\n1 2\nOutput\n7\nNote that n is even.\nOutput\n9")
        assertEquals(listOf(Sample("3 4\n\n1 2\n", "7\n")), blocks)
        // Without an Example or Examples heading nothing is read, even when labels are present.
        assertTrue(Samples.read("Input\n1\nOutput\n2").isEmpty())
    }

    @Test
    fun `assignments become one JSON argument a line, in the signature's order`() {
        // Values are placed in the signature's order, nums and then k, as compact JSON one to a
        // line; a bare value with no name goes to the only parameter.
        assertEquals("[1,2]\n3\n", ArgsText.fromAssignments("k = 3, nums = [1, 2]", listOf("nums", "k")))
        assertEquals("\"a,b\"\n", ArgsText.fromAssignments("\"a,b\"", listOf("s")))
        // A missing parameter or a value that is not complete JSON gives null, not a partial text.
        assertNull(ArgsText.fromAssignments("nums = [1]", listOf("nums", "k")))
        assertNull(ArgsText.fromAssignments("x = [1", listOf("x")))
        // The arguments' numbers must appear in the sample text in the same order, so [1,3]
        // matches 1 2 3 but [3,1] does not.
        assertTrue(ArgsText.matches("[1,3]\n", "n = 3: 1 2 3"))
        assertFalse(ArgsText.matches("[3,1]\n", "1 2 3"))
    }

    @Test
    fun `checkers compare tokens, floats within eps, JSON in or out of order, or exact lines`() {
        // The default checker compares whitespace-separated tokens, so line breaks and extra
        // spaces do not matter.
        assertTrue(Checkers.of(null, null).accepts("1 2\n3", " 1\n2 3 "))
        // With eps 1e-3, a difference of 0.9 passes at 1000 but 0.002 fails at 0.5, which fits a
        // tolerance relative to the size of the value.
        assertTrue(Checkers.of("float", 1e-3).accepts("1000.0 x", "1000.9 x"))
        assertFalse(Checkers.of("float", 1e-3).accepts("0.5", "0.502"))
        // json-any-order ignores order at each level but keeps counts, so [1,2,2] and [1,1,2]
        // differ; plain json keeps the order yet treats 1.0 and 1.0000001 as equal.
        assertTrue(Checkers.of("json-any-order", null).accepts("[[1,2],[3]]", "[[3],[1,2]]"))
        assertFalse(Checkers.of("json-any-order", null).accepts("[1,2,2]", "[1,1,2]"))
        assertFalse(Checkers.of("json", null).accepts("[1,2]", "[2,1]"))
        assertTrue(Checkers.of("json", null).accepts("1.0", "1.0000001"))
        // exact ignores trailing spaces and blank lines at the end, but not doubled spaces inside
        // a line.
        assertTrue(Checkers.of("exact", null).accepts("a b \n\n", "a b"))
        assertFalse(Checkers.of("exact", null).accepts("a b", "a  b"))
    }

    @Test
    fun `a signature is judged only with plain names and the judge's types`() {
        // The defaults form a valid signature, a method f that takes int[][] and returns long, so
        // each case below changes one part of it.
        fun sig(method: String = "f", vararg params: Pair<String, String> = arrayOf("a" to "int[][]"), returns: String = "long") =
            Signature(method, params.map { Param(it.first, it.second) }, returns).problem()
        assertNull(sig())
        // Each problem is a sentence that quotes the offending piece in backticks, as here for a
        // name with a dash, no parameters, duplicate names, four array levels and a map return
        // type.
        assertTrue(sig(method = "f-g")!!.contains("`f-g`"))
        assertTrue(sig(params = emptyArray())!!.startsWith("The function takes no argument"))
        assertEquals("Two arguments have the same name.", sig(params = arrayOf("a" to "int", "a" to "int")))
        assertTrue(sig(params = arrayOf("a" to "int[][][][]"))!!.contains("`int[][][][]`"))
        assertTrue(sig(returns = "map")!!.contains("`map`"))
    }

    @Test
    fun `the judge names the first failure's verdict and where the program went wrong`(): Unit = runBlocking {
        val dir = Files.createTempDirectory("judge")
        // The runner prepares each program in dir, and use closes the prepared program after it
        // has been judged.
        val runner = ProgramRunner(LocalProcesses(1_000), dir)
        suspend fun judge(code: String, expected: String = "2\n") =
            runner.prepare(SolutionLanguage.PYTHON, code).use {
                Judge(runner).judge(it, listOf(JudgeCase(CaseGroup.SAMPLE, 1, "1\n", expected)), TokenChecker, 500)
            }
        // Adding one to the input prints 2 and is accepted; echoing the input prints 1, a wrong
        // answer; 5000 characters go over the output limit and the endless loop over the time
        // limit.
        assertEquals("accepted", judge("print(int(input()) + 1)").verdict)
        assertEquals("wrong_answer", judge("print(int(input()))").verdict)
        assertEquals("output_limit", judge("print('x' * 5000)").verdict)
        assertEquals("time_limit", judge("while True: pass").verdict)
        val crash = judge("x = 1\nraise ValueError('no')")
        assertEquals("runtime_error", crash.verdict)
        assertEquals(listOf(CodeMark(2, null, "ValueError: no", "error")), crash.marks)
        dir.toFile().deleteRecursively()
    }

    @Test
    fun `compiler and runtime messages mark the solution's own lines`() {
        val gcc = "main.cpp:6:9: error: 'retrun' was not declared\ninclude/bits/stdc++.h:1:1: warning: other\n"
        // Only the solution's own file is marked, so the warning from the included header is
        // dropped.
        assertEquals(listOf(CodeMark(6, 9, "'retrun' was not declared", "error")), ErrorLines.compile(SolutionLanguage.CPP, gcc))
        val javac = "Main.java:3: error: ';' expected\n        int x = 1\n                 ^\n1 error"
        // javac prints no column, so the column comes from the caret line: 17 spaces before the
        // caret put it at column 18.
        assertEquals(listOf(CodeMark(3, 18, "';' expected", "error")), ErrorLines.compile(SolutionLanguage.JAVA, javac))
        val kotlinc = "e: file:///tmp/x/main.kt:4:5 Unresolved reference 'y'.\nw: file:///tmp/x/main.kt:2:1 unused"
        assertEquals(listOf(4 to "error", 2 to "warning"), ErrorLines.compile(SolutionLanguage.KOTLIN, kotlinc).map { it.line to it.severity })
        val python = "Traceback (most recent call last):\n  File \"/tmp/x/main.py\", line 9, in <module>\n" +
            "  File \"solution.py\", line 4, in f\n    return a[2]\nIndexError: list index out of range"
        assertEquals(listOf(CodeMark(4, null, "IndexError: list index out of range", "error")), ErrorLines.runtime(SolutionLanguage.PYTHON, python))
        val node = "/tmp/x/main.js:3\n    throw new Error('x')\n    ^\n\nError: x\n    at f (/tmp/x/main.js:3:11)"
        // Node names main.js:3 on its first line, and the Error: x line supplies the message.
        assertEquals(listOf(CodeMark(3, null, "Error: x", "error")), ErrorLines.runtime(SolutionLanguage.JAVASCRIPT, node))
        val jvm = "Exception in thread \"main\" java.lang.NumberFormatException: For input string: \"hi\"\n" +
            "\tat java.base/java.lang.Integer.parseInt(Integer.java:668)\n\tat kotlin.text.StringsKt.toInt(Strings.kt:9)\n\tat Solution.shout(%s:3)\n"
        assertEquals(listOf(3, 3), listOf(SolutionLanguage.JAVA, SolutionLanguage.KOTLIN).map { ErrorLines.runtime(it, jvm.format(it.file)).single().line })
        // Output with no trace gives no marks.
        assertTrue(ErrorLines.runtime(SolutionLanguage.CPP, "Segmentation fault").isEmpty())
    }
}
