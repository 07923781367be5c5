package com.altatix.codegym.judge

import com.altatix.sourceparser.SyntaxParser
import java.nio.file.Files
import java.nio.file.Path

/** javac then java. The launch class is the class declared public. */
object JavaToolchain : Toolchain {

    override val language = SolutionLanguage.JAVA
    override val startupMs = 500L

    override fun build(dir: Path, source: String): Build {
        // Java requires a public class to live in a file of the same name.
        val mainClass = publicClass(source) ?: "Main"
        // The file name must match the launch class, or javac rejects a public class declared in
        // it; "Main" is used when no public class is found.
        val src = dir.resolve("$mainClass.java")
        Files.writeString(src, source)
        val classes = dir.resolve("classes")
        Files.createDirectories(classes)

        val compile = listOf(
            JavaHome.tool("javac"), "-encoding", "UTF-8", "-d", classes.toString(), src.toString(),
        )
        val run = listOf(
            JavaHome.tool("java"),
            "-Xss256m",
            "-cp",
            classes.toString(),
            mainClass,
        )
        return Build(compile = compile, run = run)
    }

    /** Reads the name of the first top-level class whose modifiers contain "public" from the syntax
     *  tree, or null if there is none or the source does not parse. */
    internal fun publicClass(source: String): String? {
        val tree = runCatching { SyntaxParser.parse("java", source) }.getOrNull() ?: return null
        // Node offsets are byte offsets, so text is sliced from the encoded bytes rather than from
        // the String's characters.
        val src = source.toByteArray()
        for (decl in tree.root.children.filter { it.kind == "class_declaration" }) {
            val modifiers = decl.children.firstOrNull { it.kind == "modifiers" }?.let { m ->
                String(src, m.startByte, m.endByte - m.startByte)
            }.orEmpty()
            // Only the modifier text is searched, so "public" inside an annotation argument still
            // counts.
            if (!modifiers.contains("public")) continue
            decl.field("name")?.let { String(src, it.startByte, it.endByte - it.startByte) }?.let { return it }
        }
        return null
    }
}
