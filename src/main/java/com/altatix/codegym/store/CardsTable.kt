/*
 * Declares the card table keyed by workspace plus card key, where the key is kind, file and symbol
 * joined by bars. Due holds a date string of at most 10 characters.
 */
package com.altatix.codegym.store

import org.jetbrains.exposed.v1.core.Table

/** Exposed schema of a card — one row per (workspace, card). */
object CardsTable : Table("gym_cards") {
  val workspace = varchar("workspace", 1024)
  val card = varchar("card", 1600)
  val kind = varchar("kind", 20)
  val file = varchar("file", 1024)
  val symbol = varchar("symbol", 512)
  val hash = varchar("hash", 32)
  val box = integer("box")
  val due = varchar("due", 10)
  val lastScore = integer("last_score")
  val updatedAt = long("updated_at")

  override val primaryKey = PrimaryKey(workspace, card)
}
