package com.altatix.codegym.judge

/**
 * The exact function a solution must define: its name, its arguments in order, and
 * the type it returns.
 */
data class Signature(
    val method: String,
    val params: List<Param>,
    val returns: String,
) {
    /** What keeps the judge from building this signature, or null when it can. */
    fun problem(): String? =
        when {
            // Method and argument names must be plain identifiers so every language can use them.
            !NAME.matches(method) -> "The method name `$method` is not a name in every language."
            params.isEmpty() -> "The function takes no argument: give it the problem's input."
            params.any { !NAME.matches(it.name) } ->
                "The argument name `${params.first { !NAME.matches(it.name) }.name}` is not a name in every language."
            // Compares the list with its set of names; a repeat shrinks the set.
            params.size != params.map { it.name }.toSet().size -> "Two arguments have the same name."
            (params.map { it.type } + returns).any { !known(it) } ->
                "The type `${(params.map { it.type } + returns).first { !known(it) }}` is not one the " +
                    "judge knows: ${SCALARS.joinToString()} and arrays of them with []."
            else -> null
        }

    companion object {
        /** The scalar types the judge knows. */
        val SCALARS = listOf("int", "long", "double", "bool", "string", "char")

        private val NAME = Regex("[A-Za-z_][A-Za-z0-9_]*")

        /** Scalars, and arrays of them up to three deep. */
        fun known(type: String) = base(type) in SCALARS && depth(type) <= 3

        /** The type a value has once its array levels are taken off. */
        fun base(type: String) = type.trim().removeSuffixes()

        /** Levels of array nesting, read off the brackets themselves. */
        fun depth(type: String) = type.count { it == '[' }

        /** The type one array level down. */
        fun element(type: String) = type.trim().removeSuffix("[]").trimEnd()

        private tailrec fun String.removeSuffixes(): String =
            if (endsWith("[]")) removeSuffix("[]").trimEnd().removeSuffixes() else this
    }
}
