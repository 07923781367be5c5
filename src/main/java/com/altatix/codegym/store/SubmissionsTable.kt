/*
 * Declares the Exposed table gym_submissions, which stores each submission's code, verdict and
 * pass counts.
 */
package com.altatix.codegym.store

import org.jetbrains.exposed.v1.core.Table

/**
 * One row per judged submission.
 */
object SubmissionsTable : Table("gym_submissions") {
    val id = varchar("id", 64)
    val workspace = varchar("workspace", 1024)
    val problemId = varchar("problem_id", 64)
    val repId = varchar("rep_id", 64)
    val language = varchar("language", 20)
    val code = text("code")
    val verdict = varchar("verdict", 20)
    val passed = integer("passed")
    val total = integer("total")
    val slowestMs = long("slowest_ms")
    val createdAt = long("created_at")

    /**
     * Only id is unique, so a single rep or problem can have many submission rows.
     */
    override val primaryKey = PrimaryKey(id)
}
