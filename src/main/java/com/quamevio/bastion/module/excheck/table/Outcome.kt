package com.quamevio.bastion.module.excheck.table

/** What one change to a table came to. */
sealed interface Outcome {
    data class Refused(val refusal: Refusal) : Outcome
    /** Nothing needed changing; nothing was written or logged. */
    data object Unchanged : Outcome
    data class Added(val row: TableRow, val warnings: List<Warning>) : Outcome
    data class Changed(val row: TableRow, val warnings: List<Warning>) : Outcome
    data class Deleted(val row: TableRow) : Outcome
    /** [rows] is how many rows went. */
    data class Cleared(val rows: Int) : Outcome
    data class SettingsChanged(val settings: TableSettings) : Outcome
    data class Imported(val summary: String) : Outcome
}
