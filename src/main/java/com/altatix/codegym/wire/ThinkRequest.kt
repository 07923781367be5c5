/*
 * Carries a text and an optional line number, both defaulting when omitted.
 */
package com.altatix.codegym.wire

data class ThinkRequest(val text: String = "", val line: Int? = null)
