/*
 * Runs the brute program once per small input and returns each input paired with its run, in the
 * same order as the inputs.
 */
package com.altatix.codegym.problem

import com.altatix.codegym.judge.Prepared
import com.altatix.codegym.judge.ProgramRun
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Run the brute force (bounded parallelism) to produce expected outputs. */
internal suspend fun ProblemAuthor.answerAll(
    small: List<String>,
    brute: Prepared,
): List<Pair<String, ProgramRun>> = coroutineScope {
    // The semaphore is created per call, so the PARALLEL limit holds within this call only, not
    // across concurrent calls.
    val gate = Semaphore(ProblemAuthor.PARALLEL)
    // awaitAll returns results in list order, and a thrown failure cancels the other runs in this
    // scope.
    small.map { input -> async { gate.withPermit { input to runner.run(brute, input, ProblemAuthor.BRUTE_MS) } } }.awaitAll()
}
