/*
 * Moves rep, card, rating, problem and submission records between domain objects and Exposed table
 * rows, wrapping every public method in db.read or db.write. Reps are written through fill and
 * rebuilt through rep(row), and their JSON key column is decoded with a class chosen by the rep's
 * kind through RepTypes, so a kind unknown to RepTypes makes reading that row fail. Problems keep
 * samples, cases, topics, solutions, signature and strength as JSON text and decode them again in
 * problem(row). Ratings, cards and problems are written by upsert, while reps and submissions are
 * written by insert. Statistics queries either filter in SQL and group in memory, or use raw SQL
 * where a JSON field inside the result column is needed.
 */
package com.altatix.codegym.store

import com.altatix.client.Json
import com.altatix.codegym.RepStatus
import com.altatix.codegym.Verdict
import com.altatix.codegym.judge.JudgeCase
import com.altatix.codegym.judge.Sample
import com.altatix.codegym.judge.Signature
import com.altatix.codegym.make.MadeRep
import com.altatix.codegym.make.RepKey
import com.altatix.codegym.problem.JudgeStrength
import com.altatix.codegym.problem.StoredProblem
import com.altatix.codegym.type.FunctionRepType
import com.altatix.codegym.type.ProblemType
import com.altatix.codegym.type.RepTypes
import com.altatix.codegym.wire.RepBrief
import com.altatix.codegym.wire.RepResult
import com.altatix.codegym.wire.SubmissionView
import com.altatix.sqlite.SqliteDatabase
import com.altatix.sqlite.jdbc
import com.altatix.sqlite.query
import java.util.UUID
import org.jetbrains.exposed.v1.core.ResultRow
import org.jetbrains.exposed.v1.core.SortOrder
import org.jetbrains.exposed.v1.core.and
import org.jetbrains.exposed.v1.core.eq
import org.jetbrains.exposed.v1.core.greaterEq
import org.jetbrains.exposed.v1.core.isNotNull
import org.jetbrains.exposed.v1.core.lessEq
import org.jetbrains.exposed.v1.core.neq
import org.jetbrains.exposed.v1.core.statements.UpdateBuilder
import org.jetbrains.exposed.v1.jdbc.deleteWhere
import org.jetbrains.exposed.v1.jdbc.insert
import org.jetbrains.exposed.v1.jdbc.select
import org.jetbrains.exposed.v1.jdbc.selectAll
import org.jetbrains.exposed.v1.jdbc.update
import org.jetbrains.exposed.v1.jdbc.upsert

/**
 * Reps, cards, ratings, problems and submissions, kept in Exposed tables on the SQLite database.
 * Most reads go through the Exposed DSL; [finished] uses hand SQL for `json_extract`.
 */
class GymStore(private val db: SqliteDatabase) {

    /** Store a new rep. */
    fun insert(rep: StoredRep) = db.write { RepsTable.insert { fill(it, rep) } }

    /** Stores a rep made from a function for [day]'s draw, thinking first; [workout] is the workout's day. */
    fun create(
        workspace: String, kind: FunctionRepType, made: MadeRep, seed: Long, day: String, now: Long, workout: String?,
    ): StoredRep {
        // The candidate supplies where the function lives (file, symbol, line span) and its hash,
        // which are copied onto the rep unchanged.
        val c = made.candidate
        // Each rep gets a fresh random UUID and starts in THINKING; any field not named here keeps
        // the default StoredRep declares.
        val rep = StoredRep(
            id = UUID.randomUUID().toString(), workspace = workspace, kind = kind.id, skill = kind.skill.id,
            file = c.file, symbol = c.name, startLine = c.startLine, endLine = c.endLine, hash = c.hash,
            difficulty = made.difficulty, seed = seed, brief = made.brief, key = made.key,
            status = RepStatus.THINKING, createdAt = now, workout = workout,
        )
        // The same object that was inserted is returned, so the caller has the generated id
        // without reading the row back.
        insert(rep)
        return rep
    }

    /** Overwrite a rep's row by id. */
    fun update(rep: StoredRep) = db.write {
        // fill writes every column, id included, so this replaces the whole row; if no row has
        // this id, the UPDATE matches nothing and no row is created.
        RepsTable.update({ RepsTable.id eq rep.id }) { fill(it, rep) }
    }

    /**
     * Returns null when no row has this id; decoding goes through rep(row), which throws if the
     * stored kind is unknown to RepTypes.
     */
    fun rep(id: String): StoredRep? = db.read {
        RepsTable.selectAll().where { RepsTable.id eq id }.firstOrNull()?.let(::rep)
    }

    /** Reps logged under one workout day, oldest first. */
    fun workout(workspace: String, day: String): List<StoredRep> = db.read {
        // Reps whose workout column is null never equal a day, so reps logged outside any workout
        // are not returned.
        RepsTable.selectAll().where { RepsTable.workspace eq workspace and (RepsTable.workout eq day) }
            .orderBy(RepsTable.createdAt to SortOrder.ASC)
            .map(::rep)
    }

    /**
     * Workout days in [from]..[to] on which every logged rep is done, sorted. The rows come from
     * Exposed; the grouping by day happens here.
     */
    fun finishedWorkouts(workspace: String, from: String, to: String): List<String> = db.read {
        // The from/to bounds compare as text, so the range follows string order. For example, day
        // A with statuses [DONE, DONE] is kept, but day B with [DONE, THINKING] is dropped. The !!
        // is backed by the isNotNull condition, and days with no reps at all cannot appear.
        RepsTable.selectAll().where {
            (RepsTable.workspace eq workspace) and RepsTable.workout.isNotNull() and
                (RepsTable.workout greaterEq from) and (RepsTable.workout lessEq to)
        }.map { it[RepsTable.workout]!! to it[RepsTable.status] }
            .groupBy({ it.first }, { it.second })
            .filterValues { statuses -> statuses.all { it == RepStatus.DONE } }
            .keys.sorted()
    }

    /**
     * Newest first by createdAt, cut to at most limit rows, each decoded through rep(row).
     */
    fun recent(workspace: String, limit: Int): List<StoredRep> = db.read {
        RepsTable.selectAll().where { RepsTable.workspace eq workspace }
            .orderBy(RepsTable.createdAt to SortOrder.DESC)
            .limit(limit)
            .map(::rep)
    }

    /** The newest rep that is not done yet. */
    fun open(workspace: String): StoredRep? = db.read {
        // Any status other than DONE counts as open; when several reps are open, only the most
        // recently created one is returned.
        RepsTable.selectAll()
            .where { (RepsTable.workspace eq workspace) and (RepsTable.status neq RepStatus.DONE) }
            .orderBy(RepsTable.createdAt to SortOrder.DESC)
            .limit(1)
            .firstOrNull()
            ?.let(::rep)
    }

    /** `"file#symbol"` for every rep of [kind] created since [since]. */
    fun practised(workspace: String, kind: String, since: Long): Set<String> = db.read {
        // Only file and symbol are selected. For example, file "a.kt" with symbol "f" becomes
        // "a.kt#f", and repeats of the same function collapse into one set entry.
        RepsTable.select(RepsTable.file, RepsTable.symbol).where {
            (RepsTable.workspace eq workspace) and (RepsTable.kind eq kind) and
                (RepsTable.createdAt greaterEq since)
        }.map { it[RepsTable.file] + "#" + it[RepsTable.symbol] }.toSet()
    }

    /**
     * Done reps finished since [since], in finishing order, with the rating after each rep taken from
     * the stored result via `json_extract`. Missing timings and ratings come back as null.
     */
    fun finished(workspace: String, since: Long): List<StatsRow> = db.read {
        // The raw SQL names the table gym_reps and the literal 'done' directly, so these must
        // match how RepsTable is named and how status is stored as text. Rows with a null
        // finished_at fail the >= test and are left out. Each wasNull check must come right after
        // the getter for its own column, because JDBC reports only on the last value read; getInt
        // and getLong return 0 for SQL NULL, so a null score reads as 0 and a null clean reads as
        // false.
        query(
            jdbc,
            """
            SELECT kind, skill, file, symbol, score, verdict, clean, hints, coached, created_at, thought_at, first_key_ms, finished_at,
                   json_extract(result, '$.rating.after') AS rating_after
            FROM gym_reps
            WHERE workspace = ? AND status = 'done' AND finished_at >= ?
            ORDER BY finished_at
            """.trimIndent(),
            workspace,
            since,
        ) { rs ->
            StatsRow(
                rs.getString("kind"),
                rs.getString("skill"),
                rs.getString("file"),
                rs.getString("symbol"),
                rs.getInt("score"),
                rs.getString("verdict") ?: "",
                rs.getInt("clean") != 0,
                rs.getInt("hints"),
                rs.getInt("coached"),
                rs.getLong("created_at"),
                rs.getLong("thought_at").takeIf { !rs.wasNull() },
                rs.getLong("first_key_ms").takeIf { !rs.wasNull() },
                rs.getLong("finished_at"),
                rs.getInt("rating_after").takeIf { !rs.wasNull() },
            )
        }
    }

    /** A skill's latest scores, oldest first, at most [limit]. */
    fun scores(workspace: String, skill: String, limit: Int): List<Int> = db.read {
        // Sorting newest-finished first and limiting picks the latest scores, and reversed turns
        // them oldest first. For example, with limit 3 and scores finished at t1..t5, the query
        // takes t5, t4, t3 and the method returns t3, t4, t5. The isNotNull filter backs the !!.
        RepsTable.select(RepsTable.score).where {
            (RepsTable.workspace eq workspace) and (RepsTable.skill eq skill) and RepsTable.score.isNotNull()
        }.orderBy(RepsTable.finishedAt to SortOrder.DESC)
            .limit(limit)
            .map { it[RepsTable.score]!! }
            .reversed()
    }

    /**
     * Returns (rating, reps) for the skill, or null when the skill has no rating row in this
     * workspace yet.
     */
    fun rating(workspace: String, skill: String): Pair<Int, Int>? = db.read {
        RatingsTable.selectAll().where { RatingsTable.workspace eq workspace and (RatingsTable.skill eq skill) }
            .firstOrNull()
            ?.let { it[RatingsTable.rating] to it[RatingsTable.reps] }
    }

    fun setRating(workspace: String, skill: String, rating: Int, reps: Int, at: Long) = db.write {
        // On a conflict with the table's key, upsert overwrites the existing row, so repeated
        // calls for the same workspace and skill keep one row holding the latest values.
        RatingsTable.upsert {
            it[RatingsTable.workspace] = workspace
            it[RatingsTable.skill] = skill
            it[RatingsTable.rating] = rating
            it[RatingsTable.reps] = reps
            it[RatingsTable.updatedAt] = at
        }
    }

    /**
     * The card's key is matched against the card column within the workspace; returns null when
     * absent.
     */
    fun card(workspace: String, key: String): Card? = db.read {
        CardsTable.selectAll().where { CardsTable.workspace eq workspace and (CardsTable.card eq key) }
            .firstOrNull()
            ?.let(::card)
    }

    /** Cards due by [day], earliest due first, optionally only those of [kind]. */
    fun due(workspace: String, day: String, kind: String? = null): List<Card> = db.read {
        // due is compared as text. The kind filter runs in memory after the query, so every due
        // card of the workspace is read and decoded before those of other kinds are dropped; the
        // ascending order survives the filter.
        CardsTable.selectAll()
            .where { CardsTable.workspace eq workspace and (CardsTable.due lessEq day) }
            .orderBy(CardsTable.due to SortOrder.ASC)
            .map(::card)
            .filter { kind == null || it.kind == kind }
    }

    fun saveCard(card: Card, at: Long) = db.write {
        // updatedAt comes from the at argument, not from the card; the card's key is stored in the
        // card column that card() and deleteCard look up.
        CardsTable.upsert {
            it[CardsTable.workspace] = card.workspace
            it[CardsTable.card] = card.key
            it[CardsTable.kind] = card.kind
            it[CardsTable.file] = card.file
            it[CardsTable.symbol] = card.symbol
            it[CardsTable.hash] = card.hash
            it[CardsTable.box] = card.box
            it[CardsTable.due] = card.due
            it[CardsTable.lastScore] = card.lastScore
            it[CardsTable.updatedAt] = at
        }
    }

    // -- problems --------------------------------------------------------------

    fun saveProblem(problem: StoredProblem) = db.write {
        // Lists and maps are written as JSON strings; a null signature or strength is stored as a
        // null column rather than JSON null, and problem(row) relies on that when it checks for
        // null.
        ProblemsTable.upsert {
            it[ProblemsTable.id] = problem.id
            it[ProblemsTable.workspace] = problem.workspace
            it[ProblemsTable.status] = problem.status
            it[ProblemsTable.origin] = problem.origin
            it[ProblemsTable.title] = problem.title
            it[ProblemsTable.statement] = problem.statement
            it[ProblemsTable.samples] = Json.mapper.writeValueAsString(problem.samples)
            it[ProblemsTable.cases] = Json.mapper.writeValueAsString(problem.cases)
            it[ProblemsTable.checker] = problem.checker
            it[ProblemsTable.eps] = problem.eps
            it[ProblemsTable.timeLimitMs] = problem.timeLimitMs
            it[ProblemsTable.difficulty] = problem.difficulty
            it[ProblemsTable.reference] = problem.reference
            it[ProblemsTable.generator] = problem.generator
            it[ProblemsTable.validator] = problem.validator
            it[ProblemsTable.inputFormat] = problem.inputFormat
            it[ProblemsTable.signature] = problem.signature?.let(Json.mapper::writeValueAsString)
            it[ProblemsTable.strength] = problem.strength?.let(Json.mapper::writeValueAsString)
            it[ProblemsTable.topics] = Json.mapper.writeValueAsString(problem.topics)
            it[ProblemsTable.solutions] = Json.mapper.writeValueAsString(problem.solutions)
            it[ProblemsTable.note] = problem.note
            it[ProblemsTable.createdAt] = problem.createdAt
            it[ProblemsTable.updatedAt] = problem.updatedAt
        }
    }

    /**
     * Returns null when no problem has this id; otherwise the JSON columns are decoded by
     * problem(row).
     */
    fun problem(id: String): StoredProblem? = db.read {
        ProblemsTable.selectAll().where { ProblemsTable.id eq id }.firstOrNull()?.let(::problem)
    }

    /** Every problem of a workspace, newest first. */
    fun problems(workspace: String): List<StoredProblem> = db.read {
        // Newest first by createdAt; every problem in the workspace is read and decoded, with no
        // limit.
        ProblemsTable.selectAll().where { ProblemsTable.workspace eq workspace }
            .orderBy(ProblemsTable.createdAt to SortOrder.DESC)
            .map(::problem)
    }

    /** Delete a problem together with its submissions. */
    fun deleteProblem(id: String) = db.write {
        // The problem row is deleted first, then every submission whose problemId matches, both
        // inside the same db.write call.
        ProblemsTable.deleteWhere { ProblemsTable.id eq id }
        SubmissionsTable.deleteWhere { SubmissionsTable.problemId eq id }
    }

    /**
     * This is a plain insert, not an upsert; the workspace is taken from the argument and stored
     * alongside the submission's own fields.
     */
    fun addSubmission(workspace: String, s: SubmissionView) = db.write {
        SubmissionsTable.insert {
            it[SubmissionsTable.id] = s.id
            it[SubmissionsTable.workspace] = workspace
            it[SubmissionsTable.problemId] = s.problemId
            it[SubmissionsTable.repId] = s.repId
            it[SubmissionsTable.language] = s.language
            it[SubmissionsTable.code] = s.code
            it[SubmissionsTable.verdict] = s.verdict
            it[SubmissionsTable.passed] = s.passed
            it[SubmissionsTable.total] = s.total
            it[SubmissionsTable.slowestMs] = s.slowestMs
            it[SubmissionsTable.createdAt] = s.createdAt
        }
    }

    /**
     * Returns at most limit submissions for the problem, newest first.
     */
    fun submissions(problemId: String, limit: Int): List<SubmissionView> = db.read {
        SubmissionsTable.selectAll().where { SubmissionsTable.problemId eq problemId }
            .orderBy(SubmissionsTable.createdAt to SortOrder.DESC)
            .limit(limit)
            .map {
                // Arguments are positional, so their order must match SubmissionView's constructor
                // parameters exactly.
                SubmissionView(
                    it[SubmissionsTable.id], it[SubmissionsTable.problemId], it[SubmissionsTable.repId],
                    it[SubmissionsTable.language], it[SubmissionsTable.code], it[SubmissionsTable.verdict],
                    it[SubmissionsTable.passed], it[SubmissionsTable.total], it[SubmissionsTable.slowestMs],
                    it[SubmissionsTable.createdAt],
                )
            }
    }

    /**
     * Problem reps of the workspace grouped by their `hash`: how many tries and whether any
     * reached `solved`, in one read.
     */
    fun problemTries(workspace: String): Map<String, Pair<Int, Boolean>> = db.read {
        // Grouping happens in memory. The count includes every problem rep row for that hash,
        // whatever its verdict. For example, a hash with verdicts [null, SOLVED] maps to (2,
        // true).
        RepsTable.select(RepsTable.hash, RepsTable.verdict)
            .where { (RepsTable.workspace eq workspace) and (RepsTable.kind eq ProblemType.id) }
            .groupBy({ it[RepsTable.hash] }, { it[RepsTable.verdict] })
            .mapValues { (_, verdicts) -> verdicts.size to verdicts.any { it == Verdict.SOLVED } }
    }

    /**
     * The generic list and map types are built explicitly because Jackson cannot see the element
     * types of List or Map at runtime and would otherwise decode elements as plain maps. samples
     * and cases are decoded without a null check, while topics and solutions fall back to empty
     * when their column is null.
     */
    private fun problem(row: ResultRow): StoredProblem = StoredProblem(
        id = row[ProblemsTable.id],
        workspace = row[ProblemsTable.workspace],
        status = row[ProblemsTable.status],
        origin = row[ProblemsTable.origin],
        title = row[ProblemsTable.title],
        statement = row[ProblemsTable.statement],
        samples = Json.mapper.readValue(
            row[ProblemsTable.samples],
            Json.mapper.typeFactory.constructCollectionType(List::class.java, Sample::class.java),
        ),
        cases = Json.mapper.readValue(
            row[ProblemsTable.cases],
            Json.mapper.typeFactory.constructCollectionType(List::class.java, JudgeCase::class.java),
        ),
        checker = row[ProblemsTable.checker],
        eps = row[ProblemsTable.eps],
        timeLimitMs = row[ProblemsTable.timeLimitMs],
        difficulty = row[ProblemsTable.difficulty],
        reference = row[ProblemsTable.reference],
        generator = row[ProblemsTable.generator],
        validator = row[ProblemsTable.validator],
        inputFormat = row[ProblemsTable.inputFormat],
        signature = row[ProblemsTable.signature]?.let { Json.mapper.readValue(it, Signature::class.java) },
        strength = row[ProblemsTable.strength]?.let { Json.mapper.readValue(it, JudgeStrength::class.java) },
        topics = row[ProblemsTable.topics]?.let {
            // The elements are decoded as a list of String.
            Json.mapper.readValue(it, Json.mapper.typeFactory.constructCollectionType(List::class.java, String::class.java))
        } ?: emptyList(),
        solutions = row[ProblemsTable.solutions]?.let {
            // The solutions map is decoded with String keys and String values, matching how
            // saveProblem serializes problem.solutions.
            Json.mapper.readValue(
                it,
                Json.mapper.typeFactory.constructMapType(
                    Map::class.java,
                    String::class.java,
                    String::class.java,
                ),
            )
        } ?: emptyMap(),
        note = row[ProblemsTable.note], createdAt = row[ProblemsTable.createdAt],
        updatedAt = row[ProblemsTable.updatedAt],
    )

    /**
     * The row is matched on both workspace and card key; when no row matches, nothing is deleted
     * and no error is raised.
     */
    fun deleteCard(workspace: String, key: String) = db.write {
        CardsTable.deleteWhere { (CardsTable.workspace eq workspace) and (CardsTable.card eq key) }
    }

    /**
     * Both insert and update share this method, so every RepsTable column is written on each call,
     * and a field left null on the rep overwrites the stored value with null.
     */
    private fun fill(it: UpdateBuilder<*>, rep: StoredRep) {
        it[RepsTable.id] = rep.id
        it[RepsTable.workspace] = rep.workspace
        it[RepsTable.kind] = rep.kind
        it[RepsTable.skill] = rep.skill
        it[RepsTable.file] = rep.file
        it[RepsTable.symbol] = rep.symbol
        it[RepsTable.startLine] = rep.startLine
        it[RepsTable.endLine] = rep.endLine
        it[RepsTable.hash] = rep.hash
        it[RepsTable.difficulty] = rep.difficulty
        it[RepsTable.seed] = rep.seed
        // brief and key are stored as JSON text; rep(row) reads key back using a class chosen by
        // kind, so kind and key must stay consistent.
        it[RepsTable.brief] = Json.mapper.writeValueAsString(rep.brief)
        it[RepsTable.key] = Json.mapper.writeValueAsString(rep.key)
        it[RepsTable.status] = rep.status
        it[RepsTable.think] = rep.think
        it[RepsTable.thinkLine] = rep.thinkLine
        it[RepsTable.hints] = rep.hints
        it[RepsTable.attempts] = rep.attempts
        it[RepsTable.answer] = rep.answer
        // A missing result is stored as a null column, not as JSON null, which lets finished()
        // return a null rating_after for it.
        it[RepsTable.result] = rep.result?.let(Json.mapper::writeValueAsString)
        it[RepsTable.score] = rep.score
        it[RepsTable.verdict] = rep.verdict
        it[RepsTable.clean] = rep.clean
        it[RepsTable.testsPassed] = rep.testsPassed
        it[RepsTable.workout] = rep.workout
        it[RepsTable.createdAt] = rep.createdAt
        it[RepsTable.thoughtAt] = rep.thoughtAt
        it[RepsTable.firstKeyMs] = rep.firstKeyMs
        it[RepsTable.finishedAt] = rep.finishedAt
        it[RepsTable.coached] = rep.coached
    }

    /**
     * Maps a stored kind id to its key class through RepTypes; an unknown kind throws
     * IllegalStateException through error.
     */
    private fun keyClass(kind: String): Class<out RepKey> =
        RepTypes.of(kind)?.keyClass ?: error("Unknown rep kind $kind")

    /**
     * This is the inverse of fill. key is decoded after reading kind, so each rep type's key comes
     * back as its own RepKey subclass.
     */
    private fun rep(row: ResultRow): StoredRep = StoredRep(
        id = row[RepsTable.id],
        workspace = row[RepsTable.workspace],
        kind = row[RepsTable.kind],
        skill = row[RepsTable.skill],
        file = row[RepsTable.file],
        symbol = row[RepsTable.symbol],
        startLine = row[RepsTable.startLine],
        endLine = row[RepsTable.endLine],
        hash = row[RepsTable.hash],
        difficulty = row[RepsTable.difficulty],
        seed = row[RepsTable.seed],
        brief = Json.mapper.readValue(row[RepsTable.brief], RepBrief::class.java),
        key = Json.mapper.readValue(row[RepsTable.key], keyClass(row[RepsTable.kind])),
        status = row[RepsTable.status],
        createdAt = row[RepsTable.createdAt],
        think = row[RepsTable.think],
        thinkLine = row[RepsTable.thinkLine],
        hints = row[RepsTable.hints],
        attempts = row[RepsTable.attempts],
        answer = row[RepsTable.answer],
        result = row[RepsTable.result]?.let { Json.mapper.readValue(it, RepResult::class.java) },
        score = row[RepsTable.score],
        verdict = row[RepsTable.verdict],
        clean = row[RepsTable.clean],
        testsPassed = row[RepsTable.testsPassed],
        workout = row[RepsTable.workout],
        thoughtAt = row[RepsTable.thoughtAt],
        firstKeyMs = row[RepsTable.firstKeyMs],
        finishedAt = row[RepsTable.finishedAt],
        coached = row[RepsTable.coached],
    )

    /**
     * updatedAt is not read back into the Card.
     */
    private fun card(row: ResultRow): Card = Card(
        workspace = row[CardsTable.workspace],
        kind = row[CardsTable.kind],
        file = row[CardsTable.file],
        symbol = row[CardsTable.symbol],
        hash = row[CardsTable.hash],
        box = row[CardsTable.box],
        due = row[CardsTable.due],
        lastScore = row[CardsTable.lastScore],
    )
}
