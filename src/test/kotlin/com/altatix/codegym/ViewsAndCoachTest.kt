/*
 * Exercises the gym end to end over the default project: it starts a trace rep on grade and solves
 * it, then checks the overview, history, stats, coach charges, the coach agent's read_rep tool and
 * the revisions feed. The solve helper calls think and then submits the stored key's own outcome,
 * value and lines. Because that answer matches the key exactly, the full scores asserted below
 * follow from it, less any help charged.
 */
package com.altatix.codegym

import com.altatix.chatagent.ToolContext
import com.altatix.client.Json
import com.altatix.codegym.coach.GymCoachAgent
import com.altatix.codegym.make.TraceKey
import com.altatix.codegym.wire.NewRepRequest
import com.altatix.codegym.wire.PasteRequest
import com.altatix.codegym.wire.SubmitRequest
import com.altatix.codegym.wire.ThinkRequest
import com.altatix.workspace.WorkspaceManager
import kotlinx.coroutines.flow.first
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

/** The gym's views, its feeds and the coach's reading of a rep. */
class ViewsAndCoachTest {
    private val grade = NewRepRequest(kind = "trace", path = "shop/pricing.py", line = 3)

    private suspend fun TestGym.solve(id: String) {
        gym.think(id, ThinkRequest())
        val key = stored(id).key as TraceKey
        gym.submit(id, SubmitRequest(outcome = key.outcome.kind, value = key.outcome.value, lines = key.lines))
    }

    @Test
    fun `the overview shows the skills, the open rep and the finished ones, and needs a folder`() = gym {
        // A WorkspaceManager with no root has no folder, so the overview is refused with 404.
        assertEquals(404, refused { DefaultGymManager.create(data, WorkspaceManager(null)).overview() })
        val rep = gym.start(grade)
        assertEquals(rep.id, gym.overview().open!!.id)
        solve(rep.id)
        val overview = gym.overview()
        assertNull(overview.open)
        assertEquals(listOf(rep.id), overview.recent.map { it.id })
        val read = overview.skills.first { it.id == "read" }
        // One clean solve records a score of 100 in the read skill and lifts its rating above
        // 1000.
        assertEquals(listOf(100), read.recent)
        assertTrue(read.rating > 1000)
        assertNull(overview.workout)
        assertEquals(4, overview.week.goal)
    }

    @Test
    fun `history and stats pin what they are asked for`() = gym {
        solve(gym.start(grade).id)
        gym.start(grade)
        // A limit of 0 still returns the one finished rep, and 10 000 returns both reps, so the
        // limit is held within bounds rather than taken as given.
        assertEquals(1, gym.history(0).size)
        assertEquals(2, gym.history(10_000).size)
        // A window of 3 days is raised to 7 and one of 1000 is lowered to 365; the single solved
        // rep gives a streak and a longest streak of 1 and a mean score of 100.
        assertEquals(7, gym.stats(3).days)
        val year = gym.stats(1000)
        assertEquals(365 to 1, year.days to year.reps)
        assertEquals(1 to 1, year.streak to year.longestStreak)
        assertEquals(100, year.kinds.single().meanScore)
    }

    @Test
    fun `the coach reads the open rep and charges for it, else the last rep, else nothing`() = gym {
        // With no rep at all there is nothing to read, so the coach refuses with 404.
        assertEquals(404, refused { gym.coach() })
        val rep = gym.start(grade)
        // Coaching the open rep counts one coaching on it, and the solve that follows scores 100
        // less the 15 charged for it.
        assertEquals(1, gym.coach().coached)
        solve(rep.id)
        assertEquals(100 - 15, gym.rep(rep.id).result!!.score)
        // Once the rep is finished, the coach reads it as the last rep and its count stays at 1,
        // so coaching a finished rep charges nothing.
        assertEquals(rep.id to 1, gym.coach().let { it.id to it.coached })
    }

    @Test
    fun `read_rep never holds the key while the rep is open, and reviews it once finished`() = gym {
        // The tool is taken from the agent's registry and called directly with an empty JSON
        // object.
        val readRep = GymCoachAgent { gym }.tools.find("read_rep")!!
        suspend fun read() = readRep.call(Json.mapper.readTree("{}"), ToolContext(GymCoachAgent.ID)).text
        val rep = gym.start(grade)
        val open = read()
        // While the rep is open, the text shows grade's numbered source but neither the key nor
        // the lines that ran, which would give the answer away.
        assertTrue("IN PROGRESS" in open && "   1  def grade(score: int) -> str:" in open, open)
        assertFalse("Key:" in open || "Lines that ran" in open)
        solve(rep.id)
        val done = read()
        // The score of 85 is 100 less 15, which shows that calling the tool on the open rep was
        // charged like a coaching.
        assertTrue("FINISHED" in done && "Score: 85, verdict: solved." in done, done)
        assertTrue("Key: it returns" in done && "Lines that ran: " in done)
    }

    @Test
    fun `revisions move on every problem pasted or deleted`() = gym {
        // Reads the current revision from the flow, then expects one step for the paste and one
        // for the delete.
        val start = gym.revisions.first()
        val id = gym.paste(PasteRequest(ProblemJobsTest.STATEMENT)).id
        gym.deleteProblem(id)
        assertEquals(start + 2, gym.revisions.first())
    }
}
