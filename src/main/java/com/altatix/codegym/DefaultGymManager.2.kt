package com.altatix.codegym

import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.type.FunctionRepType
import com.altatix.codegym.type.RepType
import com.altatix.codegym.type.RepTypes
import com.altatix.codegym.wire.NewRepRequest
import com.altatix.codegym.wire.RepView
import com.altatix.codegym.wire.WorkoutView
import com.altatix.workspace.WorkspaceException
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class DefaultGymManager(
    private val ai: AiClient,
    private val store: GymStore,
    private val history: WorkspaceHistory,
    private val zone: ZoneId = ZoneId.systemDefault(),
    private val evaluator: ReviewEvaluator = ReviewEvaluator(),
) : GymManager {

    /** Guards building the day's workout so two calls never build it at once. */
    private val workouts = Mutex()

    override suspend fun workout(): WorkoutView =
        workouts.withLock {
            val root = root()
            // The day string, taken in the configured zone, keys the stored workout, so two zones
            // can see different days.
            val day = today().toString()
            val kept = runInterruptible(Dispatchers.IO) { store.workout(root, day) }
            // A workout already stored for today is returned as is, so repeated calls in one day
            // give the same reps.
            if (kept.isNotEmpty()) {
                return@withLock WorkoutView(
                    day = day,
                    reps = kept.map { summary(it) },
                    complete = kept.all { it.status == "done" },
                )
            }
            val fresh = mutableListOf<StoredRep>()
            val missing = mutableListOf<String>()
            for (kind in RepTypes.workout) {
                try {
                    // One kind failing is not fatal: its skill title is collected and the workout
                    // is built from the kinds that succeeded.
                    fresh += make(root, kind, path = "", folder = true, line = null, workout = day)
                } catch (e: WorkspaceException) {
                    missing += kind.skill.title
                }
            }
            // Only when every kind failed is the whole call refused, with 409.
            if (fresh.isEmpty()) throw WorkspaceException(
                409,
                "No rep could be made from this folder yet: the gym needs functions the app's evaluator runs (Kotlin, Java, TypeScript, JavaScript, Python, Go or Rust) with a branch or a loop.",
            )
            WorkoutView(
                day = day,
                reps = fresh.map { summary(it) },
                complete = false,
                message = if (missing.isEmpty()) null
                else "No ${missing.joinToString(" or ")} rep could be made from this folder today.",
            )
        }

    override suspend fun start(request: NewRepRequest): RepView {
        // The explicit kind wins, then the skill's kind, then the first kind; only function
        // kinds can be made from the folder's functions.
        val type: RepType = RepTypes.of(request.kind)
            ?: Skill.of(request.skill)?.let(RepTypes::of)
            ?: RepTypes.all.first()
        // Any resolved kind that is not a FunctionRepType is refused with 400.
        val kind = type as? FunctionRepType
            ?: throw WorkspaceException(400, "A ${request.kind} rep is not made from the folder's functions.")
        val root = root()
        val view = view(
            make(
                root = root,
                kind = kind,
                path = request.path,
                folder = request.folder,
                line = request.line,
                workout = null,
            )
        )
        // Runs only after the requested rep is made, so a failure here cannot happen before the
        // caller's rep exists.
        makeAhead(root, kind)
        return view
    }
}
