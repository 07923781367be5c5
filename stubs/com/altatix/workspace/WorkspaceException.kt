// Stand-in for the host program's workspace error: an HTTP-like status and a message.
package com.altatix.workspace

class WorkspaceException(val status: Int, message: String?) : RuntimeException(message)
