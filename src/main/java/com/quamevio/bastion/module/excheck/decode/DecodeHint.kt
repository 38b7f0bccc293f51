/*
 * Builds the cross-table hint. It decodes the input against the other table, keeps exact matches
 * whose record ids the active table lacks, and turns their keys into one sentence for the decode
 * panel. The list that otherKeys returns is what words takes, along with the other table's label.
 */
package com.quamevio.bastion.module.excheck.decode

import com.quamevio.bastion.module.excheck.table.TableRow
import com.quamevio.bastion.module.excheck.table.TableSettings

/**
 * The hint the decode panel shows when keys in the input are found not in the
 * active table but in the other one.
 */
object DecodeHint {
    /**
     * The keys of the OTHER table found in [input] that the [active] table lacks —
     * empty when [other] is empty or [input] is blank.
     */
    fun otherKeys(
        input: String,
        active: List<TableRow>,
        other: List<TableRow>,
        otherSettings: TableSettings,
    ): List<String> {
        // Returns early so that nothing is decoded when there is no other table to match or no
        // text to read.
        if (other.isEmpty() || input.isBlank()) return emptyList()
        // Rows are compared by record id, not by key text. A Set makes each membership check cheap
        // while the matches are filtered.
        val ours = active.map { it.key.recordId }.toSet()
        // Only exact matches count, so partial and separator pieces are dropped. distinct keeps
        // the order in which keys first appear, so input reading A B A, with both keys missing
        // from the active table, yields A, B.
        return Decoder.decode(input, other, otherSettings).fields.asSequence()
            .flatMap { it.pieces.asSequence() }
            .filterIsInstance<Found.Exact>()
            .map { it.row }
            .filter { it.key.recordId !in ours }
            .map { it.key.text }
            .distinct()
            .toList()
    }

    /**
     * `<keys> — not in this table, but in the <label> table. Switch in Settings to
     * read it.`
     */
    fun words(keys: List<String>, otherLabel: String): String =
        keys.joinToString(", ") +
            " \u2014 not in this table, but in the $otherLabel table. Switch in Settings to read " +
            (if (keys.size == 1) "it." else "them.")
}
