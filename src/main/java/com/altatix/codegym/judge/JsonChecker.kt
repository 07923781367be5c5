package com.altatix.codegym.judge

import com.altatix.client.Json
import tools.jackson.databind.JsonNode
import kotlin.math.abs
import kotlin.math.max

/**
 * Semantic JSON comparison, for tasks whose answer has more than one correct textual form.
 *
 *  - ordered  (`json`):            [1,2] != [2,1].
 *  - any-order (`json-any-order`): a top-level array pair of equal length is compared as a multiset,
 *                                  so [2,1] == [1,2] but [1,2,2] != [1,2].
 *
 * Integers compare exactly; other numbers compare within [eps], relative to the expected value.
 * Only numbers, strings, booleans, nulls and arrays of these can match. Input that does not parse
 * is rejected.
 */
class JsonChecker(
    val unordered: Boolean,
    val eps: Double,
) : Checker {

    override val id = if (unordered) "json-any-order" else "json"

    override fun accepts(expected: String, actual: String): Boolean {
        val want = read(expected) ?: return false
        val got = read(actual) ?: return false

        if (unordered && want.isArray && got.isArray) {
            // Unequal lengths fail at once, so a duplicate never matches a missing element.
            if (want.size() != got.size()) return false
            return want.values().sortedWith(compareBy(::canonical))
                .zip(got.values().sortedWith(compareBy(::canonical)))
                .all { (x, y) -> same(x, y) }
        }
        return same(want, got)
    }

    private fun same(a: JsonNode, b: JsonNode): Boolean = when {
        a.isNumber && b.isNumber -> {
            // Both must be integral for exact comparison; 1 and 1.0 fall through to the tolerance
            // check.
            if (a.isIntegralNumber && b.isIntegralNumber) {
                a.bigIntegerValue() == b.bigIntegerValue()
            } else {
                close(a.asDouble(), b.asDouble())
            }
        }

        a.isArray && b.isArray -> {
            a.size() == b.size() && (0 until a.size()).all { same(a[it], b[it]) }
        }

        a.isString && b.isString -> {
            a.asString() == b.asString()
        }

        a.isBoolean && b.isBoolean -> {
            a.asBoolean() == b.asBoolean()
        }

        else -> a.isNull && b.isNull
    }

    private fun close(x: Double, y: Double): Boolean {
        // Tolerance is relative above 1 and absolute below: with eps 1e-6, expected 1000 accepts
        // 1000.0009, while expected 0.5 accepts within 1e-6.
        return x == y || abs(x - y) <= eps * max(1.0, abs(x))
    }

    private fun read(text: String): JsonNode? =
        runCatching { Json.mapper.readTree(text.trim()) }
            .getOrNull()
            ?.takeIf { !it.isMissingNode }

    /** Serialized form, used as the sort key for unordered arrays. */
    private fun canonical(node: JsonNode): String = Json.mapper.writeValueAsString(node)
}
