/*
 * Holds a titled group of test cases, with its kind, description and a count.
 */
package com.altatix.codegym.wire

data class TestGroupView(
    val kind: String,
    val title: String,
    val about: String,
    val count: Int,
    val cases: List<TestCaseView>,
)
