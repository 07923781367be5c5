/*
 * Registers the bug-finding exercise as a code type, pairing a CodeKey answer with FixGrader and
 * building reps through a FixMaker over a CodeIndex.
 */
package com.altatix.codegym.type

import com.altatix.codegym.Skill
import com.altatix.codegym.grade.Costs
import com.altatix.codegym.grade.FixGrader
import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.make.FixMaker
import com.altatix.workspace.CodeIndex

/** Break the body; find the injected bug. */
object FixType : FunctionRepType {
    override val id = "fix"
    override val title = "Fix the bug"
    override val skill = Skill.DEBUG
    /**
     * The worker must name a line inside the function and give a short reason before grading.
     */
    override val commitment = SuspectedLine
    override val maxAttempts = Costs.MAX_ATTEMPTS
    override val keyClass = CodeKey::class.java
    override val grader = FixGrader
    override val needs =
        "it needs a function the evaluator can run, with a line that can be broken so that its results change."

    override fun maker(index: CodeIndex) = FixMaker(index)
}
