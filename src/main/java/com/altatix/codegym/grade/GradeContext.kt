package com.altatix.codegym.grade

import com.altatix.codegym.judge.CaseResult
import com.altatix.codegym.problem.Problems
import com.altatix.workspace.CodeIndex

/**
 * What a grader may use beyond the rep itself: the index for code reps, the problems for
 * problem reps, and `onCase`, which relays judge progress to whoever is waiting.
 */
class GradeContext(
    val index: CodeIndex,
    val problems: Problems?,
    val onCase: suspend (CaseResult, Int, Int) -> Unit = { _, _, _ -> },
)
