package com.quamevio.bastion.module.excheck.table

/** One table as read at one moment: its rows in order, its settings and its last-updated mark. */
data class TableSnapshot(
    val rows: List<TableRow>,
    val settings: TableSettings,
    /** Null until the table is first changed or imported. */
    val lastUpdated: Long?,
    /** Whether [lastUpdated] came with an imported table rather than from an edit here. */
    val lastUpdatedImported: Boolean,
    val slot: Slot,
)
