package com.altatix.codegym.store

import com.altatix.sqlite.SqliteDatabase

/**
 * The gym's whole database as one Exposed schema.
 */
object GymSchema {
  /**
   * The schema is made up only of these five tables under the name "codegym".
   */
  val schema = SqliteDatabase.Schema(
    // ── Version 1 ── the gym's tables ───────────────────────────────────────────────────
    version = 1,
    tables = listOf(RepsTable, RatingsTable, CardsTable, ProblemsTable, SubmissionsTable),
    name = "codegym",
  )
}
