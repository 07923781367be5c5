package com.altatix.codegym.type

import com.altatix.codegym.store.StoredRep

/**
 * What a worker commits to before seeing the key.
 */
sealed interface Commitment {
    /** Whether a commitment is required for this type. */
    val required: Boolean

    /** Throws 400 with user guidance unless the commitment is acceptable. */
    fun check(rep: StoredRep, line: Int?, text: String)
}
