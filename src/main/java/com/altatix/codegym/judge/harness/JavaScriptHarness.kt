/*
 * Builds JavaScript starter code and a runnable program from a Signature. starter emits a
 * JSDoc-annotated function expression assigned to a var named after the method. wrap appends an
 * immediately invoked block to the user's code. That block parses each non-blank stdin line as one
 * JSON argument and calls the named function if one exists, otherwise the method on a new
 * Solution. It then prints the result as one JSON line.
 */
package com.altatix.codegym.judge.harness

import com.altatix.codegym.judge.Signature

/** Calls the user's function, or `Solution().method(...)` when no such function exists. */
object JavaScriptHarness : Harness {
    override fun starter(signature: Signature): String {
        val docLines =
            signature.params.joinToString("") { " * @param {${type(it.type)}} ${it.name}\n" }
        val ret = type(signature.returns)
        val args = signature.params.joinToString(", ") { it.name }
        return "/**\n" + docLines + " * @return {$ret}\n */\nvar ${signature.method} = function($args) {\n    \n};\n"
    }

    override fun wrap(
        code: String,
        signature: Signature,
    ): Wrapped {
        val m = signature.method
        val source =
            code + "\n" +
            """
            ;(() => {
              const __args = require('fs').readFileSync(0, 'utf8').split('\n').filter(l => l.trim()).map(l => JSON.parse(l))
              const __fn = typeof $m === 'function' ? $m : (...a) => new Solution().$m(...a)
              process.stdout.write(JSON.stringify(__fn(...__args)) + '\n')
            })()
            
            """.trimIndent()
        return Wrapped(source)
    }

    /**
     * Appends [] and recurses on Signature.element while Signature.depth is positive; any base
     * name outside the listed ones falls back to string.
     */
    private fun type(t: String): String =
        when {
            Signature.depth(t) > 0 -> "${type(Signature.element(t))}[]"
            else ->
                when (Signature.base(t)) {
                    "int", "double", "long" -> "number"
                    "bool" -> "boolean"
                    "char" -> "character"
                    else -> "string"
                }
        }
}
