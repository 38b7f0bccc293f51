package com.quamevio.bastion.module.excheck.table

/** One row of a table as the screens see it: its key, what it means, and where it stands. */
data class TableRow(
    val recordId: String,
    val key: Key,
    val meaning: String,
    /** Rows are shown in this order, 1 first. */
    val position: Long,
)
