// Stand-in for the host program's code index, over the open folder: files by extension, and the
// outlines and structures of Python files read from their syntax trees.
package com.altatix.workspace

import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.ReferenceSite
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.WalkBlock
import com.altatix.client.response.WalkParameter
import com.altatix.client.response.WalkStructureResponse
import com.altatix.sourceparser.SyntaxNode
import com.altatix.sourceparser.SyntaxParser
import java.nio.file.Files
import java.nio.file.Path

class FolderIndex(override val root: Path?) : CodeIndex {

    override fun files(): List<IndexedFileResponse> {
        val base = root?.toFile() ?: return emptyList()
        return base.walkTopDown()
            .onEnter { it == base || (it.name !in SKIPPED_FOLDERS && !it.name.startsWith(".")) }
            .filter { it.isFile }
            .map { file ->
                val path = file.relativeTo(base).invariantSeparatorsPath
                IndexedFileResponse(path, languageOf(path), if (file.length() > MAX_BYTES) "too large" else null)
            }
            .sortedBy { it.path }
            .toList()
    }

    override fun file(path: String, binary: Boolean): ByteArray {
        val base = root ?: throw WorkspaceException(404, "No folder open.")
        val target = base.resolve(path).normalize()
        if (!target.startsWith(base.normalize()) || !Files.isRegularFile(target)) {
            throw WorkspaceException(404, "No file $path in this folder.")
        }
        return Files.readAllBytes(target)
    }

    override fun lines(file: String, startLine: Int, endLine: Int): CodeSpanResponse? {
        val all = runCatching { String(file(file)).lines() }.getOrNull() ?: return null
        if (startLine < 1 || endLine > all.size || startLine > endLine) return null
        return CodeSpanResponse(all.subList(startLine - 1, endLine).joinToString("\n"), languageOf(file))
    }

    override fun outline(file: String): List<SymbolResponse> =
        functions(file).map { def ->
            SymbolResponse(idOf(file, def.name, def.node.startLine), def.name, file, def.node.startLine, def.node.endLine, def.callable)
        }

    override fun structure(symbolId: String): WalkStructureResponse? {
        val (file, name, line) = parts(symbolId) ?: return null
        val found = functions(file).filter { it.name == name }
        val (def, source) = (found.firstOrNull { it.node.startLine == line } ?: found.firstOrNull())
            ?.let { it.node to it.source } ?: return null
        val blocks = mutableListOf(WalkBlock("entry", def.startLine, "Entry", firstLine(source, def)))
        def.field("body")?.let { blocks(source, it, blocks) }
        val parameters = def.field("parameters")?.children.orEmpty().mapNotNull { p ->
            when (p.kind) {
                "identifier" -> WalkParameter(slice(source, p), "")
                "typed_parameter" -> WalkParameter(
                    slice(source, p.children.first { it.kind == "identifier" }),
                    p.field("type")?.let { slice(source, it) }.orEmpty(),
                )
                "default_parameter", "typed_default_parameter" -> WalkParameter(
                    p.field("name")?.let { slice(source, it) }.orEmpty(),
                    p.field("type")?.let { slice(source, it) }.orEmpty(),
                )
                else -> null
            }
        }
        return WalkStructureResponse(blocks, parameters)
    }

    override fun references(symbolId: String): ReferencesResponse? {
        val (_, name, _) = parts(symbolId) ?: return null
        val call = Regex("(?<![\\w])${Regex.escape(name)}\\s*\\(")
        val sites = files().filter { it.language == "python" && it.skipped == null }.flatMap { f ->
            val outline by lazy { outline(f.path) }
            String(file(f.path)).lines().withIndex()
                .filter { (_, text) -> call.containsMatchIn(text) && !text.trimStart().startsWith("def ") }
                .map { (i, text) ->
                    val caller = outline.filter { i + 1 in it.startLine..it.endLine }.minByOrNull { it.endLine - it.startLine }
                    ReferenceSite(f.path, i + 1, caller?.name ?: "<module>", text.trim())
                }
        }
        return ReferencesResponse(sites)
    }

    /** A function definition of [source]; [callable] when it can be called on its own (module level). */
    private class Definition(val node: SyntaxNode, val name: String, val callable: Boolean, val source: ByteArray)

    /** The file's function definitions, read from one parse of the file. */
    private fun functions(file: String): List<Definition> {
        if (languageOf(file) != "python") return emptyList()
        val source = runCatching { file(file) }.getOrNull() ?: return emptyList()
        val tree = runCatching { SyntaxParser.parse("python", String(source)) }.getOrNull() ?: return emptyList()
        val out = mutableListOf<Definition>()
        fun visit(node: SyntaxNode, topLevel: Boolean) {
            for (child in node.children) {
                when (child.kind) {
                    "function_definition" -> {
                        out += Definition(child, child.field("name")?.let { slice(source, it) }.orEmpty(), topLevel, source)
                        visit(child, false)
                    }
                    "decorated_definition" -> visit(child, topLevel)
                    else -> visit(child, false)
                }
            }
        }
        visit(tree.root, true)
        return out
    }

    /** The statements under [body], in source order, with the calls each one makes. */
    private fun blocks(source: ByteArray, body: SyntaxNode, out: MutableList<WalkBlock>) {
        for (statement in body.children.filter { it.isNamed && !it.isComment }) statement(source, statement, out)
    }

    private fun statement(source: ByteArray, statement: SyntaxNode, out: MutableList<WalkBlock>) {
        val line = firstLine(source, statement)
        val (kind, title) = when (statement.kind) {
            "if_statement" -> "branch" to "If"
            "elif_clause" -> "branch" to "Elif"
            "except_clause" -> "branch" to "Except"
            "for_statement" -> "loop" to "For"
            "while_statement" -> "loop" to "While"
            "return_statement" -> "return" to "Return"
            "expression_statement" ->
                if (statement.children.any { it.kind == "assignment" || it.kind == "augmented_assignment" }) "assign" to "Assign"
                else "statement" to "Statement"
            "else_clause", "finally_clause" -> null to ""
            else -> "statement" to statement.kind.substringBefore('_').replaceFirstChar(Char::uppercase)
        }
        if (kind != null) out += WalkBlock(kind, statement.startLine, title, line)
        // The calls of a compound statement are those of its header; its bodies are walked below.
        val own = statement.field("condition") ?: statement.field("right")
            ?: statement.takeIf { it.kind in SIMPLE }
        own?.walk()?.filter { it.kind == "call" }?.forEach { call ->
            val callee = call.field("function")?.let { slice(source, it) } ?: return@forEach
            out += WalkBlock("call", call.startLine, "Call $callee", line)
        }
        if (statement.kind in DEFINITIONS) return
        for (child in statement.children) {
            if (child.kind == "block") blocks(source, child, out)
            else if (child.kind in CLAUSES) statement(source, child, out)
        }
    }

    private fun slice(source: ByteArray, node: SyntaxNode): String =
        String(source, node.startByte, node.endByte - node.startByte, Charsets.UTF_8)

    private fun firstLine(source: ByteArray, node: SyntaxNode): String = slice(source, node).lineSequence().first().trim()

    companion object {
        private val SKIPPED_FOLDERS = setOf("node_modules", "__pycache__", "venv", "build", "target", "dist", "out")
        private val CLAUSES = setOf("elif_clause", "else_clause", "except_clause", "finally_clause")
        private val DEFINITIONS = setOf("function_definition", "class_definition", "decorated_definition")
        private val SIMPLE = setOf(
            "expression_statement", "return_statement", "raise_statement", "assert_statement", "delete_statement",
        )
        private const val MAX_BYTES = 1_000_000L
        private val LANGUAGES = mapOf(
            "py" to "python", "kt" to "kotlin", "kts" to "kotlin", "java" to "java", "js" to "javascript",
            "mjs" to "javascript", "jsx" to "jsx", "ts" to "typescript", "tsx" to "tsx", "go" to "go", "rs" to "rust",
            "c" to "c", "h" to "c", "cpp" to "cpp", "cc" to "cpp", "hpp" to "cpp",
        )

        fun languageOf(path: String): String = LANGUAGES[path.substringAfterLast('.', "")].orEmpty()

        fun idOf(file: String, name: String, line: Int) = "$file#$name@$line"

        /** The file, name and line an id names, or null when it is not one of [idOf]'s. */
        fun parts(symbolId: String): Triple<String, String, Int>? {
            val file = symbolId.substringBeforeLast('#', "").ifEmpty { return null }
            val rest = symbolId.substringAfterLast('#')
            return Triple(file, rest.substringBefore('@'), rest.substringAfter('@', "0").toIntOrNull() ?: 0)
        }
    }
}
