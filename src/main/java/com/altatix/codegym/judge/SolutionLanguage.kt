/*
 * Lists the languages a solution may be written in, each with a lookup id, a display title, the
 * file name its source is saved under and the starter code the editor begins with. A toolchain
 * such as PythonToolchain writes the source to the language's file. The starters all read from
 * standard input. The companion's of maps an id back to its entry.
 */
package com.altatix.codegym.judge

/** A language the judge knows how to compile and run. */
enum class SolutionLanguage(
    val id: String,
    val title: String,
    val file: String,
    val starter: String,
) {
    /**
     * The source is saved as main.py and run with python3, with no compile step.
     */
    PYTHON(
        id = "python",
        title = "Python 3",
        file = "main.py",
        starter = "import sys\n\ndef main():\n    data = sys.stdin.read().split()\n    \n\nmain()\n",
    ),
    /**
     * The filter drops the empty token that splitting on whitespace yields when the input starts
     * or ends with whitespace.
     */
    JAVASCRIPT(
        id = "javascript",
        title = "JavaScript (Node)",
        file = "main.js",
        starter = "const data = require('fs').readFileSync(0, 'utf8').split(/\\s+/).filter(Boolean)\n\n",
    ),
    /**
     * The file must be Main.java, since Java requires a public class to sit in a file of the same
     * name.
     */
    JAVA(
        id = "java",
        title = "Java",
        file = "Main.java",
        starter =
            "import java.util.*;\nimport java.io.*;\n\npublic class Main {\n" +
                "    public static void main(String[] args) throws IOException {\n" +
                "        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));\n" +
                "        \n" +
                "    }\n}\n",
    ),
    KOTLIN(
        id = "kotlin",
        title = "Kotlin",
        file = "main.kt",
        starter =
            "import java.io.*\nimport java.util.*\n\nfun main() {\n" +
                "    val input = BufferedReader(InputStreamReader(System.`in`))\n" +
                "    \n" +
                "}\n",
    ),
    CPP(
        id = "cpp",
        title = "C++17",
        file = "main.cpp",
        starter =
            "#include <bits/stdc++.h>\nusing namespace std;\n\nint main() {\n" +
                "    ios::sync_with_stdio(false);\n    cin.tie(nullptr);\n    \n    return 0;\n}\n",
    ),
    ;

    companion object {
        /**
         * Exact, case-sensitive match; a null or unknown id yields null.
         */
        fun of(id: String?) = entries.find { it.id == id }
    }
}
