/*
 * Keeps the spaced-repetition card of each function rep in step with its score. The stored box is
 * looked up by workspace and card key, Leitner picks the next box and due date, and the card is
 * then saved or deleted before the rep is returned unchanged.
 */
package com.altatix.codegym.progress

import com.altatix.codegym.store.Card
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.FunctionRepType
import com.altatix.codegym.type.RepTypes
import java.time.LocalDate

/**
 * Upserts, advances, or retires the spaced-repetition card tied to the rep.
 * Only function reps carry a card; non-function kinds are returned untouched.
 */
class CardTrack(private val store: GymStore) : Track {
  override fun after(rep: StoredRep, now: Long, today: LocalDate): StoredRep {
    if (RepTypes.of(rep.kind) !is FunctionRepType) return rep
    val cardKey = Card.keyOf(rep.kind, rep.file, rep.symbol)
    val current = store.card(rep.workspace, cardKey)
    // A missing score counts as 0, which is a fail. For example, current box 2 with score 75 gives
    // box 3, due in 7 days.
    val next = Leitner.next(current?.box, rep.score ?: 0, today)
    if (next == null) {
      // Null means the symbol is memorized, or a pass arrived with no card yet. In the second case
      // nothing is stored.
      if (current != null) store.deleteCard(rep.workspace, cardKey)
    } else {
      val (box, due) = next
      store.saveCard(
        Card(
          workspace = rep.workspace,
          kind = rep.kind,
          file = rep.file,
          symbol = rep.symbol,
          hash = rep.hash,
          box = box,
          due = due.toString(),
          lastScore = rep.score ?: 0,
        ),
        at = now,
      )
    }
    return rep
  }
}
