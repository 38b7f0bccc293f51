package com.quamevio.bastion.module.excheck.files

import com.quamevio.bastion.module.excheck.table.Refusal
import com.quamevio.bastion.module.excheck.table.TableSettings

/**
 * What replacing the table from a file would do.
 */
data class ReplacePlan(
    val going: Int,
    val coming: Int,
    val settings: TableSettings,
    val settingsFromFile: Boolean,
    val refusal: Refusal?,
) {
    /** Says whether the table takes the file's settings or keeps its own. */
    val settingsLine: String
        get() = if (settingsFromFile) "The table takes the file's settings."
        else "The file has no settings: the table keeps its own."
}
