/*
 * Picks a candidate in a fixed order and hands it to the rep type's maker. An explicit line is
 * tried alone. With no path, due cards are tried next. Otherwise candidates are ranked, with
 * previously made ones first and then by distance from the target difficulty. The shared Tried
 * instance outlives each call: it filters out recorded failures and promotes earlier successes.
 * Every dead end surfaces as a WorkspaceException with 409.
 */
package com.altatix.codegym.make

import com.altatix.codegym.progress.Ratings
import com.altatix.codegym.store.Card
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.type.FunctionRepType
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.WorkspaceException
import kotlin.math.abs
import kotlin.random.Random

// Picks a function and has the rep type's maker turn it into a rep: a given line, a due card,
// or the candidates of a path ranked by how close they are to the learner's rating.
class RepFactory(
    private val index: CodeIndex,
    private val store: GymStore,
    private val tried: Tried = Tried(),
) {

    fun make(
        workspace: String,
        kind: FunctionRepType,
        path: String,
        folder: Boolean,
        line: Int?,
        random: Random,
        today: String,
        since: Long,
    ): MadeRep {
        // One MemoIndex is built per call and given to both the maker and the picker.
        val memo = MemoIndex(index)
        val maker = kind.maker(memo)
        val source = FunctionPicker(memo)

        // A given line has no fallback. If that spot yields no function or no rep, the call fails
        // at once.
        if (line != null && path.isNotBlank()) {
            val c = source.at(path.trim('/'), line)
                ?: throw WorkspaceException(409,
                    "There is no function of ${FunctionPicker.MIN_LINES} to ${FunctionPicker.MAX_LINES} lines at line $line of $path to practise on.")
            return maker.make(c, random)
                ?: throw WorkspaceException(409,
                    "${c.name} cannot be made into a ${kind.title} rep: ${kind.needs}")
        }

        // Due cards are only consulted when no path was given, so choosing a path or folder skips
        // review cards.
        if (path.isBlank()) {
            val card = fromCards(workspace, kind, source, maker, random, today)
            if (card != null) return card
        }

        // The target sits 50 above the learner's rating for this skill, or above Ratings.START
        // when none is stored. A rating of 1200 gives 1250.
        val target = (store.rating(workspace, kind.skill.id)?.first ?: Ratings.START) + 50
        val lately = store.practised(workspace, kind.id, since)
        // Candidates practised since the given time are not dropped. They are moved behind every
        // fresh candidate.
        val all = source.candidates(path, folder, random) { !tried.failed(kind, it) }
        val fresh = all.filter { "${it.file}#${it.name}" !in lately }
        val recent = all.filter { "${it.file}#${it.name}" in lately }

        // False sorts before true, so candidates already made successfully lead. Ties go by
        // distance to the target: with a target of 1250, difficulty 1300 (distance 50) ranks ahead
        // of 1150 (distance 100).
        val ranked = fresh.sortedWith(compareBy(
            { !tried.made(kind, it) },
            { abs(Difficulty.rating(Difficulty.of(it)) - target) },
        ))
        // Only the best PICK fresh candidates are shuffled. The rest keep their rank order, and
        // recent ones come last in random order.
        val order = buildList {
            addAll(ranked.take(PICK).shuffled(random))
            addAll(ranked.drop(PICK))
            addAll(recent.shuffled(random))
        }

        // The deadline is only checked before each attempt, so one slow make can run past it.
        val deadline = System.nanoTime() + BUDGET_MS * 1_000_000L
        val made = order.asSequence()
            .takeWhile { System.nanoTime() < deadline }
            .firstNotNullOfOrNull { c ->
                maker.make(c, random).also { tried.record(kind, c, it != null) }
            }
        return made ?: throw WorkspaceException(409,
            "No function ${if (path.isBlank()) "in this folder" else "in $path"} could be made into a ${kind.title} rep yet: ${kind.needs}")
    }

    private fun fromCards(
        workspace: String, kind: FunctionRepType, source: FunctionPicker,
        maker: RepMaker, random: Random, today: String,
    ): MadeRep? {
        // A stale card is deleted and skipped. A card whose maker returns null is simply passed
        // over, and the next due card is tried.
        store.due(workspace, today, kind.id).forEach { card ->
            val c = source.of(card.file).find { it.name == card.symbol }
            if (c == null || c.hash != card.hash) {
                // Moved, deleted or changed since it was filed: drop the card.
                store.deleteCard(workspace, Card.keyOf(card.kind, card.file, card.symbol))
                return@forEach
            }
            val rep = maker.make(c, random)
            if (rep != null) return rep
        }
        return null
    }

    companion object {
        const val PICK = 4           // the best-ranked few are shuffled so the pick varies
        const val BUDGET_MS = 8_000L // time allowed for trying candidates
    }
}
