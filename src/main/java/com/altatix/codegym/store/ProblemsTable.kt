/*
 * Declares the judged-problem table, keyed by id alone rather than by workspace. Text columns hold
 * statements, samples, cases and other bulk content, and nullable columns may be absent for a
 * given problem.
 */
package com.altatix.codegym.store

import org.jetbrains.exposed.v1.core.Table

/** Exposed schema of a judged problem — one row per problem. */
object ProblemsTable : Table("gym_problems") {
  val id = varchar("id", 64)
  val workspace = varchar("workspace", 1024)
  val status = varchar("status", 20)
  val origin = varchar("origin", 20)
  val title = varchar("title", 300)
  val statement = text("statement")
  val samples = text("samples")
  val cases = text("cases")
  val checker = varchar("checker", 20)
  val eps = double("eps").nullable()
  val timeLimitMs = long("time_limit_ms")
  val difficulty = integer("difficulty")
  val reference = text("reference").nullable()
  val generator = text("generator").nullable()
  val validator = text("validator").nullable()
  val inputFormat = text("input_format").nullable()
  val signature = text("signature").nullable()
  val strength = text("strength").nullable()
  val topics = text("topics").nullable()
  val solutions = text("solutions").nullable()
  val note = text("note").nullable()
  val createdAt = long("created_at")
  val updatedAt = long("updated_at")

  /**
   * Ids must be unique across all workspaces, since workspace is not part of this key.
   */
  override val primaryKey = PrimaryKey(id)
}
