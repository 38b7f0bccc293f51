/*
 * Filters table rows by a trimmed query. A row matches when its meaning or its word key contains
 * the query, ignoring case, or when its emoji key contains the query after presentation selectors
 * are stripped from both. The hits can then be sorted by meaning.
 */
package com.quamevio.bastion.module.excheck.message

import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.TableRow

/**
 * Finds rows by their key and meaning.
 *
 * Searches each row's meaning and its key: the emoji's glyph or the checklist word.
 */
internal object TableSearch {

    /** Filters [rows] by [query] and optionally orders the result alphabetically. */
    fun find(rows: List<TableRow>, query: String, sortByName: Boolean): List<TableRow> {
        val trimmed = query.trim()
        // A blank query returns the input unchanged and unsorted, even when sortByName is true.
        if (trimmed.isEmpty()) return rows
        // A query made only of selectors leaves this empty, and the isNotEmpty check then stops it
        // from matching every emoji key.
        val needlePlain = trimmed.plain()
        val needleFolded = trimmed.lowercase()
        val hits = rows.filter { row ->
            row.meaning.lowercase().contains(needleFolded) ||
                when (val key = row.key) {
                    is Key.Word -> key.text.lowercase().contains(needleFolded)
                    is Key.Emoji -> needlePlain.isNotEmpty() &&
                        key.text.plain().contains(needlePlain)
                }
        }
        // The sort is stable, so rows whose meanings differ only in case keep their filtered
        // order.
        return if (sortByName) hits.sortedWith(compareBy(String.CASE_INSENSITIVE_ORDER) { it.meaning }) else hits
    }

    /**
     * Folds away emoji presentation selectors so a query typed without them still finds the
     * glyph.
     */
    private fun String.plain(): String =
        replace("\uFE0F", "").replace("\uFE0E", "")
}
