package com.altatix.codegym.make

import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WalkStructureResponse

/**
 * A function considered for generation: its symbol, source [text], language and walked structure,
 * plus the metrics derived from that structure.
 */
class Candidate(
    val symbol: SymbolResponse,
    val text: String,
    val language: String,
    val structure: WalkStructureResponse,
) {
    /** Content hash of [text], computed with trailing whitespace trimmed from every line. */
    val hash: String = hashOf(text)

    /** Start lines of all non-entry blocks, distinct and sorted. */
    val statementLines: List<Int> =
        structure.blocks.filter { it.kind != "entry" }.map { it.line }.distinct().sorted()

    /**
     * Counts branch and loop blocks only, so a body with no branches or loops scores zero here.
     */
    val decisions: Int = structure.blocks.count { it.kind == "branch" || it.kind == "loop" }

    /** Names called from the body. */
    val calls: List<String> =
        structure.blocks.filter { it.kind == "call" }.map { it.title.removePrefix("Call ").trim() }.distinct()

    val file: String get() = symbol.file
    val name: String get() = symbol.name
    val startLine: Int get() = symbol.startLine
    val endLine: Int get() = symbol.endLine
    /**
     * Counts both end lines; a symbol on lines 10 to 24 spans 15 lines, and one whose start equals
     * its end spans 1.
     */
    val lines: Int get() = endLine - startLine + 1

    /**
     * The hash ignores trailing whitespace, so two texts that differ only at line ends get the
     * same hash.
     */
    companion object {
        /** Hex of the string hash of [text] with trailing whitespace trimmed from every line. */
        fun hashOf(text: String): String = text.lines().joinToString("\n") { it.trimEnd() }.hashCode().let { Integer.toHexString(it) }
    }
}
