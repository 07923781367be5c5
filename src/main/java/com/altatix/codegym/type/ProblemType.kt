package com.altatix.codegym.type

import com.altatix.codegym.Skill
import com.altatix.codegym.grade.ProblemGrader
import com.altatix.codegym.make.CasesKey

/**
 * Problem solving, keyed by test cases. The one type that is not a
 * [FunctionRepType].
 */
object ProblemType : RepType {
    override val id = "problem"
    override val title = "Problem"
    override val skill = Skill.SOLVE
    /**
     * No commitment means any submission, even an empty one, goes straight to grading.
     */
    override val commitment = NoCommitment
    /**
     * Ninety-nine attempts make retries effectively unlimited, since test cases let the worker
     * iterate on a solution.
     */
    override val maxAttempts = 99
    override val keyClass = CasesKey::class.java
    override val grader = ProblemGrader
}
