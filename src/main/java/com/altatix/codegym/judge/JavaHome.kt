package com.altatix.codegym.judge

import java.nio.file.Files
import java.nio.file.Path

/**
 * The JDK of the JVM running the judge.
 *
 * Its own `java`, `javac` and the rest live beside the process. Where that home
 * lacks a tool, the first of the name on PATH is used, or else the bare name.
 */
object JavaHome {
    /** Directory of the running JVM's executable, or null when it is unknown. */
    private val bin: Path? = ProcessHandle.current().info().command().orElse(null)?.let { Path.of(it).parent }

    /** A tool from the running JVM's home; the PATH one as a last resort. */
    fun tool(name: String): String {
        // A tool missing from the JVM's own bin falls through to PATH, and then to the bare name,
        // which the OS resolves when it starts the process.
        bin?.resolve(name)?.takeIf { Files.exists(it) }?.let { return it.toString() }
        return Programs.find(name)?.toString() ?: name
    }
}
