// Stand-in for the host program's client response types: the fields Code Gym reads.
package com.altatix.client.response

/** A named value, written as the language writes it. */
data class NamedValue(val name: String, val value: String)

/** One file of the folder; [skipped] says why it is not read, or null. */
data class IndexedFileResponse(val path: String, val language: String, val skipped: String? = null)

/** A declared function. */
data class SymbolResponse(
    val id: String,
    val name: String,
    val file: String,
    val startLine: Int,
    val endLine: Int,
    val callable: Boolean,
)

/** Lines of a file. */
data class CodeSpanResponse(val text: String, val language: String)

/** One block of a function: `entry`, `branch`, `loop`, `call`, or another statement. */
data class WalkBlock(val kind: String, val line: Int, val title: String, val text: String)

/** A parameter with its annotation ("" when it has none). */
data class WalkParameter(val name: String, val type: String)

data class WalkStructureResponse(val blocks: List<WalkBlock>, val parameters: List<WalkParameter>)

/** A line that ran, with the values it read or set. */
data class EvalStep(val line: Int, val status: String, val kind: String, val values: List<NamedValue> = emptyList())

/** A slot the evaluator fills: a parameter and its annotation. */
data class EvalSlot(val path: String, val type: String)

/** `returned` with the value's text, or `threw` with `Type: message`. */
data class EvalOutcome(val kind: String, val value: String?)

data class WalkEvalResponse(
    val supported: Boolean,
    val slots: List<EvalSlot> = emptyList(),
    val outcome: EvalOutcome? = null,
    val steps: List<EvalStep> = emptyList(),
)

/** A place a function is called from. */
data class ReferenceSite(val file: String, val line: Int, val caller: String, val code: String)

data class ReferencesResponse(val sites: List<ReferenceSite>)
