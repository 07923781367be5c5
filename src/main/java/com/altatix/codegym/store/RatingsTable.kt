/*
 * Maps the gym_ratings table with Exposed; its composite key keeps one rating, rep count and
 * update time per workspace and skill.
 */
package com.altatix.codegym.store

import org.jetbrains.exposed.v1.core.Table

/** Per-skill rating state. */
object RatingsTable : Table("gym_ratings") {
    val workspace = varchar("workspace", 1024)
    val skill = varchar("skill", 20)
    val rating = integer("rating")
    val reps = integer("reps")
    val updatedAt = long("updated_at")

    override val primaryKey = PrimaryKey(workspace, skill)
}
