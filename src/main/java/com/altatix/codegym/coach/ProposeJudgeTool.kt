/*
 * Turns one model call into a built judge for a pasted Code Gym problem. The call first settles
 * which problem is meant, then reads the loosely typed JSON arguments into a ProblemDraft, filling
 * defaults and dropping malformed entries. It refuses a draft that lacks any of the three
 * programs, the method signature or any planted mistake. It then hands the draft to
 * GymManager.buildProblem. Each refusal becomes a ToolFailure whose second text tells the model
 * what to change before calling again. The tool keeps no state between calls, and `gym` is invoked
 * at each use rather than held.
 */
package com.altatix.codegym.coach

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.codegym.GymManager
import com.altatix.codegym.judge.Param
import com.altatix.codegym.judge.Sample
import com.altatix.codegym.judge.Signature
import com.altatix.codegym.problem.DraftRefused
import com.altatix.codegym.problem.PlantedMistake
import com.altatix.codegym.problem.ProblemDraft
import com.altatix.codegym.problem.Problems
import com.altatix.codegym.problem.StoredProblem
import com.altatix.codegym.problem.Topics
import com.altatix.workspace.WorkspaceException

import dev.langchain4j.model.chat.request.json.JsonArraySchema
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import dev.langchain4j.model.chat.request.json.JsonStringSchema

import tools.jackson.databind.JsonNode

/**
 * Lets the model write the judge of a pasted problem; the server runs it and refuses a broken
 * judge with the reason, so the next call can fix what was refused.
 */
class ProposeJudgeTool(private val gym: () -> GymManager) : AiTool {
    /**
     * Taken from the companion constant, which also has to match the tool name written by hand in
     * the refusal hint of call.
     */
    override val name = NAME
    override val title = "Making the judge"
    /**
     * The text the model reads to decide when to call this tool. Its closing sentence sets up the
     * refuse-and-retry loop that call's ToolFailure hints continue.
     */
    override val description =
        "Make the judge of a Code Gym problem the person pasted (its statement is the " +
            "question; its id is in the selection). The person writes `class Solution` with " +
            "one method, as on LeetCode; nobody reads standard input. Give the method's " +
            "signature in the judge's types, and four small Python 3 programs that pass a " +
            "test's arguments as JSON, one value a line: a generator, a validator, a brute " +
            "force and planted mistakes. The server runs them and refuses the judge, saying " +
            "why, when they do not hold; fix what it says and call again."
    /**
     * Nine fields are required. `problem`, `unordered`, `eps`, `topics` and `samples` may be left
     * out. The counts asked for here (5 to 15 edge cases, 2 to 4 mistakes, 1 to 3 topics) appear
     * only in descriptions. call checks only that mistakes is not empty, and it copies topics
     * without matching them against Topics.ALL.
     */
    override val parameters =
        JsonObjectSchema.builder()
            .addStringProperty(
                "problem",
                "The problem's id, from the selection. Left out: the newest problem " +
                    "waiting for its judge.",
            )
            .addStringProperty("title", "The problem's name, short (`Two Sum`).")
            .addProperty(
                "function",
                JsonObjectSchema.builder()
                    .description(
                        "The method of `class Solution`. Use LeetCode's own name and " +
                            "arguments when the problem is LeetCode's; for a contest " +
                            "problem, one argument per input value or list (`solve(n: " +
                            "int, a: int[])`).",
                    )
                    .addStringProperty("name", "The method's name (`twoSum`).")
                    .addProperty(
                        "params",
                        JsonArraySchema.builder()
                            .description("Its arguments, in order.")
                            .items(
                                JsonObjectSchema.builder()
                                    .addStringProperty("name")
                                    .addStringProperty(
                                        "type",
                                        "int, long, double, bool, string, char, or an " +
                                            "array of them with [] (`int[]`, `char[][]`).",
                                    )
                                    .required("name", "type")
                                    .build(),
                            )
                            .build(),
                    )
                    .addStringProperty("returns", "The type it returns, in the same words.")
                    .required("name", "params", "returns")
                    .build(),
            )
            .addBooleanProperty(
                "unordered",
                "true when the statement says the answer may be returned in any order " +
                    "(its outer list is then compared as a set).",
            )
            .addStringProperty(
                "generator",
                "Python 3. Reads one line `SEED SIZE` (SIZE is `small` or `large`) and " +
                    "prints ONE random valid test, seeded by SEED: the method's arguments " +
                    "as JSON, one per line (`json.dumps`). Small: values the brute force " +
                    "answers in well under a second (lists of up to about 8). Large: the " +
                    "statement's maximum sizes.",
            )
            .addStringProperty(
                "validator",
                "Python 3. Reads a test (the arguments as JSON, one a line) and exits " +
                    "with code 0 only when it meets every constraint and guarantee of " +
                    "the statement; any other code otherwise.",
            )
            .addStringProperty(
                "brute",
                "Python 3. Reads a test (the arguments as JSON, one a line) and prints " +
                    "the answer as JSON (`json.dumps`). Obviously correct over fast: try " +
                    "everything. Deterministic.",
            )
            .addProperty(
                "edge_cases",
                JsonArraySchema.builder()
                    .description(
                        "Tests chosen by hand, each the arguments as JSON one a line: the " +
                            "smallest input, duplicates, negatives, all equal, the bounds. " +
                            "5 to 15.",
                    )
                    .items(JsonStringSchema.builder().build())
                    .build(),
            )
            .addProperty(
                "mistakes",
                JsonArraySchema.builder()
                    .description(
                        "2 to 4 plausible WRONG solutions a person might write (off by " +
                            "one, a greedy shortcut, a missed edge case, overflow), Python " +
                            "3, reading and printing as the brute force does. The tests " +
                            "must catch each one.",
                    )
                    .items(
                        JsonObjectSchema.builder()
                            .addStringProperty("label", "What it gets wrong, in a few words.")
                            .addStringProperty("code")
                            .required("label", "code")
                            .build(),
                    )
                    .build(),
            )
            .addNumberProperty(
                "eps",
                "For answers with real numbers: the error allowed, from the statement " +
                    "(1e-6 when it says so).",
            )
            .addIntegerProperty("time_limit_ms", "The statement's time limit in ms (2000 when it gives none).")
            .addIntegerProperty("difficulty", "1 (easy, about 800 on Codeforces) to 5 (2400 and above).")
            .addProperty(
                "topics",
                JsonArraySchema.builder()
                    .description("1 to 3 topics the problem is about, as a contest site tags it.")
                    .items(JsonEnumSchema.builder().enumValues(Topics.ALL).build())
                    .build(),
            )
            .addProperty(
                "samples",
                JsonArraySchema.builder()
                    .description(
                        "Only when the server says it could not read the examples: each " +
                            "example's input as the method's arguments in JSON (one a " +
                            "line) and its output as JSON, with the statement's own values.",
                    )
                    .items(
                        JsonObjectSchema.builder()
                            .addStringProperty("input")
                            .addStringProperty("output")
                            .required("input", "output")
                            .build(),
                    )
                    .build(),
            )
            .required(
                "title",
                "function",
                "generator",
                "validator",
                "brute",
                "edge_cases",
                "mistakes",
                "time_limit_ms",
                "difficulty",
            )
            .build()
    /**
     * Marked not cacheable, since each call runs buildProblem on the draft it is given.
     */
    override val cacheable = false

    /**
     * Resolves the id, builds the draft, runs the three presence checks, then builds the problem.
     * The checks come before buildProblem, so an incomplete draft is refused without reaching the
     * gym.
     */
    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        // An explicit `problem` wins. Otherwise the first problem whose status is not READY is
        // taken: for [A READY, B, C], B is chosen. The schema's promise of "the newest" therefore
        // relies on the order that problems() returns.
        val id = string(args, "problem")
            ?: gym().problems().firstOrNull { it.status != StoredProblem.READY }?.id
            ?: throw ToolFailure(
                "No problem is waiting for a judge.",
                "ask the person to paste the problem in Code Gym's Problems tab.",
            )
        // Built leniently so that missing or mistyped fields yield defaults rather than errors. A
        // missing string becomes "". A non-numeric `eps` becomes null. `time_limit_ms` sent as the
        // text "2000" is not a number, so it falls back to Problems.DEFAULT_LIMIT_MS. Difficulty
        // defaults to 3 and the checker is always "json". Samples without input, params without a
        // name, blank edge cases and mistakes without code are dropped, and an unlabeled mistake
        // becomes "a mistake". `signature` stays null unless `function` is an object.
        val draft =
            ProblemDraft(
                title = string(args, "title").orEmpty(),
                generator = string(args, "generator").orEmpty(),
                validator = string(args, "validator").orEmpty(),
                brute = string(args, "brute").orEmpty(),
                checker = "json",
                eps = args.get("eps")?.takeIf { it.isNumber }?.asDouble(),
                timeLimitMs = args.get("time_limit_ms")?.takeIf { it.isNumber }?.asLong() ?: Problems.DEFAULT_LIMIT_MS,
                difficulty = args.get("difficulty")?.takeIf { it.isNumber }?.asInt() ?: 3,
                samples =
                    args.get("samples")?.takeIf { it.isArray }?.mapNotNull { s ->
                        string(s, "input")?.let { Sample(it, string(s, "output").orEmpty()) }
                    }.orEmpty(),
                signature =
                    args.get("function")?.takeIf { it.isObject }?.let { f ->
                        Signature(
                            method = string(f, "name").orEmpty(),
                            params =
                                f.get("params")?.takeIf { it.isArray }?.mapNotNull { p ->
                                    string(p, "name")?.let { n -> Param(n, string(p, "type").orEmpty()) }
                                }.orEmpty(),
                            returns = string(f, "returns").orEmpty(),
                        )
                    },
                unordered = args.get("unordered")?.asBoolean() ?: false,
                edgeCases =
                    args.get("edge_cases")?.takeIf { it.isArray }?.mapNotNull { c ->
                        c.asString()?.takeIf(String::isNotBlank)
                    }.orEmpty(),
                mistakes =
                    args.get("mistakes")?.takeIf { it.isArray }?.mapNotNull { m ->
                        string(m, "code")?.let { code ->
                            PlantedMistake(string(m, "label") ?: "a mistake", code)
                        }
                    }.orEmpty(),
                topics =
                    args.get("topics")?.takeIf { it.isArray }?.mapNotNull { t -> t.asString() }.orEmpty(),
            )
        // Only presence is checked here. A whitespace-only program counts as missing, but whether
        // the programs run and agree is left to buildProblem.
        if (draft.generator.isBlank() || draft.validator.isBlank() || draft.brute.isBlank()) {
            throw ToolFailure("A program is missing.", "give `generator`, `validator` and `brute`, each a whole Python 3 program.")
        }
        // Null only when `function` was absent or not an object. An object lacking a name or
        // returns still passes with empty strings, for buildProblem to judge.
        if (draft.signature == null) {
            throw ToolFailure("The function is missing.", "give `function`: the method's name, its arguments with their types, and what it returns.")
        }
        // Mistakes whose entries all lacked `code` were dropped above, so such a list also lands
        // here. A single mistake passes, even though the schema asks for two to four.
        if (draft.mistakes.isEmpty()) {
            throw ToolFailure("No planted mistake.", "give 2 to 4 plausible wrong solutions in `mistakes`: the tests are checked to catch each one.")
        }
        val made =
            try {
                // `gym()` is invoked again here, with the id resolved above and the complete
                // draft.
                gym().buildProblem(id, draft)
            } catch (e: DraftRefused) {
                // The refusal reason is passed through unchanged so the model can act on it. The
                // hint asks for the whole draft because this tool keeps nothing from the refused
                // call. It spells out the tool name, which has to stay equal to NAME.
                throw ToolFailure(
                    "The judge was refused: ${e.message}",
                    "fix exactly that and call propose_judge again with the whole draft.",
                )
            } catch (e: WorkspaceException) {
                // Treated as a problem that could not be found: a null message gets that generic
                // text, and the hint points the model back to the id in the question.
                throw ToolFailure(e.message ?: "The problem could not be found.", "use the id from the question.")
            }
        // `text` is for the model and ends with an instruction on how to answer the person.
        // `summary` is the shorter form carrying just the two counts. With no strength on the
        // result, the line reads "catch 0 of 0"; with 3 caught of 4 planted, it reads "catch 3 of
        // 4".
        return ToolResult(
            text =
                "The judge of \"${made.title}\" is ready: ${made.samples} examples and " +
                    "${made.tests} tests, a ${made.timeLimitMs} ms time limit; its tests " +
                    "catch ${made.strength?.caught ?: 0} of ${made.strength?.planted ?: 0} " +
                    "planted mistakes. Tell the person in one sentence that it is ready in " +
                    "Code Gym's Problems tab, and do not explain the solution.",
            summary = "Judge ready: ${made.samples} examples, ${made.tests} tests",
        )
    }

    companion object {
        /**
         * Used as the tool's name, and it must match the "propose_judge" written by hand in the
         * refusal hint of call.
         */
        const val NAME = "propose_judge"
    }
}
