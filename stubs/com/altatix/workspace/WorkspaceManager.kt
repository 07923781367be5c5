// Stand-in for the host program's workspace: the open folder and its code index.
package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import java.nio.file.Path

class WorkspaceManager(val root: Path?) {
    val index: CodeIndex = FolderIndex(root)

    fun lines(file: String, startLine: Int, endLine: Int): CodeSpanResponse? = index.lines(file, startLine, endLine)
}
