/*
 * Five case groups, each carrying a lowercase string id.
 */
package com.altatix.codegym.judge

enum class CaseGroup(
    val id: String,
) {
    SAMPLE("sample"),
    EDGE("edge"),
    SMALL("small"),
    LARGE("large"),
    CUSTOM("custom");
}
