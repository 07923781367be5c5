package com.altatix.codegym.judge

import java.nio.file.Files
import java.nio.file.Path

/** Kotlin: compiled to a fat jar, run on the bundled JVM with a 256 MB thread stack. */
internal object KotlinToolchain : Toolchain {
    override val language = SolutionLanguage.KOTLIN

    /** Time allowed for the JVM to start before the program does its work. */
    override val startupMs = 600L

    /**
     * The source is written under the language's file name, since kotlinc names the entry class
     * after the file.
     */
    override fun build(dir: Path, source: String): Build {
        val entry = dir.resolve(language.file)
        Files.writeString(entry, source)
        val jar = dir.resolve("main.jar")

        // kotlinc with -include-runtime bundles the Kotlin runtime into main.jar, so plain java
        // -jar can run it without a separate classpath.
        return Build(
            compile = listOf(
                "kotlinc", entry.toString(),
                "-include-runtime",
                "-nowarn",
                "-d", jar.toString(),
            ),
            run = listOf(
                JavaHome.tool("java"),
                "-Xss256m",
                "-jar",
                jar.toString(),
            ),
        )
    }
}
