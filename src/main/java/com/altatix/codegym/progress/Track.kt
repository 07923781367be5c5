package com.altatix.codegym.progress

import com.altatix.codegym.store.StoredRep
import java.time.LocalDate

/**
 * One strategy that runs after a rep. Each track owns one cross-cutting
 * concern (cards, ratings, ...).
 */
interface Track {
  /** Update whatever this track owns for the rep, then pass the rep on. */
  fun after(rep: StoredRep, now: Long, today: LocalDate): StoredRep
}
