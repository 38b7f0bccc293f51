package com.quamevio.bastion.module.excheck.data

import com.quamevio.bastion.module.excheck.table.TableSnapshot

/** What is in the table DB right now, as the UI must distinguish it. */
sealed interface TableView {
    /** A table is loaded. */
    data class Shown(val table: TableSnapshot) : TableView

    /** No table is available. */
    data object Unavailable : TableView
}
