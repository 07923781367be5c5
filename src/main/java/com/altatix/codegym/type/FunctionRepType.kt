package com.altatix.codegym.type

import com.altatix.codegym.make.RepMaker
import com.altatix.workspace.CodeIndex

/**
 * A program-comprehension type: an exercise whose substance is a piece of
 * real code, with a mechanically gradable answer. Exactly the code types
 * make up [RepTypes.workout].
 */
sealed interface FunctionRepType : RepType {
    /** Builds this type's code-keyed maker. */
    fun maker(index: CodeIndex): RepMaker

    /** Describes what code this type needs to build a rep. */
    val needs: String
}
