package com.altatix.codegym.grade

import com.altatix.codegym.wire.Outcome
import java.math.BigDecimal

/**
 * Comparing two things a student might have written as the same answer — `4` against
 * `4L`, `"hi"` against `'hi'`, `null` against `None`. Each language writes values its own
 * way, so the grader needs one place that knows which spellings are equivalent.
 */
internal object Values {

  private val NOTHING = setOf("null", "none", "nil", "undefined", "unit")
  private val SUFFIX = Regex("""[lLfFdD]$""")

  fun same(a: Outcome, b: Outcome): Boolean =
    a.kind == b.kind && if (a.kind == Outcome.THREW) sameThrown(a.value, b.value) else same(a.value, b.value)

  fun same(a: String?, b: String?): Boolean {
    val x = a?.trim().orEmpty()
    val y = b?.trim().orEmpty()
    if (x == y) return true
    // Null, None, nil, undefined and Unit, in any case, all count as the same empty value.
    if (x.lowercase() in NOTHING && y.lowercase() in NOTHING) return true
    // An empty answer matches only an empty one.
    if (x.isEmpty() || y.isEmpty()) return false
    // Numbers the way langs write them: 4, 4L, 4.0f, 4.0 — one number.
    val xn = x.number()
    // compareTo is used instead of equals because BigDecimal equals also compares scale, so "4"
    // and "4.0" would otherwise differ.
    val yn = y.number()
    if (xn != null && yn != null) return xn.compareTo(yn) == 0
    // Booleans match regardless of case.
    if ((x.equals("true", true) || x.equals("false", true)) && x.equals(y, true)) return true
    // Strings and anything else: the quotes are not the fact.
    val xu = x.unquoted()
    val yu = y.unquoted()
    // When neither side is a quoted literal, whitespace and quote style are ignored, so [1, 'a']
    // matches [1,"a"].
    if (xu == null && yu == null) return flat(x) == flat(y)
    // A quoted and a bare value match on their content, so 'hi' equals hi.
    return (xu ?: x) == (yu ?: y)
  }

  /** What a variant throws is its type — the message wording is each language's mood. */
  private fun sameThrown(a: String?, b: String?): Boolean {
    val ta = a.orEmpty().thrownType()
    // An empty or blank thrown type never matches, even against another empty one.
    return ta.isNotEmpty() && ta == b.orEmpty().thrownType()
  }

  /** `4L`, `4.0f`, `4_000` all land on a BigDecimal. */
  private fun String.number(): BigDecimal? =
    replace("_", "").replace(SUFFIX, "").toBigDecimalOrNull()

  /** A quoted string, either quote, with the quote character appearing only at both ends. */
  private fun String.unquoted(): String? =
    // Requiring exactly two quote characters keeps a value such as 'a','b' from being treated as
    // one string.
    if (length >= 2 && first() in "\"'`" && last() == first() && count { it == first() } == 2)
      substring(1, length - 1)
    else null

  /** Whitespace is not the fact, and a single quote equals a double. */
  private fun flat(s: String): String = s.filterNot(Char::isWhitespace).replace('\'', '"')

  /** `com.acme.E: msg` and `E(msg)` and `E` are the same exception. */
  private fun String.thrownType(): String =
    trim()
      .substringBefore('(')
      .substringBefore(':')
      .trim()
      .substringAfterLast('.')
}
