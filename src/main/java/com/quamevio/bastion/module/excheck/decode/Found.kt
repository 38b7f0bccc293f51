/*
 * Models the pieces a decoded message splits into. Each piece is one case of a sealed interface,
 * so a `when` over Found must cover all five kinds.
 */
package com.quamevio.bastion.module.excheck.decode

import com.quamevio.bastion.module.excheck.table.TableRow

/** One piece of a decoded message: an exact hit, a near miss, a guess among several, or plain text. */
sealed interface Found {
    /** A piece of text that did not match a table row exactly, but was close to one. */
    data class NotExact(val row: TableRow, val text: String, val within: String) : Found

    /** [text] is not a table row or meaning. */
    data class Plain(val text: String) : Found

    /** Several rows are candidates for [text]. */
    data class Ambiguous(val candidates: List<TableRow>, val text: String, val within: String) : Found

    /** Separator text between the other pieces. */
    data class Separator(val text: String) : Found

    /**
     * A piece that matched a table row exactly. Unlike NotExact and Ambiguous, it carries no
     * within text.
     */
    data class Exact(val row: TableRow, val text: String) : Found
}
