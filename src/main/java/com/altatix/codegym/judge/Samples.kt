package com.altatix.codegym.judge

/**
 * Reads sample inputs and outputs out of a problem statement.
 *
 * A bare "Input" or "Output" label only counts below an examples heading, or when it
 * carries a sample/example prefix or a number or "copy" after it. A label with text
 * after its colon holds that text inline. A stop heading such as "Notes" or
 * "Explanation", or another examples heading, ends the text being read. Inputs and
 * outputs are paired in order, and pairs with a blank side are dropped.
 */
object Samples {
    fun read(statement: String): List<Sample> {
        val lines = statement.lines()
        // Only the first examples heading counts; -1 when none, so no line is below it.
        val heading = lines.indexOfFirst { EXAMPLES.matches(it.trim()) }
        val inputs = mutableListOf<String>()
        val outputs = mutableListOf<String>()
        var into: MutableList<String>? = null
        var block = mutableListOf<String>()

        fun close() {
            // Blank lines at either end of a block are dropped, but inner blank lines are kept.
            into?.add(block.dropWhile { it.isBlank() }.dropLastWhile { it.isBlank() }.joinToString("\n"))
            into = null
            block = mutableListOf()
        }

        fun label(line: String, inExamples: Boolean, regex: Regex): Boolean {
            val match = regex.matchEntire(line) ?: return false
            // A bare label counts only below the heading; a prefix or a number or "copy" suffix
            // lets it count anywhere.
            return inExamples || match.groupValues[1].isNotEmpty() || match.groupValues[2].isNotEmpty()
        }

        lines.forEachIndexed { n, raw ->
            val line = raw.trim()
            // Lines strictly after the heading; the heading line itself is not inside.
            val inExamples = heading in 0 until n
            val inline = INLINE.matchEntire(line)

            when {
                // Checked before the bare labels so "Input: 3 4" keeps its text as the first block
                // line.
                inline != null -> {
                    close()
                    into = if (inline.groupValues[1].equals("input", ignoreCase = true)) {
                        inputs
                    } else {
                        outputs
                    }
                    block.add(inline.groupValues[2])
                }
                label(line, inExamples, INPUT) -> {
                    close()
                    into = inputs
                }
                label(line, inExamples, OUTPUT) -> {
                    close()
                    into = outputs
                }
                // Ends the current block without opening another, so later lines are ignored until
                // the next label.
                STOP.matches(line) || EXAMPLES.matches(line) -> close()
                else -> into?.let { block.add(raw.trimEnd()) }
            }
        }
        // Flushes a block still open when the statement ends.
        close()

        // zip pairs by position and drops extras, so three inputs and two outputs give two pairs.
        return inputs.zip(outputs)
            .filter { (input, output) -> input.isNotBlank() && output.isNotBlank() }
            .map { (input, output) ->
                Sample(
                    input = input + "\n",
                    output = output + "\n",
                )
            }
    }

    private val INLINE =
        Regex(
            "^(?:(?:sample|example)\\s*)?(input|output)\\s*(?:#?\\d+)?\\s*:\\s*(\\S.*)$",
            RegexOption.IGNORE_CASE,
        )
    private val EXAMPLES =
        Regex(
            "^(examples?|samples?|sample tests?|sample cases?)\\s*(#?\\d+)?\\s*:?$",
            RegexOption.IGNORE_CASE,
        )
    /**
     * "Sample Input 2:" and "Input copy" match; "Input size" does not.
     */
    private val INPUT = Regex("^(sample|example)?\\s*input(\\s*(copy|#?\\d+))?\\s*:?$", RegexOption.IGNORE_CASE)
    private val OUTPUT = Regex("^(sample|example)?\\s*output(\\s*(copy|#?\\d+))?\\s*:?$", RegexOption.IGNORE_CASE)
    /**
     * Anything may follow the word after a space, so "Note that n is even" also stops reading.
     */
    private val STOP =
        Regex(
            "^(notes?|explanation|constraints|scoring|hints?|tutorial|follow-up)\\s*\\d*\\s*:?(\\s.*)?$",
            RegexOption.IGNORE_CASE,
        )
}
