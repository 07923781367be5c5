package com.altatix.codegym

import com.altatix.codegym.judge.CaseResult
import com.altatix.codegym.judge.JudgeProgress
import com.altatix.codegym.make.MadeRep
import com.altatix.codegym.make.Tried
import com.altatix.codegym.problem.Problems
import com.altatix.codegym.progress.CardTrack
import com.altatix.codegym.progress.EloTrack
import com.altatix.codegym.progress.Ratings
import com.altatix.codegym.progress.Track
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.RepTypes
import com.altatix.codegym.wire.GymOverview
import com.altatix.codegym.wire.RepSummary
import com.altatix.codegym.wire.SkillView
import com.altatix.codegym.wire.WeekView
import com.altatix.codegym.wire.WorkoutView
import com.altatix.notification.Notifier
import com.altatix.quiz.sandbox.Sandbox
import com.altatix.workspace.WorkspaceException
import com.altatix.workspace.WorkspaceManager
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.channels.BufferOverflow
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.sync.Mutex

class DefaultGymManager(
  private val workspace: WorkspaceManager,
  private val store: GymStore,
  private val sandbox: Sandbox? = null,
  private val notifier: Notifier = Notifier.NONE,
  private val clock: () -> Long = { System.currentTimeMillis() },
  private val zone: ZoneId = ZoneId.systemDefault(),
  private val ahead: CoroutineScope? = null,
  private val problems: Problems? = null,
) : GymManager {

  // With no problem set the flow is empty, so collectors complete at once and never see a
  // revision.
  override val revisions: Flow<Long> = problems?.revisions ?: emptyFlow()

  /** Judge progress: one event per finished case, for whoever is listening. */
  private val progress = MutableSharedFlow<JudgeProgress>(
    extraBufferCapacity = 256,
    onBufferOverflow = BufferOverflow.DROP_OLDEST,
  )

  // The buffer drops the oldest events when full, so a slow listener misses earlier cases and the
  // judge never suspends on emit.
  override val judging: Flow<JudgeProgress> = progress.asSharedFlow()

  /** Guards workout changes. */
  private val workouts = Mutex()

  /** The rating tracks: Elo and cards. */
  private val tracks: List<Track> = listOf(EloTrack(store), CardTrack(store))

  private val tried = Tried()

  /** Makes in flight, by key. */
  private val ready = ConcurrentHashMap<String, Deferred<Ready>>()

  /** A finished make, with its seed and the day it was drawn for. */
  private class Ready(val seed: Long, val day: String, val made: MadeRep)

  /** Emits judge progress for each finished case. */
  private fun teller(repId: String, kind: String): suspend (CaseResult, Int, Int) -> Unit =
    { result, at, total ->
      progress.emit(
        JudgeProgress(
          repId = repId,
          track = kind,
          case = at,
          of = total,
          group = result.group,
          passed = result.passed,
          status = result.status,
          millis = result.millis,
        ),
      )
    }

  /** The open folder's path, or the reason there is none. */
  private fun root(): String =
    workspace.root?.toString()
      ?: throw WorkspaceException(
        404,
        "No folder open: the gym makes its reps from the open folder's code.",
      )

  /** "Today", by the clock in the zone's calendar. */
  private fun today(): LocalDate = LocalDate.ofInstant(Instant.ofEpochMilli(clock()), zone)

  override suspend fun overview(): GymOverview {
    // Throws before any store work when no folder is open, so the overview never mixes data across
    // folders.
    val root = root()
    val day = today()
    // Monday of the current week; the range through Sunday is day plus six, both ends as ISO date
    // strings.
    val week = day.with(DayOfWeek.MONDAY)
    // Store reads block, so they run on the IO dispatcher; cancelling the caller interrupts the
    // blocked thread.
    return runInterruptible(Dispatchers.IO) {
      val skills = Skill.entries.map { skill ->
        val (rating, reps) = store.rating(root, skill.id) ?: (1000 to 0)
        val type = RepTypes.of(skill)
        SkillView(
          id = skill.id,
          title = skill.title,
          about = skill.about,
          kind = type?.id.orEmpty(),
          rating = rating,
          rank = Ratings.rank(rating),
          reps = reps,
          scores = store.scores(root, skill.id, RECENT_SCORES),
        )
      }
      // An empty list means no workout was drawn today, so the view is null rather than an empty
      // workout; done only when every rep has status "done".
      val todaysWorkout = store.workout(root, day.toString())
        .takeIf { it.isNotEmpty() }
        ?.let { reps ->
          WorkoutView(
            day = day.toString(),
            reps = reps.map { summary(it) },
            done = reps.all { it.status == "done" },
          )
        }
      val thisWeek = WeekView(
        done = store.finishedWorkouts(root, week.toString(), week.plusDays(6).toString()),
        goal = WEEK_GOAL,
      )
      // Only the count of reps due today is shown.
      val pending = store.due(root, day.toString()).size
      // Fetches three times RECENT so that after dropping reps not yet done, up to RECENT finished
      // ones usually remain; with fewer finished reps in that window the list is shorter.
      val recent = store.recent(root, RECENT * 3)
        .filter { it.status == "done" }
        .take(RECENT)
        .map { summary(it) }
      // Null when no rep is open.
      val open = store.open(root)?.let { summary(it) }
      GymOverview(skills, todaysWorkout, thisWeek, pending, recent, open)
    }
  }

  companion object {
    /** Workouts to finish each week. */
    internal const val WEEK_GOAL = 4

    /** How many finished reps the overview shows. */
    internal const val RECENT = 10

    /** How many recent scores each skill shows. */
    internal const val RECENT_SCORES = 10

    internal const val MIN_DAYS = 7

    internal const val MAX_DAYS = 365

    /** One week, in milliseconds. */
    internal const val LATELY_MS = 7L * 24 * 60 * 60 * 1000

    /**
     * 16,777,216 is 2^24.
     */
    internal const val OUTPUT_KEEPS = 16_777_216

    internal const val TEST_PREVIEW = 400

    internal const val MAX_SUBMISSIONS = 200
  }
}
