/*
 * Defines the four practices, each with a wire id, a display title and a description; an id string
 * maps back to its entry through the companion lookup.
 */
package com.altatix.codegym

/**
 * A practice inside the gym: [about] is its one-line description.
 */
enum class Skill(val id: String, val title: String, val about: String) {

    READ("read", "Read", "Run code in your head: which lines run, and what comes out."),
    DEBUG("debug", "Debug", "From a symptom to the broken line, and the fix."),
    WRITE("write", "Write", "A body from its contract: signature, examples, callers."),
    SOLVE("solve", "Solve", "A whole program from a problem's statement, judged by running it on tests.");

    companion object {
        /**
         * Linear search over the entries by id; a null or unknown id yields null rather than
         * throwing.
         */
        fun of(id: String?): Skill? = entries.firstOrNull { it.id == id }
    }
}
