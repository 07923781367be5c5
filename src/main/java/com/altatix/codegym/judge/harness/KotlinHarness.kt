/*
 * Builds Kotlin starter code and a runnable program from a Signature. wrap appends a small JSON
 * reader, a JSON writer and a main function to the user's code. main parses each non-blank stdin
 * line as one argument and converts it to the declared parameter type with convert. It then calls
 * Solution().method and prints the answer as JSON. type and convert must agree, so the parameter
 * types the starter declares match the values main passes in.
 */
package com.altatix.codegym.judge.harness

import com.altatix.codegym.judge.Signature

/** Calls `Solution().method(...)` with arguments read as JSON lines from stdin. */
object KotlinHarness : Harness {
    override fun starter(signature: Signature): String {
        val params = signature.params.joinToString(", ") { "${it.name}: ${type(it.type)}" }
        return """
            class Solution {
                fun ${signature.method}($params): ${type(signature.returns)} {
                    
                }
            }
            
        """.trimIndent()
    }

    override fun wrap(
        code: String,
        signature: Signature,
    ): Wrapped {
        // Emits one "val aN = ..." line per parameter, taking args by index in declaration order,
        // so stdin lines must follow the parameter order; with two parameters this gives a0 and
        // a1, and call becomes "a0, a1".
        val prep =
            signature.params
                .mapIndexed { i, p -> "  val a$i = ${convert(p.type, "args[$i]")}" }
                .joinToString("\n")
        val call = signature.params.indices.joinToString(", ") { "a$it" }
        // The reader handles arrays, strings with escapes, true, false, null and numbers; a number
        // containing '.', 'e' or 'E' becomes a Double and any other number a Long, which is why
        // convert casts through Number. The writer turns primitive arrays into lists, escapes
        // quotes, backslashes, newlines and other control characters, and prints any other value
        // with toString. The leading blank lines keep the helpers off the user's last line, and
        // the trailing blank line is dropped by trimIndent, so prep needs its own "\n".
        val main =
            """


            private class GymJson(private val s: String) {
              private var p = 0
              private fun space() { while (p < s.length && s[p].isWhitespace()) p++ }
              fun read(): Any? {
                space()
                val c = s[p]
                if (c == '[') {
                  p++
                  val list = ArrayList<Any?>()
                  space()
                  if (s[p] == ']') { p++; return list }
                  while (true) { list.add(read()); space(); if (s[p++] == ']') return list }
                }
                if (c == '"') {
                  val b = StringBuilder()
                  p++
                  while (s[p] != '"') {
                    val d = s[p++]
                    if (d != '\\') { b.append(d); continue }
                    when (val e = s[p++]) { 'n' -> b.append('\n'); 't' -> b.append('\t'); 'r' -> b.append('\r'); 'b' -> b.append('\b'); 'f' -> b.append('\u000c'); 'u' -> { b.append(s.substring(p, p + 4).toInt(16).toChar()); p += 4 }; else -> b.append(e) }
                  }
                  p++
                  return b.toString()
                }
                if (s.startsWith("true", p)) { p += 4; return true }
                if (s.startsWith("false", p)) { p += 5; return false }
                if (s.startsWith("null", p)) { p += 4; return null }
                val from = p
                while (p < s.length && s[p] in "+-0123456789.eE") p++
                val n = s.substring(from, p)
                return if (n.any { it == '.' || it == 'e' || it == 'E' }) n.toDouble() else n.toLong()
              }
            }

            private fun gymWrite(o: Any?, out: StringBuilder) {
              when (o) {
                null -> out.append("null")
                is String, is Char -> { out.append('"'); for (c in o.toString()) { if (c == '"' || c == '\\') out.append('\\').append(c) else if (c == '\n') out.append("\\n") else if (c < ' ') out.append("\\u%04x".format(c - Char.MIN_VALUE)) else out.append(c) }; out.append('"') }
                is IntArray -> gymWrite(o.toList(), out)
                is LongArray -> gymWrite(o.toList(), out)
                is DoubleArray -> gymWrite(o.toList(), out)
                is BooleanArray -> gymWrite(o.toList(), out)
                is CharArray -> gymWrite(o.toList(), out)
                is Array<*> -> gymWrite(o.toList(), out)
                is Iterable<*> -> { out.append('['); o.forEachIndexed { i, e -> if (i > 0) out.append(','); gymWrite(e, out) }; out.append(']') }
                else -> out.append(o.toString())
              }
            }

            fun main() {
              val args = generateSequence(::readLine).filter { it.isNotBlank() }.map { GymJson(it).read() }.toList()
            """.trimIndent() +
                "\n" + prep +
                "\n  val answer = Solution().${signature.method}($call)\n  val out = StringBuilder()\n  gymWrite(answer, out)\n  println(out)\n}\n"
        // The user's code and the helpers form one source with no extra files, so the user's code
        // must declare a class named Solution.
        return Wrapped(code + main)
    }

    /**
     * Returns Kotlin source text, not a value, that casts a parsed JSON value to the type t
     * describes. For example, int on args[0] yields "(args[0] as Number).toInt()", turning a
     * parsed Long 5 into Int 5. char takes the first character of a string. Array types map each
     * list element through a recursive convert on Signature.element, then end in a primitive array
     * at depth one or toTypedArray otherwise.
     */
    private fun convert(
        t: String,
        value: String,
    ): String {
        val depth = Signature.depth(t)
        return if (depth == 0) {
            when (Signature.base(t)) {
                "int" -> "($value as Number).toInt()"
                "long" -> "($value as Number).toLong()"
                "double" -> "($value as Number).toDouble()"
                "bool" -> "($value as Boolean)"
                "char" -> "($value as String)[0]"
                else -> "($value as String)"
            }
        } else {
            val element = Signature.element(t)
            val mapped = "($value as List<*>).map { ${convert(element, "it")} }"
            if (depth == 1) {
                when (Signature.base(t)) {
                    "int" -> "$mapped.toIntArray()"
                    "long" -> "$mapped.toLongArray()"
                    "double" -> "$mapped.toDoubleArray()"
                    "bool" -> "$mapped.toBooleanArray()"
                    "char" -> "$mapped.toCharArray()"
                    else -> "$mapped.toTypedArray()"
                }
            } else {
                "$mapped.toTypedArray()"
            }
        }
    }

    /**
     * Mirrors convert's containers: depth one with a primitive base gives the matching primitive
     * array, any other depth-one base gives Array<String>, and deeper types give Array of the
     * element type.
     */
    fun type(t: String): String {
        val depth = Signature.depth(t)
        if (depth == 0) {
            return when (Signature.base(t)) {
                "int" -> "Int"
                "long" -> "Long"
                "double" -> "Double"
                "bool" -> "Boolean"
                "char" -> "Char"
                else -> "String"
            }
        }
        val element = Signature.element(t)
        if (depth == 1) {
            return when (Signature.base(t)) {
                "int" -> "IntArray"
                "long" -> "LongArray"
                "double" -> "DoubleArray"
                "bool" -> "BooleanArray"
                "char" -> "CharArray"
                else -> "Array<String>"
            }
        }
        return "Array<${type(element)}>"
    }
}
