/*
 * Writes a C++ solution into a working directory and returns two commands: one that compiles it
 * with `-O2` under C++17, and one that runs the resulting binary. A generated `bits/stdc++.h` goes
 * under `include/bits`, and `-I` points the compiler at `include`, so `#include <bits/stdc++.h>`
 * finds the bundled list of headers.
 */
package com.altatix.codegym.judge

import java.nio.file.Files
import java.nio.file.Path

/**
 * C++ compiles with `-O2` to a native binary.
 */
object CppToolchain : Toolchain {
    override val language = SolutionLanguage.CPP

    /** Bundled so `bits/stdc++.h` builds where the real one does not ship. */
    private val STDCXX =
        listOf(
                "algorithm",
                "array",
                "bitset",
                "cassert",
                "cctype",
                "climits",
                "cmath",
                "cstdint",
                "cstdio",
                "cstdlib",
                "cstring",
                "deque",
                "functional",
                "iomanip",
                "iostream",
                "iterator",
                "limits",
                "list",
                "map",
                "memory",
                "numeric",
                "queue",
                "random",
                "set",
                "sstream",
                "stack",
                "string",
                "tuple",
                "unordered_map",
                "unordered_set",
                "utility",
                "vector",
                "chrono",
                "complex",
            )
            .joinToString("\n", postfix = "\n") { "#include <$it>" }

    /**
     * Only writes files; the caller runs the first command list to compile and the second to
     * execute `dir/main`.
     */
    override fun build(
        dir: Path,
        source: String,
    ): Build {
        val file = dir.resolve(language.file).also { Files.writeString(it, source) }
        // Creating the directory succeeds even if it already exists, so a reused directory still
        // builds; `Files.writeString` then overwrites any earlier header.
        val include = dir.resolve("include/bits").also { Files.createDirectories(it) }
        include.resolve("stdc++.h").let { Files.writeString(it, STDCXX) }
        // The compiler writes the binary to this path, and the run command is that same path.
        val binary = dir.resolve("main")
        return Build(
            listOf(
                "c++",
                "-O2",
                "-std=c++17",
                "-I",
                dir.resolve("include").toString(),
                "-o",
                binary.toString(),
                file.toString(),
            ),
            listOf(binary.toString()),
        )
    }
}
