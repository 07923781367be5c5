/*
 * Names the three rep status values as plain string constants, not enum entries.
 */
package com.altatix.codegym

/** Rep statuses. */
object RepStatus {

    const val THINKING = "thinking"

    const val WORKING = "working"

    const val DONE = "done"
}
