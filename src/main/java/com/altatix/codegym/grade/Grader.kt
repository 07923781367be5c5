package com.altatix.codegym.grade

import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.wire.RepResult
import com.altatix.codegym.wire.SubmitRequest

/** Grades a submitted answer to a [StoredRep]. */
interface Grader {
    /**
     * A null result means no result to report; bad input is signalled by throwing instead.
     */
    suspend fun grade(
        rep: StoredRep,
        answer: SubmitRequest,
        context: GradeContext,
    ): RepResult?
}
