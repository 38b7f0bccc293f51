/*
 * Checks an imported table text against the format, module and data version this module reads, and
 * returns either the parsed file or a refusal text, never both. The other helpers read a release
 * row to tell whether the local table changed since its release. They also compare the rows before
 * and after an import, matched by record ID, to fill the report's counts. The object keeps no
 * state, so its functions can be called in any order.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.data.ReleaseRow
import com.quamevio.bastion.module.excheck.files.ImportResult
import com.quamevio.bastion.module.excheck.files.TableFile
import com.quamevio.bastion.module.excheck.files.TableFiles

/**
 * The rules about the table's release: reading an import, whether the own table changed, and the counts for the
 * report. Refusals are told as texts, never as raw numbers.
 */
object ReleaseRule {

    /**
     * In read, a file naming another module is refused, while a file naming no module at all is
     * still taken.
     */
    const val MODULE = "excheck"

    /** Named causes for refusing a table. */
    const val NOT_A_TABLE = "The file is not an EXCHECK table."
    const val TOO_LARGE = "The file is larger than EXCHECK reads (1 MB)."
    const val UNKNOWN_LANE = "EXCHECK does not know where this table came from."
    const val SETTINGS_CLASH = "The table's settings clash with its own rows."
    const val MERGE_NOT_TAKEN = "EXCHECK does not merge a table handed over by BASTION: it replaces its copy of that table, or holds it for you to decide."

    /**
     * The table read out of an import: the file and, on a refusal, the text for the cause. A requested or named data
     * version above 1 is refused as a newer table.
     */
    fun read(text: String, requested: Int?): Pair<TableFile?, String?> {
        // The requested version is checked before any parsing, so a request for version 2 is
        // refused with the newer text naming 2, whatever the text holds.
        if (requested != null && requested > 1) return null to newer(requested)
        val file = TableFiles.read(text)
        val ours = file.format == TableFile.Format.EXCHECK_JSON &&
            (file.module == null || file.module == MODULE)
        if (!ours) return null to NOT_A_TABLE
        val version = file.schemaVersion
        // A schema version that is missing, or 1 or lower, passes; a version of 3 is refused with
        // the newer text naming 3.
        return if (version != null && version > TableFiles.SCHEMA_VERSION) null to newer(version)
        else file to null
    }

    private fun newer(found: Int) =
        "The table was written by a newer EXCHECK (data version $found; this one reads 1). Update EXCHECK."

    /**
     * Whether this device changed its table itself since its last release, read from its release row; without one,
     * whether it holds own rows.
     */
    fun ownChanged(release: ReleaseRow?, ownRows: Int): Boolean = release?.changedHere ?: (ownRows > 0)

    /**
     * Whether the release holds [dataId], is not withdrawn and was not changed here since.
     */
    fun unchanged(release: ReleaseRow?, dataId: String): Boolean =
        release != null && release.dataId == dataId && release.withdrawnAt == null && !release.changedHere

    /**
     * The report's counts from the tables before and after the import, matched by record ID. A row is changed if its
     * key text or meaning differ, or if the import carries links that differ from the current ones; an import row
     * without links leaves them out of the comparison.
     */
    fun counts(before: List<TableRow>, links: Map<String, List<LinkRef>>, after: ImportResult): ReleaseCounts {
        // With duplicate record IDs in before, associateBy keeps the last row for each ID.
        val known = before.associateBy { it.key.recordId }
        var added = 0
        var changed = 0
        var unchanged = 0
        after.rows.forEach { incoming ->
            val old = known[incoming.recordId]
            when {
                // The branches are tried in order, so a row whose key text or meaning differ
                // counts as changed before its links are looked at.
                old == null -> added++
                old.key.text != incoming.key.text || old.meaning != incoming.meaning -> changed++
                incoming.links == null -> unchanged++
                LinkRules.sorted(incoming.links) != LinkRules.sorted(links[old.recordId].orEmpty()) -> changed++
                else -> unchanged++
            }
        }
        val incomingIds = after.rows.map { it.recordId }.toSet()
        // Before rows A, B, C and import rows B, D give one added (D) and two removed (A, C), and
        // B counts as changed or unchanged.
        val removed = before.count { it.key.recordId !in incomingIds }
        return ReleaseCounts(added, changed, removed, unchanged)
    }
}
