/*
 * Pairs a parameter's name with its type, both stored as plain strings.
 */
package com.altatix.codegym.judge

data class Param(val name: String, val type: String)
