package com.altatix.codegym.coach

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.chatagent.string
import com.altatix.codegym.GymManager
import com.altatix.codegym.judge.SolutionLanguage
import com.altatix.workspace.WorkspaceException
import dev.langchain4j.model.chat.request.json.JsonEnumSchema
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Lets the model keep a solution of a problem in the person's language; the server keeps it only
 * when it passes every test, and otherwise says where it failed.
 */
class ProposeSolutionTool(private val gym: () -> GymManager) : AiTool {
    /**
     * The coach's tool list finds this tool by `NAME`.
     */
    override val name = NAME
    override val title = "Keeping a solution"
    override val description =
        "Keep a solution of a Code Gym problem whose rep is finished, in the language the person " +
            "asked for: `class Solution` with the problem's method. The server judges it on every " +
            "test and keeps it only when all pass; otherwise it says where it failed, so fix that " +
            "and call again."
    override val parameters =
        JsonObjectSchema.builder()
            .addStringProperty("problem", "The problem's id, from the selection.")
            .addProperty(
                "language",
                JsonEnumSchema.builder().enumValues(SolutionLanguage.entries.map { it.id }).build(),
            )
            .addStringProperty("code", "The whole solution.")
            .required("problem", "language", "code")
            .build()

    /** Not cacheable: each call judges the code on the server. */
    override val cacheable = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val id = string(args, "problem")
            ?: throw ToolFailure("The problem is missing.", "give `problem`: the id from the selection.")
        // The language is not checked here. An absent one reaches `addSolution` as an empty
        // string, and `addSolution` decides.
        val language = string(args, "language").orEmpty()
        // Blank code counts as missing.
        val code = string(args, "code")?.takeIf(String::isNotBlank)
            ?: throw ToolFailure("The code is missing.", "give `code`: the whole solution.")
        // A refusal becomes a `ToolFailure` that tells the model what failed and to call again.
        // Other exceptions pass through unchanged.
        val kept = try {
            gym().addSolution(id, language, code)
        } catch (e: WorkspaceException) {
            throw ToolFailure(
                "The solution was refused: ${e.message}",
                "fix exactly that and call propose_solution again with the whole solution.",
            )
        }
        // The count is samples plus tests: 2 samples and 8 tests read "passes all 10 tests".
        return ToolResult(
            text = "The $language solution of \"${kept.title}\" passes all ${kept.samples + kept.tests} tests " +
                "and is kept in Code Gym's Problems tab. Tell the person in one sentence.",
            summary = "Solution kept: $language",
        )
    }

    companion object {
        const val NAME = "propose_solution"
    }
}
