package com.altatix.codegym.progress

import com.altatix.codegym.make.Difficulty
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.store.StoredRep
import com.altatix.codegym.wire.RatingChange
import java.time.LocalDate

/**
 * Updates the skill's rating from the rep's score vs the problem difficulty and
 * stamps the resulting change onto the result for the renderer. Score-less reps
 * count as a score of 0.
 */
class EloTrack(private val store: GymStore) : Track {
  override fun after(rep: StoredRep, now: Long, today: LocalDate): StoredRep {
    // A skill with no stored rating starts at START with zero reps.
    val (current, reps) = store.rating(rep.workspace, rep.skill) ?: (Ratings.START to 0)
    val updated = Ratings.next(current, reps, Difficulty.rating(rep.difficulty), rep.score ?: 0)
    // Storing reps + 1 lets the K factor drop from K_NEW to K after NEW_REPS reps.
    store.setRating(rep.workspace, rep.skill, updated, reps + 1, now)
    // If the result is null, it stays null and the rating change is not shown.
    return rep.copy(
      result = rep.result?.copy(rating = RatingChange(rep.skill, current, updated, Ratings.rank(updated)))
    )
  }
}
