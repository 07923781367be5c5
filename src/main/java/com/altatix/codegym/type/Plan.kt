/*
 * Commitment for rebuild reps: the worker's plan text must reach a minimum length, or the request
 * fails with HTTP 400.
 */
package com.altatix.codegym.type

import com.altatix.codegym.store.StoredRep
import com.altatix.workspace.WorkspaceException
import java.net.HttpURLConnection

/**
 * @throws WorkspaceException 400 under [MIN_PLAN] characters
 */
object Plan : Commitment {
    const val MIN_PLAN = 10
    override val required = true
    override fun check(rep: StoredRep, line: Int?, text: String) {
        // Length counts every character, whitespace included, and rep and line are ignored, so 9
        // characters fail and 10 pass.
        if (text.length < MIN_PLAN) {
            throw WorkspaceException(
                HttpURLConnection.HTTP_BAD_REQUEST,
                "Write your plan first: a sentence, or the steps the body takes."
            )
        }
    }
}
