/*
 * Pins the progress rules against a fixed today so that dates are exact. They cover Leitner boxes
 * for spaced review, rating updates and rank names, streaks and medians, and the weakest spots and
 * per-kind means drawn from stats rows. Each is a pure function of its arguments; Stats.of is also
 * given a window of days and a zone in which to place each row's time.
 */
package com.altatix.codegym.progress

import com.altatix.codegym.store.StatsRow
import java.time.LocalDate
import java.time.ZoneOffset
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test

class ProgressRulesTest {
    private val today = LocalDate.of(2026, 12, 10)

    @Test
    fun `a card falls back to box one on a miss, climbs on a pass and retires after the last box`() {
        // A score of 59 sends a card back to box 1 for tomorrow; 60 moves box 1 to box 2 in 3
        // days, 100 moves box 3 to box 4 in 21 days, and a pass from box 4 or with no box gives
        // null.
        assertEquals(1 to today.plusDays(1), Leitner.next(3, 59, today))
        assertEquals(1 to today.plusDays(1), Leitner.next(null, 0, today))
        assertEquals(2 to today.plusDays(3), Leitner.next(1, 60, today))
        assertEquals(4 to today.plusDays(21), Leitner.next(3, 100, today))
        assertNull(Leitner.next(4, 100, today))
        assertNull(Leitner.next(null, 100, today))
    }

    @Test
    fun `ratings move faster while new, stay in bounds and name a rank`() {
        // A score of 80 against an equal rating gains 14 while the player is new and 7 after
        // NEW_REPS reps; extreme cases stop at FLOOR and CEILING.
        assertEquals(1014, Ratings.next(1000, 0, 1000, 80))
        assertEquals(1007, Ratings.next(1000, Ratings.NEW_REPS, 1000, 80))
        assertEquals(Ratings.FLOOR, Ratings.next(400, 50, 2400, 0))
        assertEquals(Ratings.CEILING, Ratings.next(2400, 50, 400, 100))
        // 1099 is still Genin, and the next ranks start at 1100, 1300 and 1500.
        assertEquals(listOf("Genin", "Chūnin", "Jōnin", "Kage"), listOf(1099, 1100, 1300, 1500).map(Ratings::rank))
    }

    @Test
    fun `streaks count back from today or yesterday, the longest run stays in the window`() {
        val active = setOf(today.minusDays(1), today.minusDays(2), today.minusDays(5), today.minusDays(6), today.minusDays(7))
        // The days 1 and 2 back run unbroken from yesterday, giving 2; a last active day two days
        // back gives 0.
        assertEquals(2, Stats.streak(active, today))
        assertEquals(0, Stats.streak(setOf(today.minusDays(2)), today))
        // The days 5, 6 and 7 back form the longest run, 3, but a window that starts 6 days back
        // cuts it to 2.
        assertEquals(3, Stats.longest(active, today.minusDays(9), today))
        assertEquals(2, Stats.longest(active, today.minusDays(6), today))
        // With an even count the lower middle value is taken, so 10, 20, 30 and 40 give 20.
        assertEquals(20L, Stats.median(listOf(40, 10, 20, 30)))
        assertNull(Stats.median(emptyList()))
    }

    @Test
    fun `the weakest spots are the most missed, then the most recent`() {
        fun row(symbol: String, score: Int, at: Long) =
            StatsRow("fix", "debug", "a.py", symbol, score, "missed", false, 0, 0, at - 10, null, null, at, null)
        val at = today.atStartOfDay().toInstant(ZoneOffset.UTC).toEpochMilli()
        // f is missed twice, at 10 and 30, and g and k once each; h at 90 is not counted. k comes
        // before g because its miss is more recent.
        val rows = listOf(row("f", 10, at), row("g", 20, at + 1), row("f", 30, at + 2), row("h", 90, at + 3), row("k", 0, at + 4))
        val stats = Stats.of(rows, 7, today, ZoneOffset.UTC)
        assertEquals(listOf("f" to 2, "k" to 1, "g" to 1), stats.weakest.map { it.symbol to it.misses })
        assertEquals(30, stats.weakest.first().lastScore)
        // One kind with five reps, whose mean is (10 + 20 + 30 + 90 + 0) / 5 = 30.
        assertEquals(5 to 30, stats.kinds.single().let { it.reps to it.meanScore })
    }
}
