package com.altatix.codegym.make

import com.altatix.client.response.WalkStructureResponse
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

    override fun lines(file: String, startLine: Int, endLine: Int) = base.lines(file, startLine, endLine)
    override fun files() = base.files()
    override fun outline(file: String) = base.outline(file)
    override fun references(symbolId: String) = base.references(symbolId)

    /**
     * This is read through to base on each access, so it follows any change in base's root.
     */
    override val root: Path?
        get() = base.root
}
