package com.altatix.codegym

import com.altatix.codegym.make.Candidate
import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.make.TraceKey
import com.altatix.codegym.wire.NewRepRequest
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.codegym.wire.ThinkRequest
import com.altatix.workspace.WorkspaceManager
import java.time.LocalDate
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNotEquals
import org.junit.jupiter.api.Assertions.assertNotNull
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The function reps' jobs, through the gym the host wires over a folder. */
class RepJobsTest {
    private val grade = NewRepRequest(path = "shop/pricing.py", line = 3)

    @Test
    fun `the workout draws one rep of each kind, the same all day, and refuses an empty folder`() {
        gym {
            val first = gym.workout()
            // One rep of each kind, in this order.
            assertEquals(listOf("trace", "fix", "rebuild"), first.reps.map { it.kind })
            assertNull(first.note)
            // A second call on the same day draws the same reps.
            assertEquals(first.reps.map { it.id }, gym.workout().reps.map { it.id })
        }
        // A function with no branch yields no Read rep. The workout then has two reps and a note
        // saying why.
        val straight = "def shift(x: int) -> int:\n    y = x + 1\n    z = y * 2\n    return z\n"
        gym(mapOf("shift.py" to straight)) {
            val workout = gym.workout()
            assertEquals(listOf("fix", "rebuild"), workout.reps.map { it.kind })
            assertEquals("No Read rep could be made from this folder today.", workout.note)
        }
        // A folder with no code to practise on is refused with 409.
        gym(mapOf("notes.txt" to "nothing to practise")) { assertEquals(409, refused { gym.workout() }) }
    }

    @Test
    fun `a rep starts by kind, by skill, or at the smallest function around a line`() = gym {
        assertEquals("trace", gym.start(NewRepRequest(kind = "trace")).kind)
        assertEquals("rebuild", gym.start(NewRepRequest(skill = "write")).kind)
        val at = gym.start(NewRepRequest(kind = "trace", path = "shop/pricing.py", line = 13))
        assertEquals("clamp" to 11, at.brief.symbol to at.brief.startLine)
        assertEquals(409, refused { gym.start(NewRepRequest(kind = "fix", path = "shop/pricing.py", line = 9)) })
    }

    @Test
    fun `a set built ahead is dropped once its function changed`() = gym(mapOf("only.py" to TestGym.GRADE)) {
        gym.start(NewRepRequest(kind = "trace"))
        // Changing 90 to 95 changes the function, so the set built for it is dropped and the next
        // brief shows 95.
        write("only.py", TestGym.GRADE.replace("90", "95"))
        assertTrue("95" in gym.start(NewRepRequest(kind = "trace")).brief.code)
    }

    @Test
    fun `a rep is seen from its own folder only`() = gym {
        val rep = gym.start(grade.copy(kind = "trace"))
        assertEquals(rep.brief, gym.rep(rep.id).brief)
        TestGym().use { other ->
            val elsewhere = DefaultGymManager.create(data, WorkspaceManager(other.root))
            assertEquals(404, refused { elsewhere.rep(rep.id) })
        }
    }

    @Test
    fun `thinking follows each kind's commitment, once`() = gym {
        val trace = gym.start(grade.copy(kind = "trace"))
        // A trace commits with empty text, and only once.
        assertEquals("working", gym.think(trace.id, ThinkRequest("")).status)
        assertEquals(409, refused { gym.think(trace.id, ThinkRequest("again")) })
        val fix = gym.start(grade.copy(kind = "fix"))
        assertEquals(400, refused { gym.think(fix.id, ThinkRequest("a reason", line = 9)) })
        assertEquals(400, refused { gym.think(fix.id, ThinkRequest("ab", line = 2)) })
        assertEquals(2, gym.think(fix.id, ThinkRequest("abc", line = 2)).thinkLine)
        val rebuild = gym.start(grade.copy(kind = "rebuild"))
        // A rebuild refuses "too short" but keeps "bands, high to low".
        assertEquals(400, refused { gym.think(rebuild.id, ThinkRequest("too short")) })
        assertEquals("working", gym.think(rebuild.id, ThinkRequest("bands, high to low")).status)
    }

    @Test
    fun `hints come one at a time while working, and run out`() = gym {
        val rep = gym.start(grade.copy(kind = "trace"))
        // No hint before thinking.
        assertEquals(409, refused { gym.hint(rep.id) })
        gym.think(rep.id, ThinkRequest())
        val all = stored(rep.id).key.hints.size
        // Each hint adds one until the key's hints are used up.
        repeat(all) { assertEquals(it + 1, gym.hint(rep.id).hints.size) }
        assertEquals(409, refused { gym.hint(rep.id) })
    }

    @Test
    fun `check runs the code on the rep's probes, showing some and counting hidden failures`() = gym {
        val rep = gym.start(grade.copy(kind = "rebuild"))
        gym.think(rep.id, ThinkRequest("bands, high to low"))
        val key = stored(rep.id).key as CodeKey
        assertEquals(400, refused { gym.check(rep.id, " ") })
        val right = gym.check(rep.id, key.original)
        assertEquals(right.total, right.passed)
        val wrong = gym.check(rep.id, key.original.replace("\"B\"", "\"X\""))
        // Only `key.shown` checks are listed. The other failures appear as `hiddenFailed`.
        assertEquals(key.shown, wrong.checks.size)
        assertEquals(wrong.total - wrong.passed, wrong.checks.count { !it.passed } + wrong.hiddenFailed)
        assertTrue(wrong.passed < wrong.total)
        // A leading newline shifts the function's lines, so the rep no longer matches the file and
        // check is refused.
        write("shop/pricing.py", "\n" + TestGym.FOLDER.getValue("shop/pricing.py"))
        assertEquals(409, refused { gym.check(rep.id, key.original) })
    }

    @Test
    fun `the function's own tests run on your code, and their pass counts as fixed`() = gym {
        val rep = gym.start(grade.copy(kind = "fix"))
        gym.think(rep.id, ThinkRequest("the bands", line = 2))
        val key = stored(rep.id).key as CodeKey
        assertEquals(listOf("tests/test_grade.py"), key.tests)
        assertFalse(gym.tests(rep.id, key.original.replace("\"B\"", "\"X\"")).passed)
        assertNull(stored(rep.id).testsPassed)
        // Right on every band the tests try, wrong at exactly 90, which a hidden probe tries.
        val close = key.original.replace(">= 90", "> 90")
        assertTrue(gym.tests(rep.id, close).passed)
        // Passing the tests stores the hash of exactly that code.
        assertEquals(Candidate.hashOf(close), stored(rep.id).testsPassed)
        // Solved through its tests, though a hidden probe at 90 fails.
        val result = gym.submit(rep.id, SubmitRequest(code = close)).result!!
        assertTrue(result.final)
        assertEquals(Verdict.SOLVED, result.verdict)
    }

    @Test
    fun `a trace is graded on its outcome and lines, closed with a rating, and a miss files a card`() = gym {
        val rep = gym.start(grade.copy(kind = "trace"))
        gym.think(rep.id, ThinkRequest())
        val key = stored(rep.id).key as TraceKey
        val done = gym.submit(rep.id, SubmitRequest(outcome = key.outcome.kind, value = key.outcome.value, lines = key.lines))
        assertEquals("done", done.status)
        assertEquals(100 to Verdict.SOLVED, done.result!!.score to done.result!!.verdict)
        assertEquals(1000, done.result!!.rating!!.before)
        assertTrue(done.result!!.rating!!.after > 1000)
        // A solved trace files no card due tomorrow.
        assertTrue(store.due(root.toString(), LocalDate.now().plusDays(1).toString()).isEmpty())

        val missed = gym.start(grade.copy(kind = "trace"))
        gym.think(missed.id, ThinkRequest())
        // A wrong outcome is missed and files a card for `grade` in box 1, due by tomorrow.
        val result = gym.submit(missed.id, SubmitRequest(outcome = "threw", value = "KeyError", lines = listOf(1))).result!!
        assertEquals(Verdict.MISSED, result.verdict)
        val card = store.due(root.toString(), LocalDate.now().plusDays(1).toString()).single()
        assertEquals("grade" to 1, card.symbol to card.box)
    }

    @Test
    fun `a code submit that misses leaves attempts and hides the key, a right one closes the rep`() = gym {
        val rep = gym.start(grade.copy(kind = "fix"))
        val key = stored(rep.id).key as CodeKey
        gym.think(rep.id, ThinkRequest("this one", line = key.brokenLines.first()))
        val missed = gym.submit(rep.id, SubmitRequest(code = rep.brief.code))
        // One miss leaves 2 attempts, and the key stays hidden.
        assertEquals("working" to 2, missed.status to missed.attemptsLeft)
        assertNull(missed.result!!.reveal)
        val fixed = gym.submit(rep.id, SubmitRequest(code = key.original))
        assertEquals("done", fixed.status)
        assertEquals(Verdict.SOLVED, fixed.result!!.verdict)
        // The right line and the fix, less one retry.
        assertEquals(30 + 70 - 10, fixed.result!!.score)
        assertNotNull(fixed.result!!.reveal!!.original)

        val rebuild = gym.start(grade.copy(kind = "rebuild"))
        gym.think(rebuild.id, ThinkRequest("bands, high to low"))
        val rebuilt = gym.submit(rebuild.id, SubmitRequest(code = (stored(rebuild.id).key as CodeKey).original))
        // A rebuild with no hints and no retries scores the full 100.
        assertEquals(100 to "done", rebuilt.result!!.score to rebuilt.status)
    }

    @Test
    fun `giving up scores nothing, shows the key and closes the rep`() = gym {
        val rep = gym.start(grade.copy(kind = "fix"))
        val given = gym.giveUp(rep.id)
        assertEquals("done", given.status)
        assertEquals(0 to Verdict.GIVEN_UP, given.result!!.score to given.result!!.verdict)
        assertNotEquals(null, given.result!!.reveal!!.original)
        // Giving up still records a rating.
        assertNotNull(given.result!!.rating)
        assertEquals(409, refused { gym.giveUp(rep.id) })
    }
}
