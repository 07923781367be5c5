package com.altatix.codegym.wire

/** What a run returned, or that it threw. */
data class Outcome(val kind: String, val value: String?) {
  /**
   * A null value reads as "nothing", so "returns nothing" for a void run.
   */
  fun said(): String = "${if (kind == THREW) "throws" else "returns"} ${value ?: "nothing"}"

  companion object {
    const val RETURNED = "returned"
    const val THREW = "threw"
  }
}
