package com.altatix.codegym.make

import com.altatix.client.response.CallChainResponse
import com.altatix.client.response.ClassResponse
import com.altatix.client.response.CodeSpanResponse
import com.altatix.client.response.FileUsagesResponse
import com.altatix.client.response.FlowEdge
import com.altatix.client.response.FlowNode
import com.altatix.client.response.GraphResponse
import com.altatix.client.response.IndexedFileResponse
import com.altatix.client.response.OriginMatch
import com.altatix.client.response.ReferencesResponse
import com.altatix.client.response.SearchResponse
import com.altatix.client.response.SymbolResponse
import com.altatix.client.response.TreeResponse
import com.altatix.client.response.TypeLink
import com.altatix.client.response.WalkStructureResponse
import com.altatix.logindexer.OriginQuery
import com.altatix.sourceparser.UsageKind
import com.altatix.testindexer.IndexedTests
import com.altatix.workspace.CodeIndex
import java.nio.file.Path
import java.util.concurrent.ConcurrentHashMap

/**
 * Memoizes [structure] and [file] on top of [base]; every other call is passed straight through.
 * Structure lookups are cached as a [Result], so a failure is remembered and rethrown on each
 * later call for the same id.
 */
class MemoIndex(private val base: CodeIndex) : CodeIndex {

    /**
     * Each entry is a Result, so an exception from base is cached too; a failed id never reaches
     * base again and rethrows on every later call. A null result is cached as well.
     */
    private val structures = ConcurrentHashMap<String, Result<WalkStructureResponse?>>()
    /**
     * The key joins binary and path with "|", so the text and binary reads of one path are stored
     * apart.
     */
    private val files = ConcurrentHashMap<String, ByteArray>()

    /**
     * computeIfAbsent runs the lookup at most once per id, while other callers wanting the same id
     * wait for it to finish.
     */
    override fun structure(symbolId: String): WalkStructureResponse? =
        structures.computeIfAbsent(symbolId) { runCatching { base.structure(it) } }.getOrThrow()

    // Fetched once per (binary, path), stored whole, and handed out as a copy, so a caller that
    // writes into the array cannot corrupt later reads of the same file.
    override fun file(path: String, binary: Boolean): ByteArray =
        files.computeIfAbsent("$binary|$path") { base.file(path, binary) }.copyOf()

    /**
     * The graph is fetched from base on every call and never cached, so repeated calls repeat the
     * full fetch.
     */
    override fun graph(): GraphResponse = base.graph()
    override fun node(id: String) = base.node(id)
    override fun edges(id: String, outgoing: Boolean) = base.edges(id, outgoing)
    override fun sources(ids: Collection<String>) = base.sources(ids)
    override fun search(query: String, limit: Int) = base.search(query, limit)
    override fun code(id: String, maxLines: Int) = base.code(id, maxLines)
    override fun lines(file: String, startLine: Int, endLine: Int) = base.lines(file, startLine, endLine)
    override fun isIndexed(file: String) = base.isIndexed(file)
    override fun declaredTests(file: String) = base.declaredTests(file)
    override fun files() = base.files()
    /**
     * changed is passed straight through and does not evict entries, so structures or bytes cached
     * before a change keep being served.
     */
    override fun changed(paths: Collection<String>) = base.changed(paths)
    override fun symbols(query: String, limit: Int, kinds: Set<String>?) = base.symbols(query, limit, kinds)
    override fun definitions(name: String, fromFile: String?) = base.definitions(name, fromFile)
    override fun symbolsTyped(letters: String, fromFile: String, limit: Int) =
        base.symbolsTyped(letters, fromFile, limit)
    override fun membersOf(owner: String, fromFile: String, limit: Int) =
        base.membersOf(owner, fromFile, limit)
    override fun packageOf(file: String) = base.packageOf(file)
    override fun resolveNames(names: Collection<String>, near: Collection<String>) =
        base.resolveNames(names, near)
    override fun outline(file: String) = base.outline(file)
    override fun origins(query: OriginQuery) = base.origins(query)
    override fun classInfo(id: String) = base.classInfo(id)
    override fun references(symbolId: String) = base.references(symbolId)
    override fun callChain(
        id: String, file: String, line: Int, name: String,
        kind: UsageKind, depth: Int?, direction: String,
    ) = base.callChain(id, file, line, name, kind, depth, direction)
    override fun fileUsages(path: String, folder: Boolean) = base.fileUsages(path, folder)
    override fun typeLinks() = base.typeLinks()
    override fun fileKinds() = base.fileKinds()
    override fun tree() = base.tree()
    override fun parseSnippet(language: String, source: String) = base.parseSnippet(language, source)
    /**
     * This is read through to base on each access, so it follows any change in base's root.
     */
    override val root: Path?
        get() = base.root
}
