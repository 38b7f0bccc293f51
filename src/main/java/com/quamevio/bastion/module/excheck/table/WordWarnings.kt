/*
 * Builds a warning, never a refusal, when a code word and other code words contain one another,
 * naming the overlapping words as the warning's rows.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * Two code words where one holds the other — "MOON" and "MOONSCAPE".
 *
 * Nothing is stopped; the result is only a warning. When no code-word joiner is set, the message
 * also suggests one.
 */
object WordWarnings {

    fun about(word: Key.Word, others: List<Key.Word>, settings: TableSettings): Warning? {
        val mine = word.text.lowercase()
        // Case-insensitive containment in either direction, skipping the word's own record: "moon"
        // against "MOONSCAPE" matches, and the original texts are kept.
        val overlapping = others
            .filter { it.recordId != word.recordId }
            .filter { o -> val t = o.text.lowercase(); t.contains(mine) || mine.contains(t) }
            .map { it.text }
        if (overlapping.isEmpty()) return null
        // The joiner hint is appended only when joinW is empty.
        val joined = if (settings.joinW.isEmpty())
            " A code-word joiner (a space, for example) keeps them apart when two code words stand " +
            "next to each other." else ""
        return Warning(
            "${word.text} and ${overlapping.joinToString(", ")}: one holds the other, so in a message they " +
            "can run together, and Decode can only offer both readings." + joined,
            rows = overlapping,
        )
    }
}
