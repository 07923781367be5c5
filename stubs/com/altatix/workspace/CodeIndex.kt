// Stand-in for the host program's code index: only the members Code Gym calls.
package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WalkStructureResponse
import java.nio.file.Path

interface CodeIndex {
    val root: Path?

    /** Every file of the folder, with its language id. */
    fun files(): List<IndexedFileResponse>

    /** The functions declared in [file]. */
    fun outline(file: String): List<SymbolResponse>

    /** Lines [startLine]..[endLine] of [file], or null when the range is not there. */
    fun lines(file: String, startLine: Int, endLine: Int): CodeSpanResponse?

    /** The blocks and parameters of one function. */
    fun structure(symbolId: String): WalkStructureResponse?

    fun file(path: String, binary: Boolean = false): ByteArray

    /** Where the function is called from. */
    fun references(symbolId: String): ReferencesResponse?
}
