package com.altatix.codegym.wire

/** Request body for authoring a new rep. */
data class NewRepRequest(
    /** Explicit archetype, or `null` to leave it unset. */
    val kind: String? = null,
    val skill: String? = null,
    val path: String = "",
    /** Defaults to `true`. */
    val folder: Boolean = true,
    val line: Int? = null,
)
