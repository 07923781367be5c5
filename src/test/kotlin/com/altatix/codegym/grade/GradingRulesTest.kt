/*
 * Pins the scoring rules behind the gym's verdicts without a folder or database. These cover trace
 * scores from the outcome and the F1 of the lines, loose value comparison, help penalties, the
 * clean-try rule and verdict thresholds. They also cover fix and rebuild scores and how a rejected
 * problem submission is shown. The rep helper builds a minimal StoredRep in which only hints,
 * attempts, coached and thinkLine vary, the fields the cost and fix rules read.
 */
package com.altatix.codegym.grade

import com.altatix.codegym.Verdict
import com.altatix.codegym.judge.CaseResult
import com.altatix.codegym.judge.JudgeReport
import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.make.TraceKey
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.wire.CheckReport
import com.altatix.codegym.wire.Outcome
import com.altatix.codegym.wire.RepBrief
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class GradingRulesTest {
    private val brief = RepBrief("t", "", "", "f.py", "f", "f.py#f@1", "python", 1, 9, "")
    /**
     * The defaults give one attempt with no hints and no coaching, the baseline for a clean try.
     */
    private fun rep(hints: Int = 0, attempts: Int = 1, coached: Int = 0, thinkLine: Int? = null) = StoredRep(
        "r", "/w", "fix", "debug", "f.py", "f", 1, 9, "h", 1, 0, brief,
        TraceKey(Outcome(Outcome.RETURNED, "1"), emptyList(), emptyList(), emptyList()), "working", 0,
        thinkLine = thinkLine, hints = hints, attempts = attempts, coached = coached,
    )

    @Test
    fun `a trace scores its outcome and the F1 of its statement lines, less 15 a hint`() {
        val key = Outcome(Outcome.RETURNED, "4")
        val right = TraceScore.of(Outcome(Outcome.RETURNED, "4L"), key, listOf(2, 3, 99), listOf(2, 3), listOf(2, 3, 4), 0)
        assertEquals(100, right.score)
        assertTrue(right.solved)
        // Picking 2 and 4 against the key's 2 and 3 gives a precision and a recall of 1/2 each, so
        // F1 is 0.5; the wrong value earns 0, the lines earn 20 and the single hint takes 15.
        val half = TraceScore.of(Outcome(Outcome.RETURNED, "5"), key, listOf(2, 4), listOf(2, 3), listOf(2, 3, 4), 1)
        assertEquals(0.5, half.f1)
        assertEquals(0 + 20 - 15, half.score)
        // A wrong outcome with no lines and three hints is expected to score 0, so TraceScore does
        // not go below zero here.
        assertEquals(0, TraceScore.of(Outcome(Outcome.THREW, "E"), key, emptyList(), listOf(2), listOf(2), 3).score)
        // Two empty sets count as a perfect match, an F1 of 1.0, instead of dividing zero by zero.
        assertEquals(1.0, TraceScore.f1(emptySet(), emptySet()))
    }

    @Test
    fun `values compare as a student writes them, in any language`() {
        // Numbers ignore type suffixes and a trailing .0, strings ignore the quote style, None and
        // null are one value, and lists ignore spacing; an empty text never equals 0.
        assertTrue(Values.same("4", "4L"))
        assertTrue(Values.same("4.0f", "4"))
        assertTrue(Values.same("'hi'", "\"hi\""))
        assertTrue(Values.same("None", "null"))
        assertTrue(Values.same("[1, 'a']", "[1,\"a\"]"))
        assertFalse(Values.same("", "0"))
        // Thrown outcomes match on the exception's simple type name, ignoring the package and the
        // message, but two empty ones do not match.
        assertTrue(Values.same(Outcome(Outcome.THREW, "java.lang.IllegalStateException: x"), Outcome(Outcome.THREW, "IllegalStateException(y)")))
        assertFalse(Values.same(Outcome(Outcome.THREW, ""), Outcome(Outcome.THREW, "")))
    }

    @Test
    fun `help costs points, and only an unhelped first try is clean`() {
        // Two hints at 15 each, two attempts past the first at 10 each, and 15 for coaching even
        // though it happened 4 times: 65 in all.
        assertEquals(2 * 15 + 2 * 10 + 15, Costs.penalty(rep(hints = 2, attempts = 3, coached = 4)))
        assertEquals(0, Costs.penalty(rep(attempts = 0)))
        // A clean try needs a score of at least 80 on a single attempt with no coaching.
        assertTrue(Costs.clean(rep(), 80))
        assertFalse(Costs.clean(rep(), 79))
        assertFalse(Costs.clean(rep(attempts = 2), 100))
        assertFalse(Costs.clean(rep(coached = 1), 100))
        // Unsolved reps split at 40, so 40 is partial and 39 is missed; a solved rep is SOLVED
        // whatever its score.
        assertEquals(Verdict.PARTIAL, Verdict.of(40, false))
        assertEquals(Verdict.MISSED, Verdict.of(39, false))
        assertEquals(Verdict.SOLVED, Verdict.of(0, true))
    }

    @Test
    fun `a fix scores the diagnosis and the fix apart, a rebuild its share of checks`() {
        val key = CodeKey("", emptyList(), 0, emptyList(), emptyList(), brokenLines = listOf(4, 7))
        val checks = CheckReport(passed = 3, total = 4, checks = emptyList())
        assertEquals(30 + 70 - 5, FixGrader.score(rep(thinkLine = 7), key, true, checks, 5))
        assertEquals(-5, FixGrader.score(rep(thinkLine = 5), key, false, checks, 5))
        assertEquals("The broken lines were 4 and 7.", FixGrader.lead(rep(thinkLine = 5), key))
        // A rebuild that is not accepted scores its share of checks, 3 of 4 or 75, less the
        // penalty; once it is accepted it scores 100.
        assertEquals(75 - 10, RebuildGrader.score(rep(), key, false, checks, 10))
        assertEquals(100, RebuildGrader.score(rep(), key, true, checks, 0))
    }

    @Test
    fun `a rejected problem try shows a hidden test's counts, never its input`() {
        // A wrong-answer report that fails case 2 of the given group, with its input, expected
        // output and actual output all set.
        fun report(group: String) = JudgeReport(
            "wrong_answer", "Wrong answer", 3, 10, 5,
            CaseResult(group, 2, false, "ok", 5, "1 2\n", "3\n", "4\n", null, 1),
        )
        // For a hidden group the failing case keeps its counts but loses its input, expected
        // output and actual output, while a sample case keeps them.
        val hidden = ProblemGrader.hidden(report("small")).failing!!
        assertNull(hidden.input ?: hidden.expected ?: hidden.actual)
        assertEquals("1 2\n", ProblemGrader.hidden(report("sample")).failing!!.input)
        // The summary calls a sample case an example and names any other group before the word
        // test, followed by how many cases passed first.
        assertEquals("Wrong answer on example 2, after 3 of 10 passed.", ProblemGrader.summary(report("sample")))
        assertEquals("Wrong answer on large test 2, after 3 of 10 passed.", ProblemGrader.summary(report("large")))
    }
}
