/*
 * Maps the gym_reps table with Exposed, one row per rep keyed by a string id of up to 64
 * characters. Location, snippet, brief and key columns are required, while thinking, answer,
 * scoring and timing columns are nullable, and the hints, attempts and coached counters and the
 * clean flag default to 0 or false.
 */
package com.altatix.codegym.store

import org.jetbrains.exposed.v1.core.Table

/** One rep: the snippet, the brief, the human's session, and the verdict. */
object RepsTable : Table("gym_reps") {
    val id = varchar("id", 64)
    val workspace = varchar("workspace", 1024)
    val kind = varchar("kind", 20)
    val skill = varchar("skill", 20)
    val file = varchar("file", 1024)
    val symbol = varchar("symbol", 512)
    val startLine = integer("start_line")
    val endLine = integer("end_line")
    val hash = varchar("hash", 32)
    val difficulty = integer("difficulty")
    val seed = long("seed")
    val brief = text("brief")
    /**
     * Stored in the column rep_key rather than under the property's own name.
     */
    val key = text("rep_key")
    val status = varchar("status", 20)
    val think = text("think").nullable()
    val thinkLine = integer("think_line").nullable()
    val hints = integer("hints").default(0)
    val attempts = integer("attempts").default(0)
    val answer = text("answer").nullable()
    val result = text("result").nullable()
    val score = integer("score").nullable()
    val verdict = varchar("verdict", 20).nullable()
    val clean = bool("clean").default(false)
    /**
     * Kept as a string of at most 32 characters, not as an integer count.
     */
    val testsPassed = varchar("tests_passed", 32).nullable()
    val workout = varchar("workout", 10).nullable()
    val createdAt = long("created_at")
    val thoughtAt = long("thought_at").nullable()
    val firstKeyMs = long("first_key_ms").nullable()
    val finishedAt = long("finished_at").nullable()
    val coached = integer("coached").default(0)

    override val primaryKey = PrimaryKey(id)
}
