// Stand-in for the host program's chat agent: an agent's tools, prompt and rounds, and what a tool
// answers. The host's chat model is not here; the example calls the tools itself.
package com.altatix.chatagent

import dev.langchain4j.model.chat.request.json.JsonObjectSchema
import tools.jackson.databind.JsonNode

interface Agent {
    val id: String
    val tools: ToolRegistry
    val rounds: Int
    val instructions: String
}

interface AiTool {
    val name: String
    val title: String
    val description: String
    val parameters: JsonObjectSchema
    val cacheable: Boolean

    suspend fun call(args: JsonNode, context: ToolContext): ToolResult
}

class ToolRegistry(val tools: List<AiTool>) {
    fun find(name: String): AiTool? = tools.firstOrNull { it.name == name }
}

/** The conversation a tool is called in. */
class ToolContext(val agentId: String)

/** A tool's refusal: what went wrong, and what the model should do next. */
class ToolFailure(message: String, val next: String) : Exception(message)

data class ToolResult(val text: String, val summary: String)

/** A field's text, or null when it is missing or not text. */
fun string(node: JsonNode, field: String): String? = node.get(field)?.takeIf { it.isString }?.asString()
