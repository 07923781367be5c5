/*
 * Turns one candidate function into a rep where the learner writes its body back. The maker first
 * hollows the code and gathers probes, which are recorded inputs with their outcomes. Up to four
 * probes are shown as examples and the remaining ones are kept back as hidden checks. The answer
 * key holds the original text, every probe, up to three related test files and generated hints. A
 * null result means there is no hollow or fewer than two probes. Failures while looking up tests
 * or call sites become empty lists and never block the rep.
 */
package com.altatix.codegym.make

import com.altatix.codegym.wire.CallSite
import com.altatix.codegym.wire.Example
import com.altatix.codegym.wire.RepBrief
import com.altatix.workspace.CodeIndex
import com.altatix.workspace.TestFinder
import kotlin.random.Random

class RebuildMaker(private val index: CodeIndex) : RepMaker {

    override fun make(c: Candidate, random: Random): MadeRep? {
        val hollow = Hollow.of(c.text, c.language) ?: return null
        val probes = Probes(index).find(c, random).take(MAX_PROBES)
        if (probes.size < 2) return null                    // nothing to hold the rep to

        // Shown probes are a prefix of the probe list. With 10 probes, 4 are shown and 6 are
        // hidden. With 3 probes, all 3 are shown and none are hidden.
        val shown = probes.take(SHOWN)
        // Named test files come before files that merely mention the name, duplicates are removed
        // and at most three are kept. Any exception leaves the list empty, which sets hasTests to
        // false and drops the tests clause from gradedBy.
        val tests = runCatching {
            val found = TestFinder(index).find(c.name, 3)
            (found.named + found.mentioning.map { it.file }).distinct().take(3)
        }.getOrDefault(emptyList())

        // Call sites inside the candidate's own line range, such as recursive calls, are dropped
        // before the first three are kept. A missing reference entry or a thrown lookup both give
        // no call sites.
        val sites = runCatching { index.references(c.symbol.id)?.sites.orEmpty() }
            .getOrDefault(emptyList())
            .filterNot { it.file == c.file && it.line in c.startLine..c.endLine }
            .take(3).map { CallSite(it.file, it.line, it.caller, it.code) }

        val brief = RepBrief(
            title = "Rebuild ${c.name}",
            task = "Write ${c.name}'s body back. Its declaration, its callers and what it does " +
                "for a few inputs are below. Write your plan first.",
            gradedBy = "The app's evaluator runs your version on these examples and " +
                "${probes.size - shown.size} hidden ones${if (tests.isNotEmpty()) ", or its tests pass on it in the sandbox." else "."}",
            file = c.file,
            symbol = c.name,
            symbolId = c.symbol.id,
            language = c.language,
            startLine = c.startLine,
            endLine = c.endLine,
            code = hollow,
            examples = shown.map { Example(it.inputs, it.outcome) },
            hiddenChecks = probes.size - shown.size,
            callSites = sites,
            hasTests = tests.isNotEmpty(),
        )

        // The key keeps all probes plus the count shown, so the grader can tell the visible prefix
        // from the hidden ones.
        return MadeRep(
            candidate = c,
            difficulty = Difficulty.of(c),
            brief = brief,
            key = CodeKey(
                original = c.text,
                probes = probes,
                shown = shown.size,
                tests = tests,
                hints = hints(c),
            ),
        )
    }

    /**
     * Branches and loops are counted from block kinds. One branch and two loops read "1 branch and
     * 2 loops". The third hint is left out when every block has the kind "entry".
     */
    private fun hints(c: Candidate): List<String> {
        val branches = c.structure.blocks.count { it.kind == "branch" }
        val loops = c.structure.blocks.count { it.kind == "loop" }
        return listOfNotNull(
            "The original is ${c.lines} lines with $branches branch${if (branches == 1) "" else "es"} " +
                "and $loops loop${if (loops == 1) "" else "s"}.",
            if (c.calls.isEmpty()) "It calls no other function the index knows of."
            else "It calls " + c.calls.joinToString(", ") { "`$it`" } + ".",
            c.structure.blocks.firstOrNull { it.kind != "entry" }
                ?.let { "It begins with `${it.text.trim()}`." },
        )
    }

    companion object {
        const val MAX_PROBES = 10
        const val SHOWN = 4
    }
}
