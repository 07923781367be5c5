package com.altatix.codegym.wire

/**
 * Request body for pasting a prompt; [statement] is the raw pasted text.
 */
data class PasteRequest(val statement: String = "")
