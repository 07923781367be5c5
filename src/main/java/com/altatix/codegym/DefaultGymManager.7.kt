package com.altatix.codegym

import com.altatix.codegym.judge.CaseGroup
import com.altatix.codegym.judge.JudgeReport
import com.altatix.codegym.judge.SolutionLanguage
import com.altatix.codegym.make.CasesKey
import com.altatix.codegym.problem.DraftRefused
import com.altatix.codegym.problem.Problems
import com.altatix.codegym.store.GymStore
import com.altatix.codegym.type.ProblemType
import com.altatix.codegym.wire.ProblemSummary
import com.altatix.codegym.wire.ProblemTestsView
import com.altatix.codegym.wire.RunRequest
import com.altatix.codegym.wire.SamplesRequest
import com.altatix.codegym.wire.TestGroupView
import com.altatix.notification.Notifier
import com.altatix.notification.Work
import com.altatix.notification.during
import com.altatix.workspace.WorkspaceException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runInterruptible

class DefaultGymManager(
  private val store: GymStore,
  private val notifier: Notifier,
  private val problems: Problems? = null,
) : GymManager {

  /**
   * Groups with no cases are dropped, so the view only lists groups that have something to show;
   * the sample group is always built first, so when it has cases it stays first.
   */
  override suspend fun problemTests(id: String): ProblemTestsView? {
    val p = problemOf(id)
    // Whether this workspace currently has this very problem open.
    val open = runInterruptible(Dispatchers.IO) { store.open(p.workspace) }
      .let { it?.kind == ProblemType.id && it.hash == p.id }
    // The signature is optional; when it is absent, names is null and each case view gets no
    // parameter names.
    val sig = p.signature
    val names = sig?.params?.map { it.name }
    val groups = listOf(
      TestGroupView(
        name = "sample",
        title = "Examples",
        helper = "The statement's own, always shown.",
        count = p.samples.size,
        cases = p.samples.mapIndexed { i, s -> problemTestView(names, i + 1, s.input, s.output) },
      ),
      group(p, CaseGroup.EDGE, "Edge cases", "Chosen by hand: the smallest input, duplicates, negatives, the bounds.") { edgeCaseView(open, names, it) },
      group(p, CaseGroup.SMALL, "Normal cases", "Random inputs of every shape, answered by the judge's brute force.") { normalCaseView(open, names, it) },
      group(p, CaseGroup.LARGE, "Stress cases", "The statement's largest inputs, to expose a slow algorithm: only timed.") { stressCaseView(names, it) },
    ).filter { it.count > 0 }
    // adoptFirst is true whenever the workspace does not already have this problem open, whether
    // it has a different problem open or none at all.
    return ProblemTestsView(
      groups = groups,
      timeLimitMs = p.timeLimitMs,
      checker = p.checker,
      strength = p.strength,
      adoptFirst = !open,
    )
  }

  override suspend fun runExamples(id: String, request: RunRequest): JudgeReport? {
    val rep = working(id)
    // Only a working copy keyed by CasesKey can be run; any other key is refused with 409 before
    // the language or the code is checked.
    val key = rep.key as? CasesKey
      ?: throw WorkspaceException(409, "Only a problem's examples can be run.")
    val lang = SolutionLanguage.of(request.language)
      ?: throw WorkspaceException(400, "Pick the language your solution is in.")
    // Blank code is refused before any work starts, so no progress notice is raised for it.
    if (request.code.isBlank()) throw WorkspaceException(400, "Write your solution first.")
    val p = problemOf(key.problemId)
    // The run is wrapped in a progress notice tied to the working copy's workspace, and progress
    // is reported under the working copy's id rather than the problem id.
    val report = notifier.during(
      Work("gym-run", "Running your solution", rep.workspace),
      { it?.title.orEmpty() },
    ) {
      bench().run(p, lang, request.code, request.inputs, teller(rep.id, "run"))
    }
    return report
  }

  override suspend fun editExamples(id: String, request: SamplesRequest): ProblemSummary? {
    // This call is made only for its side effect: it must not be dropped, because it checks that
    // the id names a problem before any samples are edited.
    problemOf(id)
    // A refused draft is turned into a 409 so the caller gets the refusal message instead of an
    // unexpected error.
    val edited = try {
      bench().editSamples(id, request.samples)
    } catch (e: DraftRefused) {
      throw WorkspaceException(409, e.message)
    }
    // The stats lookup may find no entry for this problem, so stats can be null when the summary
    // is built.
    val stats = runInterruptible(Dispatchers.IO) { store.problemTries(edited.workspace)[edited.id] }
    return summary(edited, stats)
  }
}
