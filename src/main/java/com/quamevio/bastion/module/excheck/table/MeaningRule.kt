package com.quamevio.bastion.module.excheck.table

/**
 * Reads what the editor wrote in the meaning column. A meaning is one line of text; the spaces around
 * it are dropped. Two meanings that differ only in case or in the runs of spaces inside them are
 * one meaning, so no two rows of a table may hold them ([compareKey]).
 */
object MeaningRule {

    private val SPACES = Regex("\\s+")

    fun read(input: String): Checked<String> {
        val meaning = input.trim()
        // A table file and the log keep one meaning per line, so a line break would split it.
        return when {
            meaning.isEmpty() -> Checked.Refused(Refusal(Refusal.Code.MEANING_EMPTY, "Type what this row means."))
            meaning.any { it == '\n' || it == '\r' } -> Checked.Refused(Refusal(Refusal.Code.MEANING_LINE_BREAK,
                "A meaning is one line: leave out the line breaks."))
            else -> Checked.Ok(meaning)
        }
    }

    /** The form two meanings are compared in, stored as mappings.meaningKey: "High  Risk " gives "high risk". */
    fun compareKey(meaning: String): String = meaning.trim().replace(SPACES, " ").lowercase()
}
