package com.quamevio.bastion.module.excheck.files

import com.quamevio.bastion.module.excheck.table.TableSettings

/**
 * What bringing a file in leaves: the table's rows in order, its settings, and the summary said
 * and logged.
 */
data class ImportResult(
    val rows: List<ImportedRow>,
    val settings: TableSettings,
    val summary: String,
)
