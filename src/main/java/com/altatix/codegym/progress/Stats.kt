/*
 * Turns a list of finished rep rows into one stats view: per-day counts, rating points, current
 * and longest streaks, per-kind totals, per-skill median timings, weekly hint use and the weakest
 * spots. Each row's day comes from its finishedAt epoch milliseconds in the caller's zone, so one
 * row can fall on different days in different zones. The sorted set of active days feeds both
 * streak helpers, and median serves both timing figures.
 */
package com.altatix.codegym.progress

import com.altatix.codegym.Skill
import com.altatix.codegym.Verdict
import com.altatix.codegym.store.StatsRow
import com.altatix.codegym.type.RepTypes
import com.altatix.codegym.wire.DayCount
import com.altatix.codegym.wire.KindStats
import com.altatix.codegym.wire.RatingPoint
import com.altatix.codegym.wire.SkillTiming
import com.altatix.codegym.wire.StatsView
import com.altatix.codegym.wire.WeakSpot
import com.altatix.codegym.wire.WeekHelp
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlin.math.roundToInt

/**
 * Pure aggregation of finished reps into stats. No SQL, no clock — callers hand
 * over rows plus the local "today".
 */
object Stats {
    /** A rep under this score counts as a miss for the weakest-spots list. */
    const val MISS = 60
    /** How many weakest spots are reported. */
    const val WEAKEST = 5

    fun of(rows: List<StatsRow>, days: Int, today: LocalDate, zone: ZoneId): StatsView {
        // The sorted map keeps the calendar in ascending date order, and only days with reps
        // appear, so idle days are absent rather than zero.
        val byDay = rows.groupBy { it.finishedAt.localDay(zone) }.toSortedMap()
        val calendar = byDay.map { (day, reps) -> DayCount(day.toString(), reps.size, reps.count { it.clean }) }

        val active = byDay.keys
        val rating = rows
            .mapNotNull { row -> row.ratingAfter?.let { RatingPoint(row.skill, row.finishedAt, it) } }
        val streak = streak(active, today)
        // The window covers exactly days dates ending today, e.g. days = 7 with today a Sunday
        // scans Monday through Sunday. Active days before the window are not scanned.
        val longest = longest(active, today.minusDays(days - 1L), today)

        val kinds = RepTypes.all.mapNotNull { type ->
            val reps = rows.filter { it.kind == type.id }
            // Types with no reps are dropped, which also keeps average() from returning NaN before
            // roundToInt. Output follows the order of RepTypes.all.
            if (reps.isEmpty()) null else KindStats(
                kind = type.id,
                title = type.title,
                reps = reps.size,
                solved = reps.count { it.verdict == Verdict.SOLVED },
                clean = reps.count { it.clean },
                givenUp = reps.count { it.verdict == Verdict.GIVEN_UP },
                meanScore = reps.map { it.score }.average().roundToInt(),
            )
        }

        val skills = Skill.entries.mapNotNull { skill ->
            val reps = rows.filter { it.skill == skill.id }
            if (reps.isEmpty()) null else SkillTiming(
                skill = skill.id,
                title = skill.title,
                thinkMs = median(reps.mapNotNull { r -> r.thoughtAt?.minus(r.createdAt)?.takeIf { it > 0 } }),
                firstKeyMs = median(reps.mapNotNull { it.firstKeyMs }),
                reps = reps.size,
            )
        }

        // with(MONDAY) moves a date to the Monday of its Monday-to-Sunday week, e.g. a Sunday
        // steps back six days, so each week is keyed by its Monday.
        val weekly = rows.groupBy { it.finishedAt.localDay(zone).with(DayOfWeek.MONDAY) }
            .toSortedMap()
            .map { (week, reps) ->
                WeekHelp(
                    week = week.toString(),
                    reps = reps.size,
                    hints = reps.sumOf { it.hints },
                    coached = reps.count { it.coached > 0 },
                )
            }

        // Most misses first, ties broken by the most recently finished rep.
        val weakest = rows.filter { it.file.isNotEmpty() }
            .groupBy { Triple(it.kind, it.file, it.symbol) }
            .mapNotNull { (spot, reps) ->
                val misses = reps.count { it.score < MISS }
                // Spots with no score under MISS are dropped. The group's last row in input order
                // supplies both the reported score and the tiebreak time.
                if (misses == 0) null else WeakSpot(spot.first, spot.second, spot.third, misses, reps.last().score) to reps.last().finishedAt
            }
            .sortedWith(compareByDescending<Pair<WeakSpot, Long>> { it.first.misses }.thenByDescending { it.second })
            .take(WEAKEST)
            .map { it.first }

        return StatsView(days, rows.size, rating, calendar, streak, longest, kinds, skills, weekly, weakest)
    }

    /**
     * Consecutive active days ending at [today]. An empty today does not yet break
     * a run — the day is still running — so the walk starts from yesterday.
     */
    internal fun streak(active: Set<LocalDate>, today: LocalDate): Int {
        // With active {Mon, Tue} and today Wednesday, the walk starts at Tuesday and returns 2.
        var day = if (today in active) today else today.minusDays(1)
        var run = 0
        while (day in active) { run++; day = day.minusDays(1) }
        return run
    }

    internal fun longest(active: Set<LocalDate>, from: LocalDate, to: LocalDate): Int {
        var best = 0
        var run = 0
        var day = from
        while (!day.isAfter(to)) {
            // A missing day resets the run, while best keeps the longest run seen so far.
            run = if (day in active) run + 1 else 0
            best = maxOf(best, run)
            day = day.plusDays(1)
        }
        return best
    }

    internal fun median(values: List<Long>): Long? {
        val sorted = values.sorted()
        // Even sizes take the lower middle, e.g. four values give index 1. For an empty list (0 -
        // 1) / 2 truncates to 0, and getOrNull returns null.
        return sorted.getOrNull((sorted.size - 1) / 2)
    }

    private fun Long.localDay(zone: ZoneId): LocalDate = Instant.ofEpochMilli(this).atZone(zone).toLocalDate()
}
