// Stand-in for the host program's source parser: syntax trees from tree-sitter (Python and Java).
package com.altatix.sourceparser

import org.treesitter.TSLanguage
import org.treesitter.TSNode
import org.treesitter.TSParser
import org.treesitter.TreeSitterJava
import org.treesitter.TreeSitterPython

/** The languages the parser has a grammar for. */
enum class Language(val id: String) {
    PYTHON("python"),
    JAVA("java");

    internal fun grammar(): TSLanguage = when (this) {
        PYTHON -> TreeSitterPython()
        JAVA -> TreeSitterJava()
    }

    companion object {
        fun forId(id: String?): Language? = entries.firstOrNull { it.id == id }
    }
}

/** One node of a parsed tree; offsets are UTF-8 bytes, lines start at 1. */
class SyntaxNode(
    val kind: String,
    val startByte: Int,
    val endByte: Int,
    val startLine: Int,
    val endLine: Int,
    val isNamed: Boolean,
    val children: List<SyntaxNode>,
    private val fields: Map<String, SyntaxNode>,
) {
    val isComment: Boolean get() = kind.contains("comment")

    fun field(name: String): SyntaxNode? = fields[name]

    /** This node and every node under it, parents first. */
    fun walk(): Sequence<SyntaxNode> = sequence {
        yield(this@SyntaxNode)
        for (child in children) yieldAll(child.walk())
    }
}

class SyntaxTree(val root: SyntaxNode)

object SyntaxParser {
    fun parse(languageId: String, text: String): SyntaxTree {
        val language = Language.forId(languageId) ?: throw IllegalArgumentException("No grammar for $languageId.")
        val parser = TSParser()
        parser.setLanguage(language.grammar())
        val tree = parser.parseString(null, text)
        return SyntaxTree(copy(tree.rootNode))
    }

    private fun copy(node: TSNode): SyntaxNode {
        val children = ArrayList<SyntaxNode>(node.childCount)
        val fields = HashMap<String, SyntaxNode>()
        for (i in 0 until node.childCount) {
            val child = copy(node.getChild(i))
            children += child
            node.getFieldNameForChild(i)?.let { fields.putIfAbsent(it, child) }
        }
        return SyntaxNode(
            node.type, node.startByte, node.endByte, node.startPoint.row + 1, node.endPoint.row + 1,
            node.isNamed, children, fields,
        )
    }
}
