/*
 * Models the one stored settings row of the table database. Building a row without an explicit id
 * fills in the fixed key ONLY, so every write targets that same row.
 */
package com.quamevio.bastion.module.excheck.data

/**
 * The state row of the module's internal table database. There is exactly one row,
 * `id = 1`.
 *
 * It holds the table's settings (`delimiter`, `joinE`, `joinW`, `timeFormat`) and the
 * `lastUpdated*` pair.
 */
data class TableStateRow(
    /** Always [ONLY]. */
    val id: Int = ONLY,
    val delimiter: String,
    val joinE: String,
    val joinW: String,
    val timeFormat: String,
    /** Null until set. */
    val lastUpdated: Long?,
    val lastUpdatedImported: Boolean = false,
) {
    /**
     * Keeps the fixed key in one place, so the default id and any lookup of the row use the same
     * constant.
     */
    companion object {
        /** The one singleton row. */
        const val ONLY = 1
    }
}
