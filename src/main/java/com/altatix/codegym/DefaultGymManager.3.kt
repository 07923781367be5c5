package com.altatix.codegym

import com.altatix.codegym.make.Candidate
import com.altatix.codegym.make.FunctionPicker
import com.altatix.codegym.make.MadeRep
import com.altatix.codegym.make.RepFactory
import com.altatix.codegym.make.Tried
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.FunctionRepType
import com.altatix.codegym.type.RepType
import com.altatix.codegym.wire.RepView
import com.altatix.codegym.wire.ThinkRequest
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.runInterruptible

class DefaultGymManager(
    private val workspace: WorkspaceManager,
    private val store: GymStore,
    internal val clock: () -> Long = { System.currentTimeMillis() },
    /**
     * When non-null, sets are built in the background before they are asked for.
     * Null (the default) turns building ahead off.
     */
    private val ahead: kotlinx.coroutines.CoroutineScope? = null,
) : GymManager {

    private val tried = Tried()

    internal fun factory() = RepFactory(workspace.index, store, tried)

    /** A set that has already been built and is waiting to be started. */
    private class Ready(val seed: Long, val day: String, val made: MadeRep)

    /**
     * The set being built in the background, per root and kind. Taking one out is
     * best effort: if its build failed, the rep is made directly instead.
     */
    private val ready: ConcurrentHashMap<String, kotlinx.coroutines.Deferred<Ready>> =
        ConcurrentHashMap()

    /**
     * Makes a stored rep. A rep asked for without a path or line may take the set
     * that was built ahead for this root and kind.
     */
    private suspend fun make(
        root: String,
        kind: FunctionRepType,
        path: String,
        folder: Boolean,
        line: Int?,
        workout: String,
    ): StoredRep {
        val now = clock()
        val today = today().toString()
        // Only a rep with no path and no line matches what a background build makes, so only those
        // may take it.
        val early = if (path.isBlank() && line == null) {
            // The waiting build is removed before awaiting, so two callers never share one set; a
            // failed or cancelled build yields null and the rep is made directly.
            ready.remove(readyKey(root, kind))?.let { runCatching { it.await() }.getOrNull() }
        } else {
            null
        }
        // The factory and store calls block, so they run on the IO dispatcher and stop if the
        // coroutine is cancelled.
        return runInterruptible(Dispatchers.IO) {
            // A set built ahead on an earlier day is dropped, so every rep made today uses today's
            // seed.
            val set = early?.takeIf { it.day == today }
                ?: GymRules.daySeed(today).let { seed ->
                    Ready(seed, today, factory().make(root, kind, seed, folder, path, line))
                }
            store.create(root, kind, set.made, set.seed, today, now, workout)
        }
    }

    private fun readyKey(root: String, kind: com.altatix.codegym.type.RepType) =
        "$root|${kind.id}"

    /**
     * A candidate whose function still exists unchanged (same name and hash) and
     * that was not practised on this root and kind in the last week.
     */
    private fun fresh(root: String, kind: com.altatix.codegym.type.RepType, c: Candidate, now: Long): Boolean {
        val index = workspace.index
        val stillHere = com.altatix.codegym.make.FunctionPicker(index).of(c.file).any {
            it.name == c.name && it.hash == c.hash
        }
        if (!stillHere) return false

        // One week in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
        val week = 7L * 24 * 60 * 60 * 1000

        // Practised functions are keyed as "file#name", so a function renamed or moved counts as
        // new.
        return "${c.file}#${c.name}" !in store.practised(root, kind.id, now - week)
    }

    /**
     * Starts building a set for this root and kind, unless one is already waiting.
     *
     * `now` is read inside the lambda, not captured, so the build aims at the day it
     * actually runs on.
     */
    private fun makeAhead(root: String, kind: com.altatix.codegym.type.FunctionRepType) {
        val scope = ahead ?: return
        // computeIfAbsent keeps at most one build per root and kind; a second call while one waits
        // starts nothing.
        ready.computeIfAbsent(readyKey(root, kind)) {
            scope.async(Dispatchers.IO) {
                // Time and day are read when the build runs, not when it is queued, so a build
                // that starts after midnight aims at the new day.
                val now = clock()
                val day = today().toString()
                val seed = GymRules.daySeed(day)
                val made = factory().make(root, kind, seed, kind.folder, now.toString())
                Ready(seed, day, made)
            }
        }
    }

    override suspend fun rep(id: String): RepView = view(load(id))

    override suspend fun think(id: String, request: ThinkRequest): RepView {
        val rep = load(id)
        // A plan is taken once: only a rep still thinking may move to working.
        if (rep.status != "thinking") {
            throw WorkspaceException(409, "This rep's plan is already sent.")
        }
        val text = request.text.trim()
        typeOf(rep).commitment.check(rep, request.line, text)
        return save(
            rep.copy(
                status = "working",
                plan = text,
                planLine = request.line,
                startedAt = clock(),
            )
        )
    }

    override suspend fun hint(id: String): RepView {
        val rep = load(id)
        if (rep.status != "working") {
            throw WorkspaceException(
                409,
                if (rep.status == "done") "This rep is over."
                else "Send your plan first: hints come once you are working.",
            )
        }
        // With two key hints, counts 0 and 1 may rise; at 2 the rep refuses further hints.
        if (rep.hints >= rep.key.hints.size) {
            throw WorkspaceException(409, "No more hints for this rep.")
        }
        return save(rep.copy(hints = rep.hints + 1))
    }

}
