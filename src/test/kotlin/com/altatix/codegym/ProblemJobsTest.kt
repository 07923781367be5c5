package com.altatix.codegym

import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.client.Json
import com.altatix.codegym.coach.GymCoachAgent
import com.altatix.codegym.judge.CaseGroup
import com.altatix.codegym.judge.JudgeProgress
import com.altatix.codegym.judge.Param
import com.altatix.codegym.judge.Sample
import com.altatix.codegym.judge.Signature
import com.altatix.codegym.problem.DraftRefused
import com.altatix.codegym.problem.PlantedMistake
import com.altatix.codegym.problem.ProblemDraft
import com.altatix.codegym.wire.PasteRequest
import com.altatix.codegym.wire.RunRequest
import com.altatix.codegym.wire.SamplesRequest
import com.altatix.codegym.wire.SubmitRequest
import java.util.Collections
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.runBlocking
import org.junit.jupiter.api.AfterAll
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.BeforeAll
import org.junit.jupiter.api.MethodOrderer
import org.junit.jupiter.api.Order
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestInstance
import org.junit.jupiter.api.TestMethodOrder
import org.junit.jupiter.api.assertThrows

/** The problems' jobs, on one problem whose judge is built once. */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation::class)
class ProblemJobsTest {
    /**
     * One gym serves every test, with per-class lifecycle and ordering. Later tests use the
     * problem built in `build` and what earlier ones left behind, and the last test deletes it.
     */
    private val folder = TestGym()
    private val gym = folder.gym
    private lateinit var id: String
    private var tests = 0

    @BeforeAll
    fun build(): Unit = runBlocking {
        val pasted = gym.paste(PasteRequest(STATEMENT))
        assertEquals("drafting" to "Two Largest Sum", pasted.status to pasted.title)
        id = pasted.id
        val built = gym.buildProblem(id, DRAFT)
        assertEquals("ready" to 2, built.status to built.samples)
        // Both planted mistakes must be caught for the judge to be ready.
        assertEquals(2 to 2, built.strength!!.planted to built.strength!!.caught)
        // Samples plus tests is the count a full judge reports, used by the later tests.
        tests = built.samples + built.tests
    }

    @AfterAll
    fun close() = folder.close()

    @Test
    @Order(1)
    fun `a short paste is refused, and the list and view show the problem with every language's starter`(): Unit = runBlocking {
        assertEquals(400, refused { gym.paste(PasteRequest("Sum two numbers.")) })
        assertEquals(listOf(id), gym.problems().map { it.id })
        val view = gym.problem(id)
        // Every language has a starter, in this order, each naming the signature's function.
        assertEquals(listOf("python", "javascript", "java", "kotlin", "cpp"), view.languages.map { it.id })
        assertTrue(view.languages.all { "twoLargest" in it.starter })
        // Topic "Sorting" comes back as "sorting", and "no-such-topic" is dropped.
        assertEquals(listOf("sorting"), view.summary.topics)
    }

    @Test
    @Order(2)
    fun `a draft that does not hold is refused with its reason and leaves the problem failed`(): Unit = runBlocking {
        // A second paste of the same statement, so the refused drafts never touch the shared
        // problem.
        val other = gym.paste(PasteRequest(STATEMENT)).id
        // Each draft breaks one thing: the validator exits 1, the brute force prints 0, the return
        // type is `set<int>`, or a planted mistake is the brute force itself, so no test can catch
        // it.
        val reasons = listOf(
            DRAFT.copy(validator = "import sys\nsys.exit(1)\n"),
            DRAFT.copy(brute = "print(0)\n"),
            DRAFT.copy(signature = DRAFT.signature!!.copy(returns = "set<int>")),
            DRAFT.copy(mistakes = DRAFT.mistakes + PlantedMistake("right after all", DRAFT.brute)),
        ).map { assertThrows<DraftRefused> { runBlocking { gym.buildProblem(other, it) } }.message }
        assertTrue(reasons[0].startsWith("The validator rejects example 1"), reasons[0])
        assertTrue(reasons[1].startsWith("The brute force prints"), reasons[1])
        assertTrue(reasons[2].startsWith("The function cannot be judged"), reasons[2])
        assertTrue(reasons[3].startsWith("No test catches the planted mistake \"right after all\""), reasons[3])
        // The last refusal leaves the problem failed, with its reason kept as the note.
        assertEquals("failed" to reasons[3], gym.problem(other).summary.let { it.status to it.note })
        assertEquals(409, refused { gym.startProblem(other) })
        gym.deleteProblem(other)
    }

    @Test
    @Order(3)
    fun `a problem rep hides the expected outputs and the solutions while it is open`(): Unit = runBlocking {
        val rep = gym.startProblem(id)
        assertEquals("working" to tests, rep.status to rep.brief.tests)
        // This `tests` shadows the field and holds the problem's cases.
        val tests = gym.problemTests(id)
        assertFalse(tests.revealed)
        assertEquals(listOf("sample", "edge", "small", "large"), tests.groups.map { it.kind })
        assertEquals("8", tests.groups[0].cases[0].expected)
        // While the rep is open only the samples show their expected outputs.
        assertTrue(tests.groups.drop(1).all { g -> g.cases.all { it.expected == null } })
        assertEquals(409, refused { gym.addSolution(id, "python", PYTHON) })
        assertEquals(emptyMap<String, String>(), gym.problem(id).solutions)
        gym.giveUp(rep.id)
        // After giving up, the first edge case, `[5, 5]`, shows its expected 10.
        assertEquals("10", gym.problemTests(id).groups[1].cases[0].expected)
        // The given-up rep counts as one try.
        assertEquals(1, gym.problems().single().tries)
    }

    @Test
    @Order(4)
    fun `a draft runs on the examples, and on typed inputs the reference answers when they are valid`(): Unit = runBlocking {
        val rep = gym.startProblem(id)
        val examples = gym.runExamples(rep.id, RunRequest("python", PYTHON))
        assertEquals("accepted" to 2, examples.verdict to examples.cases.size)
        // `[4, 9, 9]` passes the validator, and the brute force prints 9 + 9 = 18. `[1]` is
        // shorter than 2, so it is invalid and gets no expected answer.
        val typed = gym.runExamples(rep.id, RunRequest("python", PYTHON, listOf("[4, 9, 9]", "[1]")))
        assertEquals("18\n" to true, typed.cases[0].expected to typed.cases[0].valid)
        assertEquals(null to false, typed.cases[1].expected to typed.cases[1].valid)
        gym.giveUp(rep.id)
    }

    @Test
    @Order(5)
    fun `each try is judged and recorded, and only an accepted one closes the rep`(): Unit = runBlocking {
        val rep = gym.startProblem(id)
        val heard = Collections.synchronizedList(mutableListOf<JudgeProgress>())
        // Started undispatched so the collector is subscribed before the first submit and hears
        // its progress.
        val listening = launch(Dispatchers.Default, CoroutineStart.UNDISPATCHED) { gym.judging.collect { heard += it } }

        // `sorted(set(nums))` on the edge case `[5, 5]` leaves one element, so `a[-2]` fails. That
        // is a runtime error, and the failing input stays hidden.
        val wrong = gym.submit(rep.id, SubmitRequest(language = "python", code = PYTHON.replace("sorted(nums)", "sorted(set(nums))")))
        assertEquals("working", wrong.status)
        val failing = wrong.result!!.judge!!.failing!!
        assertEquals(CaseGroup.EDGE.id to null, failing.group to failing.input)
        assertNull(wrong.result!!.score)

        val broken = gym.submit(rep.id, SubmitRequest(language = "cpp", code = CPP.replace("return", "retrun")))
        assertEquals("compile_error", broken.result!!.judge!!.verdict)
        assertEquals(6, broken.result!!.judge!!.marks.first().line)

        val solved = gym.submit(rep.id, SubmitRequest(language = "python", code = PYTHON))
        assertEquals("done" to "solved", solved.status to solved.result!!.verdict)
        // Two failed tries before the accepted one, at 10 points each: 100 − 20 = 80.
        assertEquals(100 - 2 * 10, solved.result!!.score)
        assertTrue(solved.result!!.rating!!.after > solved.result!!.rating!!.before)
        listening.cancel()
        assertTrue(heard.any { it.repId == rep.id && it.passed && it.total == tests })
        // Submissions list newest first: the accepted one, the compile error, then the runtime
        // error.
        assertEquals(listOf("accepted", "compile_error", "runtime_error"), gym.submissions(id).take(3).map { it.verdict })
    }

    @Test
    @Order(6)
    fun `a solution is kept only when every test accepts it, in each of the five languages`(): Unit = runBlocking {
        // With `[-1]` twice, the code returns double the largest, which every test run rejects.
        assertEquals(409, refused { gym.addSolution(id, "python", PYTHON.replace("[-2]", "[-1]")) })
        for ((language, code) in listOf("javascript" to JAVASCRIPT, "java" to JAVA, "kotlin" to KOTLIN, "cpp" to CPP)) {
            gym.addSolution(id, language, code)
        }
        // Python is absent because both earlier attempts to keep it were refused.
        assertEquals(setOf("javascript", "java", "kotlin", "cpp"), gym.problem(id).solutions.keys)
    }

    @Test
    @Order(7)
    fun `the coach keeps a solution through propose_solution and gets propose_judge's refusals`(): Unit = runBlocking {
        val tools = GymCoachAgent { gym }.tools
        suspend fun call(tool: String, args: Map<String, Any?>) =
            tools.find(tool)!!.call(Json.mapper.valueToTree(args), ToolContext(GymCoachAgent.ID))
        val refusal = assertThrows<ToolFailure> {
            // Changing `+` to `-` gives the largest minus the second largest, a wrong answer.
            runBlocking { call("propose_solution", mapOf("problem" to id, "language" to "python", "code" to PYTHON.replace("+", "-"))) }
        }
        assertTrue(refusal.message!!.startsWith("The solution was refused: The Python 3 solution is wrong answer"))
        assertTrue(call("propose_solution", mapOf("problem" to id, "language" to "python", "code" to PYTHON)).text.contains("passes all $tests tests"))
        assertTrue("python" in gym.problem(id).solutions)

        val other = gym.paste(PasteRequest(STATEMENT)).id
        // This draft has no validator, so `propose_judge` refuses it before judging.
        val draft = mapOf(
            "problem" to other, "title" to "Two Largest Sum", "generator" to DRAFT.generator, "brute" to DRAFT.brute,
            "function" to mapOf("name" to "twoLargest", "params" to listOf(mapOf("name" to "nums", "type" to "int[]")), "returns" to "int"),
            "edge_cases" to DRAFT.edgeCases, "time_limit_ms" to 2000, "difficulty" to 2,
            "mistakes" to DRAFT.mistakes.map { mapOf("label" to it.label, "code" to it.code) },
        )
        assertEquals("A program is missing.", assertThrows<ToolFailure> { runBlocking { call("propose_judge", draft) } }.message)
        // A validator that exits 3 rejects the first example.
        val refused = assertThrows<ToolFailure> { runBlocking { call("propose_judge", draft + ("validator" to "raise SystemExit(3)\n")) } }
        assertTrue(refused.message!!.startsWith("The judge was refused: The validator rejects example 1"), refused.message)
        gym.deleteProblem(other)
    }

    @Test
    @Order(8)
    fun `edited examples rebuild the cases and keep what was caught`(): Unit = runBlocking {
        // Three samples: 1 + 5 = 8, 2 + 2 = 4, 7 + 1 = 8.
        val edited = gym.editExamples(id, SamplesRequest(listOf(Sample("[1,5,3]", "8"), Sample("[2,2]", "4"), Sample("[7,1]", "8"))))
        assertEquals(3, edited.samples)
        assertEquals(2 to 2, edited.strength!!.planted to edited.strength!!.caught)
        // An expected 9 for `[1,5,3]` disagrees with the brute force's 8, so the edit is refused
        // and the three samples stay.
        assertEquals(409, refused { gym.editExamples(id, SamplesRequest(listOf(Sample("[1,5,3]", "9")))) })
        assertEquals(3, gym.problem(id).samples.size)
    }

    @Test
    @Order(9)
    fun `deleting a problem takes its submissions with it`(): Unit = runBlocking {
        // Here `revisions` is a `StateFlow<Long>`, and deleting must raise its value.
        val revision = gym.revisions.let { (it as kotlinx.coroutines.flow.StateFlow<Long>).value }
        gym.deleteProblem(id)
        assertTrue((gym.revisions as kotlinx.coroutines.flow.StateFlow<Long>).value > revision)
        assertEquals(404, refused { gym.problem(id) })
        assertTrue(folder.store.submissions(id, 10).isEmpty())
    }

    companion object {
        val STATEMENT = """
            Two Largest Sum

            Given an integer array nums of length at least 2, return the sum of its two largest elements.

            Example 1:
            Input: nums = [1, 5, 3]
            Output: 8

            Example 2:
            Input: nums = [-2, -7]
            Output: -9

            Constraints:
            2 <= nums.length <= 1000
            -1000 <= nums[i] <= 1000
        """.trimIndent()

        /**
         * Reads the input's first line as JSON into `a`.
         */
        private const val READ = "import json, sys\na = json.loads(sys.stdin.read().split(\"\\n\")[0])\n"

        /**
         * The generator reads a seed and a size: "small" gives 2 to 8 elements, any other size
         * 1000.
         */
        val DRAFT = ProblemDraft(
            title = "Two Largest Sum",
            generator = """
                import json, random, sys
                seed, size = sys.stdin.read().split()
                random.seed(int(seed))
                n = random.randint(2, 8) if size == "small" else 1000
                print(json.dumps([random.randint(-1000, 1000) for _ in range(n)]))
            """.trimIndent(),
            validator = """
                import json, sys
                lines = [l for l in sys.stdin.read().split("\n") if l.strip()]
                a = json.loads(lines[0])
                assert len(lines) == 1 and isinstance(a, list) and 2 <= len(a) <= 1000
                assert all(isinstance(x, int) and -1000 <= x <= 1000 for x in a)
            """.trimIndent(),
            brute = READ + "print(max(a[i] + a[j] for i in range(len(a)) for j in range(i + 1, len(a))))\n",
            checker = "json",
            eps = null,
            timeLimitMs = 2000,
            difficulty = 2,
            signature = Signature("twoLargest", listOf(Param("nums", "int[]")), "int"),
            edgeCases = listOf("[5, 5]", "[-1000, -1000]", "[1000, 999, -1000]"),
            mistakes = listOf(
                PlantedMistake("drops duplicates", READ + "print(sum(sorted(set(a))[-2:]))\n"),
                PlantedMistake("doubles the largest", READ + "print(max(a) * 2)\n"),
            ),
            topics = listOf("Sorting", "no-such-topic"),
        )

        /**
         * Sorting then adding the last two is right with duplicates too: `[5, 5]` gives 10.
         */
        val PYTHON = """
            class Solution:
                def twoLargest(self, nums: List[int]) -> int:
                    a = sorted(nums)
                    return a[-1] + a[-2]
        """.trimIndent()

        /**
         * The comparator is needed because JavaScript's default sort compares numbers as strings.
         */
        val JAVASCRIPT = """
            var twoLargest = function(nums) {
                const a = [...nums].sort((x, y) => x - y);
                return a[a.length - 1] + a[a.length - 2];
            };
        """.trimIndent()

        /**
         * The input is cloned before sorting, so the caller's array is not reordered.
         */
        val JAVA = """
            class Solution {
                public int twoLargest(int[] nums) {
                    int[] a = nums.clone();
                    java.util.Arrays.sort(a);
                    return a[a.length - 1] + a[a.length - 2];
                }
            }
        """.trimIndent()

        val KOTLIN = """
            class Solution {
                fun twoLargest(nums: IntArray): Int {
                    val a = nums.sorted()
                    return a[a.size - 1] + a[a.size - 2]
                }
            }
        """.trimIndent()

        val CPP = """
            class Solution {
            public:
                int twoLargest(vector<int>& nums) {
                    vector<int> a = nums;
                    sort(a.begin(), a.end());
                    return a[a.size() - 1] + a[a.size() - 2];
                }
            };
        """.trimIndent()
    }
}
