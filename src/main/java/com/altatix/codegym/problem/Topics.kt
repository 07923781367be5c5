package com.altatix.codegym.problem

/**
 * The fixed, canonical topic tag set accepted on a problem.
 */
object Topics {
    /**
     * Entries are lowercase and hyphenated because of normalises input to that form before
     * matching. A new tag written with a space or underscore would never match, and its position
     * here has no effect on the order of a problem's topics.
     */
    val ALL = listOf(
        "ad-hoc", "implementation", "simulation", "brute-force", "math", "number-theory", "combinatorics", "geometry",
        "bitmasks", "greedy", "sorting", "binary-search", "two-pointers", "sliding-window", "prefix-sums",
        "hashing", "strings", "dynamic-programming", "recursion", "backtracking", "divide-and-conquer",
        "stack", "queue", "heap", "data-structures", "trees", "graphs", "dfs-bfs", "shortest-paths",
        "union-find", "constructive", "games", "interactive",
    )

    /** Filter a given list to the canonical vocabulary (dropping unknown/empty), preserving order, deduping. */
    fun of(given: List<String>): List<String> =
        given.map { it.trim().lowercase().replace(' ', '-').replace('_', '-') }.filter { it in ALL }.distinct()
}
