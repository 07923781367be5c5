package com.altatix.codegym.store

/** One spaced-repetition card for a symbol in a workspace. */
data class Card(
  val workspace: String,
  val kind: String,
  val file: String,
  val symbol: String,
  val hash: String,
  val box: Int,
  val due: String,
  val lastScore: Int,
) {
  /**
   * This must match the keyOf used for lookups, or saved cards are never found again.
   */
  val key: String get() = keyOf(kind, file, symbol)

  companion object {
    fun keyOf(kind: String, file: String, symbol: String): String = "$kind|$file|$symbol"
  }
}
