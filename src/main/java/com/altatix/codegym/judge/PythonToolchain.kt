package com.altatix.codegym.judge

import java.nio.file.Files
import java.nio.file.Path

/** Writes the source into the build directory and runs it with python3; there is no compile step. */
object PythonToolchain : Toolchain {
    override val language = SolutionLanguage.PYTHON

    override fun build(dir: Path, source: String): Build {
        val file = dir.resolve(language.file)
        Files.writeString(file, source)
        // The null first field means no compile command; the run command points at the file just
        // written.
        return Build(null, listOf("python3", file.toString()))
    }
}
