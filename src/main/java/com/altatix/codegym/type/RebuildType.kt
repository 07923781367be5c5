/*
 * Registers the rebuild exercise as a code type: the worker first commits a plan of at least ten
 * characters, then answers against a CodeKey graded by RebuildGrader.
 */
package com.altatix.codegym.type

import com.altatix.codegym.Skill
import com.altatix.codegym.grade.Costs
import com.altatix.codegym.grade.RebuildGrader
import com.altatix.codegym.make.CodeKey
import com.altatix.codegym.make.RebuildMaker
import com.altatix.workspace.CodeIndex

/** Write a function's block body back, after committing to a plan. */
object RebuildType : FunctionRepType {
    override val id = "rebuild"
    override val title = "Rebuild"
    override val skill = Skill.WRITE
    override val commitment = Plan
    override val maxAttempts = Costs.MAX_ATTEMPTS
    override val keyClass = CodeKey::class.java
    override val grader = RebuildGrader
    override val needs =
        "it needs a function with a block body that the evaluator can run on at least two inputs."

    /**
     * Each call builds a new RebuildMaker bound to the given index.
     */
    override fun maker(index: CodeIndex) = RebuildMaker(index)
}
