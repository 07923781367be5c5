/*
 * Commitment for fix reps: the worker must name a line of the rep's function and give a reason,
 * each failure raising its own 400 message.
 */
package com.altatix.codegym.type

import com.altatix.codegym.store.StoredRep
import com.altatix.workspace.WorkspaceException
import java.net.HttpURLConnection

/** @throws WorkspaceException 400 without a valid suspect line, or without the reason */
object SuspectedLine : Commitment {
    const val MIN_REASON = 3
    override val required = true
    override fun check(rep: StoredRep, line: Int?, text: String) {
        if (line == null) {
            throw WorkspaceException(
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Click the line you suspect first."
            )
        }
        if (line !in rep.startLine..rep.endLine) {
            throw WorkspaceException(
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Line $line is not in ${rep.symbol}."
            )
        }
        // Three characters suffice, whitespace included.
        if (text.length < MIN_REASON) {
            throw WorkspaceException(
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Say in a few words why you suspect line $line."
            )
        }
    }
}
