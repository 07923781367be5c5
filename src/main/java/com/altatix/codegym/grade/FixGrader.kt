/*
 * Scores fix-mode reps by adding DIAGNOSIS when the rep's thinkLine is one of the key's broken
 * lines and FIX when solved, minus the penalty.
 */
package com.altatix.codegym.grade

import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.wire.CheckReport

/** Fix mode: finding the broken line and fixing it are scored separately. */
object FixGrader : CodeGrader() {
    const val DIAGNOSIS = 30
    const val FIX = 70

    private fun diagnosed(rep: StoredRep, key: CodeKey) = rep.thinkLine in key.brokenLines

    /**
     * With the right line, unsolved, and a penalty of 15: 30 + 0 - 15 = 15; no floor applies, so
     * the score can drop below zero.
     */
    override fun score(rep: StoredRep, key: CodeKey, solved: Boolean, all: CheckReport, penalty: Int) =
        (if (diagnosed(rep, key)) DIAGNOSIS else 0) + (if (solved) FIX else 0) - penalty

    override fun lead(rep: StoredRep, key: CodeKey) =
        if (diagnosed(rep, key)) "You suspected the right line." else
            "The broken line${if (key.brokenLines.size == 1) " was" else "s were"} " +
                "${key.brokenLines.joinToString(" and ")}."
}
