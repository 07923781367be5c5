/*
 * Builds Python starter code and a runner from a Signature. wrap returns the runner as the main
 * source and stages the user's code as solution.py. The runner finds that file by replacing
 * main.py in its own path, so it only works when saved under that name beside it. It executes the
 * user's code in a separate namespace and parses each non-blank stdin line as one JSON argument.
 * It then calls Solution().method and prints compact JSON, turning a tuple answer into a list
 * first.
 */
package com.altatix.codegym.judge.harness

import com.altatix.codegym.judge.Signature

/** Runs the user's code from `solution.py` and calls `Solution().method(...)`. */
object PythonHarness : Harness {
    override fun starter(signature: Signature): String {
        val params = signature.params.joinToString("") { ", ${it.name}: ${type(it.type)}" }
        return "class Solution:\n    def ${signature.method}(self$params) -> ${type(signature.returns)}:\n        \n"
    }

    override fun wrap(
        code: String,
        signature: Signature,
    ): Wrapped {
        // Copying the typing names into builtins lets annotations such as List[int] in the user's
        // code resolve without an import.
        val main =
            """
            import builtins, json, sys, typing
            for _name in ("List", "Optional", "Dict", "Set", "Tuple"):
                setattr(builtins, _name, getattr(typing, _name))
            sys.setrecursionlimit(1_000_000)
            _space = {"__name__": "solution"}
            with open(__file__.replace("main.py", "solution.py")) as _f:
                exec(compile(_f.read(), "solution.py", "exec"), _space)
            _args = [json.loads(_line) for _line in sys.stdin.read().split("\n") if _line.strip()]
            _answer = _space["Solution"]().${signature.method}(*_args)
            if isinstance(_answer, tuple):
                _answer = list(_answer)
            print(json.dumps(_answer, separators=(",", ":")))
            """.trimIndent()
        return Wrapped(main + "\n", mapOf("solution.py" to code))
    }

    fun type(t: String): String =
        when {
            Signature.depth(t) > 0 -> "List[${type(Signature.element(t))}]"
            else ->
                when (Signature.base(t)) {
                    "int", "long" -> "int"
                    "double" -> "float"
                    "bool" -> "bool"
                    else -> "str"
                }
        }
}
