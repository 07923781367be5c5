package com.altatix.codegym.grade

import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.wire.CheckReport
import kotlin.math.roundToInt

/** Rebuild mode: full marks when solved, otherwise the share of checks passed. */
object RebuildGrader : CodeGrader() {
    override fun score(rep: StoredRep, key: CodeKey, solved: Boolean, all: CheckReport, penalty: Int) =
        (if (solved) 100 else (100.0 * all.passed / all.total.coerceAtLeast(1)).roundToInt()) - penalty
}
