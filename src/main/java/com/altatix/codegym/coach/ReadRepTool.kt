/*
 * A chat-agent tool that loads the current Code Gym rep and renders it as Markdown-style text for
 * the model, plus a one-line summary. call() fetches the rep from the manager, which it gets
 * through the supplied function on every call, and turns a WorkspaceException into a ToolFailure.
 * It then hands the rep to text(), which builds the body. Open versus finished is decided the same
 * way in both methods: any status other than DONE counts as open, and only a finished rep has its
 * score, verdict and reveal printed.
 */
package com.altatix.codegym.coach

import com.altatix.chatagent.AiTool
import com.altatix.chatagent.ToolContext
import com.altatix.chatagent.ToolFailure
import com.altatix.chatagent.ToolResult
import com.altatix.codegym.GymManager
import com.altatix.codegym.RepStatus
import com.altatix.codegym.wire.RepBrief
import com.altatix.codegym.wire.RepView
import com.altatix.workspace.WorkspaceException
import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

/**
 * Reads the rep the person is working on, or the last one they finished. While the rep
 * is still in progress the text never includes the engine's answer.
 */
class ReadRepTool(private val gym: () -> GymManager) : AiTool {

    override val name = NAME

    override val title = "Reading the rep"

    override val description =
        "Read the Code Gym rep the person is working on (or the last one they finished): " +
            "the task, the code with its line numbers, the inputs or examples, their plan " +
            "or suspected line, and the hints they took. While the rep is open it never " +
            "includes the answer. Call it before saying anything about the rep."

    /**
     * An empty object schema means the tool takes no arguments, and call() never reads args.
     */
    override val parameters = JsonObjectSchema.builder().build()

    /** Not cacheable: each call reads the current rep state. */
    override val cacheable = false

    override suspend fun call(args: JsonNode, context: ToolContext): ToolResult {
        val rep = try {
            gym().coach()
        } catch (e: WorkspaceException) {
            throw ToolFailure(e.message ?: "No rep to read.", "ask the person to start a rep in Code Gym.")
        }
        // Any status other than DONE, not just one named in-progress status, is treated as open.
        val open = rep.status != RepStatus.DONE
        return ToolResult(
            text = text(rep),
            summary = if (open) "${rep.kindTitle} ${rep.brief.symbol}, in progress"
            else "${rep.kindTitle} ${rep.brief.symbol}, finished",
        )
    }

    companion object {
        const val NAME = "read_rep"

        /** Renders the rep as text; the answer is only shown once the rep is done. */
        fun text(rep: RepView): String {
            val b: RepBrief = rep.brief
            val open = rep.status != RepStatus.DONE
            return buildString {
                appendLine(
                    "# ${b.title} (${rep.kindTitle}, " +
                        if (open) "IN PROGRESS: guide, never answer)" else "FINISHED: you may review it fully)",
                )
                appendLine("Task: ${b.task}")
                appendLine("Function: ${b.symbol} in ${b.file}, lines ${b.startLine}-${b.endLine}, ${b.language}")
                appendLine()
                appendLine("```${b.language}")
                // Lines are numbered from startLine and right-aligned to width 4: with startLine
                // 10 and three lines of code, the prefixes are "  10", "  11" and "  12". A
                // trailing newline in code yields one more empty numbered line, because lines()
                // keeps a final empty entry.
                b.code.lines().forEachIndexed { i, line ->
                    val n = (b.startLine + i).toString().padStart(4)
                    appendLine("$n  $line")
                }
                appendLine("```")
                if (b.inputs.isNotEmpty()) {
                    appendLine("Inputs: " + b.inputs.joinToString(", ") { "${it.name} = ${it.value}" })
                }
                if (b.examples.isNotEmpty()) {
                    appendLine("Examples shown to the person:")
                    b.examples.forEach { e ->
                        val inputs = e.inputs.joinToString(", ") { "${it.name} = ${it.value}" }
                        val expected = e.expected.said()
                        // The code's own output is optional per example and is appended only when
                        // present.
                        val got = e.got?.let { "; the code given ${it.said()}" } ?: ""
                        appendLine("- ($inputs) -> expected $expected$got")
                    }
                    // The hidden-check count is printed only inside the examples block, so it is
                    // omitted when there are no examples.
                    if (b.hiddenChecks > 0) appendLine("And ${b.hiddenChecks} hidden checks.")
                }
                rep.think?.let { think ->
                    val what = if (rep.thinkLine != null) "diagnosis (line ${rep.thinkLine})" else "plan"
                    appendLine("The person's $what: $think")
                }
                if (rep.hints.isNotEmpty()) appendLine("Hints already taken: " + rep.hints.joinToString(" | "))
                appendLine("Submits made: ${rep.attempts}, left: ${rep.attemptsLeft}.")
                rep.result?.let { r ->
                    appendLine("Last result: ${r.summary}")
                    // While open, only the result summary is printed, and score, verdict and
                    // reveal are withheld.
                    if (!open) {
                        // A missing score is printed as 0.
                        appendLine("Score: ${r.score ?: 0}, verdict: ${r.verdict}.")
                        // Each reveal part is printed only when present or non-empty, and the
                        // original code is wrapped in its own fenced block in the rep's language.
                        r.reveal?.let { k ->
                            k.outcome?.let { appendLine("Key: it ${it.said()}.") }
                            if (k.lines.isNotEmpty()) appendLine("Lines that ran: " + k.lines.joinToString(", ") + ".")
                            if (k.mutations.isNotEmpty()) {
                                appendLine("What was broken: " + k.mutations.joinToString("; ") + ".")
                            }
                            k.original?.let { appendLine("The original:\n```${b.language}\n${it}\n```") }
                        }
                    }
                }
                // This reminder is added only while the rep is open.
                if (open) appendLine("\nThe person's current draft, if any, is in the selection of this question.")
            }
        }
    }
}
