package com.altatix.codegym.judge

import java.nio.file.Files
import java.nio.file.Path

/** JavaScript: no compilation, the source is the program and Node reads it as such. */
internal object NodeToolchain : Toolchain {
    override val language = SolutionLanguage.JAVASCRIPT

    /** Time allowed for Node to start. */
    override val startupMs = 150L

    override fun build(dir: Path, source: String): Build {
        val entry = dir.resolve(language.file)
        Files.writeString(entry, source)

        // A null compile step means nothing runs before the program itself; Node executes the
        // written file directly.
        return Build(compile = null, run = listOf("node", entry.toString()))
    }
}
