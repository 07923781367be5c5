/*
 * Registers the trace exercise as a code type, keyed by TraceKey, graded by TraceGrader and built
 * by a TraceMaker over a CodeIndex.
 */
package com.altatix.codegym.type

import com.altatix.codegym.Skill
import com.altatix.codegym.grade.TraceGrader
import com.altatix.codegym.make.TraceKey
import com.altatix.codegym.make.TraceMaker
import com.altatix.workspace.CodeIndex

/** Read a function with a branch or a loop and trace its run. */
object TraceType : FunctionRepType {
    override val id = "trace"
    override val title = "Trace"
    override val skill = Skill.READ
    override val commitment = NoCommitment
    /**
     * A single attempt, where fix and rebuild allow Costs.MAX_ATTEMPTS; no commitment is asked
     * first.
     */
    override val maxAttempts = 1
    override val keyClass = TraceKey::class.java
    override val grader = TraceGrader
    override val needs =
        "it needs a function with a branch or a loop that the app's evaluator can run " +
            "(Kotlin, Java, TypeScript, JavaScript, Python, Go, Rust)."

    override fun maker(index: CodeIndex) = TraceMaker(index)
}
