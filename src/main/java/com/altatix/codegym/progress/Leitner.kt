package com.altatix.codegym.progress

import java.time.LocalDate

/**
 * Leitner box progression. A pass means score >= 60.
 * Pass: box+1 with interval [1, 3, 7, 21] days; fail: box 1, +1 day.
 * After box 4, memorized — no card.
 */
object Leitner {
  const val PASS = 60

  // box index (1-based) -> days until next due
  val DAYS = listOf(1L, 3L, 7L, 21L)

  /**
   * Returns (nextBox, nextDue), or null when the symbol is memorized or a pass has no card to advance.
   */
  fun next(box: Int?, score: Int, today: LocalDate): Pair<Int, LocalDate>? {
    // Any fail resets to box 1, due tomorrow, whatever the box was.
    return if (score < PASS) {
      1 to today.plusDays(DAYS[0])
    } else if (box != null && box < DAYS.size) {
      val newBox = box + 1
      newBox to today.plusDays(DAYS[newBox - 1])
    } else {
      null
    }
  }
}
