/*
 * Runs the generator once per seed from 1 to count and drops runs that fail, print nothing or are
 * invalid, so fewer than count cases may come back.
 */
package com.altatix.codegym.problem

import com.altatix.codegym.judge.CaseGroup
import com.altatix.codegym.judge.Prepared
import com.altatix.codegym.judge.RunStatus
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/** Run the generator for each seed (bounded parallelism), keep only distinct, validator-valid outputs of successful runs. */
internal suspend fun ProblemAuthor.generateCases(
    count: Int,
    generator: Prepared,
    group: CaseGroup,
    validator: Prepared,
): List<String> = coroutineScope {
    val gate = Semaphore(ProblemAuthor.PARALLEL)
    (1..count).map { seed ->
        async {
            gate.withPermit {
                // The generator's stdin is the seed and the group id on one line, separated by a
                // space.
                val made = runner.run(generator, "$seed ${group.id}\n", ProblemAuthor.BRUTE_MS)
                val out = made.output
                // A null here is removed by filterNotNull, and the validator runs only on
                // non-blank output from an OK run.
                if (made.status != RunStatus.OK || out.isBlank()) return@withPermit null
                // Duplicate outputs from different seeds are removed later by distinct, which
                // keeps the lowest seed's copy.
                if (valid(validator, out)) out else null
            }
        }
    }.awaitAll().filterNotNull().distinct()
}
