// Stand-in for the host program's practice mutations: every single-operator change of each line,
// outside strings and comments.
package com.altatix.quiz.practice

/** [line] of the file reads [after] once the operator is changed. */
data class Mutation(val line: Int, val after: String, val description: String, val operator: String)

object Mutations {
    /** One operator family: what to find and what each match becomes. */
    private class Rule(val operator: String, val find: Regex, val swap: (String) -> String)

    private val RULES = listOf(
        Rule("boundary", Regex("(?<![<>=!-])(<=|>=|<|>)(?![<>=])")) {
            mapOf("<=" to "<", ">=" to ">", "<" to "<=", ">" to ">=").getValue(it)
        },
        Rule("equality", Regex("==|!=")) { if (it == "==") "!=" else "==" },
        Rule("logic", Regex("\\band\\b|\\bor\\b|&&|\\|\\|")) {
            mapOf("and" to "or", "or" to "and", "&&" to "||", "||" to "&&").getValue(it)
        },
        Rule("boolean", Regex("\\b(True|False|true|false)\\b")) {
            mapOf("True" to "False", "False" to "True", "true" to "false", "false" to "true").getValue(it)
        },
        Rule("negation", Regex("\\bnot\\s+|!(?!=)")) { "" },
        Rule("off-by-one", Regex("(?<=[\\w)\\]]\\s{0,3})([+-])\\s*1\\b(?![.\\w])")) { if (it.startsWith("+")) "- 1" else "+ 1" },
        Rule("emptiness", Regex("\\bisEmpty\\(|\\bisNotEmpty\\(")) {
            if (it.startsWith("isEmpty")) "isNotEmpty(" else "isEmpty("
        },
        Rule("min-max", Regex("\\b(min|max|minOf|maxOf)\\(")) {
            mapOf("min(" to "max(", "max(" to "min(", "minOf(" to "maxOf(", "maxOf(" to "minOf(").getValue(it)
        },
    )

    fun of(file: String, startLine: Int, lines: List<String>): List<Mutation> {
        val comment = if (file.endsWith(".py")) "#" else "//"
        return lines.flatMapIndexed { i, text ->
            val code = codeMask(text, comment)
            RULES.flatMap { rule ->
                rule.find.findAll(text).filter { code[it.range.first] }.map { match ->
                    val to = rule.swap(match.value)
                    Mutation(
                        line = startLine + i,
                        after = text.replaceRange(match.range, to),
                        description = if (to.isEmpty()) "`${match.value.trim()}` was dropped"
                        else "`${match.value.trim()}` became `${to.trim()}`",
                        operator = rule.operator,
                    )
                }
            }
        }
    }

    /** For each character, whether it is code: not inside a string literal or a comment. */
    private fun codeMask(text: String, comment: String): BooleanArray {
        val code = BooleanArray(text.length)
        var quote: Char? = null
        var i = 0
        while (i < text.length) {
            val c = text[i]
            when {
                quote != null -> {
                    if (c == '\\') i++ else if (c == quote) quote = null
                }
                text.startsWith(comment, i) -> return code
                c == '"' || c == '\'' -> quote = c
                else -> code[i] = true
            }
            i++
        }
        return code
    }
}
