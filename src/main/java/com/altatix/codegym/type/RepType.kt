package com.altatix.codegym.type

import com.altatix.codegym.Skill
import com.altatix.codegym.grade.Grader
import com.altatix.codegym.make.RepKey

/**
 * The exercise-type abstraction; every type is listed in [RepTypes.all].
 */
sealed interface RepType {
    /** Stable identifier: trace | fix | rebuild | problem. */
    val id: String

    /** Display name. */
    val title: String

    /** The skill this type trains. */
    val skill: Skill

    /**
     * What the worker commits to before seeing the key: a plan, a named
     * suspect line, or nothing.
     */
    val commitment: Commitment

    /** How many attempts a rep gets. */
    val maxAttempts: Int

    /** Class of the answer key for this type's reps. */
    val keyClass: Class<out RepKey>

    /**
     * Grades a submission against a key of [keyClass]; each type pairs its grader with its own key
     * class.
     */
    val grader: Grader
}
