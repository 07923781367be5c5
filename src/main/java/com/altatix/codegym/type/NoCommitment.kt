package com.altatix.codegym.type

import com.altatix.codegym.store.StoredRep

/**
 * No commitment: nothing is required and every answer is accepted.
 */
object NoCommitment : Commitment {
    override val required = false
    /**
     * Returns without throwing, so any line, including null, and any text pass.
     */
    override fun check(rep: StoredRep, line: Int?, text: String) = Unit
}
