/*
 * The rules for starting a table again from a file when the stored one cannot be opened: nothing
 * of the old table can be read, so the file is planned against an empty table.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.files.ImportPlanner
import com.quamevio.bastion.module.excheck.files.ImportResult
import com.quamevio.bastion.module.excheck.files.ReplacePlan
import com.quamevio.bastion.module.excheck.files.TableFile

/** Plans and words a recovery from a file. */
object RecoveryRule {

    /** The table that could not be opened counts as empty, with the default settings. */
    private val NOTHING = TableSnapshot(emptyList(), TableSettings(), null, false, Slot.OWN)

    /** What replacing the unreadable table with [file] would do, for the question. */
    fun plan(file: TableFile): ReplacePlan = ImportPlanner.planReplace(NOTHING, file)

    /** The rows and settings [file] gives, or the refusal; one of the two is null. */
    fun result(file: TableFile): Pair<ImportResult?, Refusal?> = ImportPlanner.replace(NOTHING, file)

    /** The line shown once the table started again from the file called [name]. */
    fun startedFromFile(name: String?): String =
        "Started the table again from " + (name?.let { "the file $it" } ?: "a file") +
            ". The table that could not be opened was removed, with its log."
}
