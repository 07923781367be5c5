/*
 * Pins the rules that build reps out of a function. Probe values come from the function's own
 * literals and the parameter's type, and these tests fix which combinations of them are run and
 * which outcomes count as known. They also check how a break or an edit replaces whole lines and
 * how a body is hollowed out in each language. All of these are pure functions, and the
 * combination test seeds Random so its sample repeats.
 */
package com.altatix.codegym.make

import com.altatix.quiz.practice.Mutation
import kotlin.random.Random
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class MakingRulesTest {
    @Test
    fun `probe values come from the function's own literals, by the parameter's type`() {
        val literals = Literals(listOf("7"), listOf("'a'"))
        // The int literal 7 gives its neighbours 6, 7 and 8 and then 0, 1 and -1; kotlin.Long?
        // gets the same, so qualified and nullable names still read as a number type.
        assertEquals(listOf("6", "7", "8", "0", "1", "-1"), Probes.values("int", literals, true))
        assertEquals(listOf("6", "7", "8", "0", "1", "-1"), Probes.values("kotlin.Long?", literals, false))
        // The last argument picks the spelling, True and False when set, true and false otherwise.
        assertEquals(listOf("True", "False"), Probes.values("bool", literals, true))
        assertEquals(listOf("true", "false"), Probes.values("Boolean", literals, false))
        assertEquals(listOf("'a'", "''"), Probes.values("str", literals, true))
        // An unannotated parameter mixes the literals' numbers and strings; with no literals it
        // falls back to 0, 1 and -1, and with only a string it gets that string and an empty one.
        assertEquals(listOf("6", "7", "8", "0", "'a'"), Probes.values("", literals, true))
        assertEquals(listOf("0", "1", "-1"), Probes.values("", Literals(emptyList(), emptyList()), true))
        assertEquals(listOf("'a'", "''"), Probes.values("", Literals(emptyList(), listOf("'a'")), true))
        // Named class types get no probes at all.
        assertTrue(listOf("Order", "Point", "Interval", "Bytes").all { Probes.values(it, literals, false).isEmpty() })
    }

    @Test
    fun `probe inputs cover every combination when they fit, and known outcomes are real values`() {
        // Sizes 2 and 3 make 6 combinations, all of them kept; three sizes of 8 make 512, so a
        // sample of MAX_RUNS distinct combinations is taken instead.
        val all = Probes.combinations(listOf(2, 3), Random(1))
        assertEquals(6, all.toSet().size)
        val sampled = Probes.combinations(listOf(8, 8, 8), Random(1))
        assertEquals(Probes.MAX_RUNS, sampled.toSet().size)
        // A known outcome is a literal value: a question mark inside a string is accepted, but a
        // placeholder argument, an ellipsis or plain words are not.
        assertTrue(Probes.known("\"a?b\""))
        assertFalse(Probes.known("f(?)"))
        assertFalse(Probes.known("[1, 2, …]"))
        assertFalse(Probes.known("nothing"))
    }

    @Test
    fun `a break replaces whole lines of the function, and an edit whole lines of the file`() {
        val lines = listOf("def f(x):", "    if x < 3:", "        return 1", "    return 2")
        val broken = FixMaker.brokenText(lines, 10, listOf(Mutation(11, "    if x <= 3:", "`<` became `<=`", "boundary")))
        assertEquals("def f(x):\n    if x <= 3:\n        return 1\n    return 2", broken)
        // Replacing 2 to 2 puts X and Y where b was and keeps the trailing newline; replacing 0 to
        // 1 puts X where a was.
        assertEquals("a\nX\nY\nc\n", EditedIndex.replaced("a\nb\nc\n", 2, 2, "X\nY"))
        assertEquals("X\nb", EditedIndex.replaced("a\nb", 0, 1, "X"))
    }

    @Test
    fun `a hollowed body keeps the head and a hole that still parses`() {
        // Python keeps the def line and leaves a comment and an ellipsis, which still parse as a
        // body; brace languages keep the head and the closing brace around a comment; a Kotlin
        // expression body has no block, so the result is null.
        assertEquals("def f(x):\n    # Write the body.\n    ...", Hollow.of("def f(x):\n    return x", "python"))
        assertEquals("fun f(x: Int): Int {\n    // Write the body.\n}", Hollow.of("fun f(x: Int): Int {\n    return x\n}", "kotlin"))
        assertEquals("void f() {\n    // Write the body.\n}", Hollow.of("void f() {\n    g();\n}\n", "java"))
        assertNull(Hollow.of("fun f() = 1", "kotlin"))
    }
}
