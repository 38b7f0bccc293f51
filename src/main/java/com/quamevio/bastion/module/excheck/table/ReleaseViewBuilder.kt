/*
 * Assembles a ReleaseView, passing the row counts and held info through unchanged and
 * indexing rows by their parsed Slot.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.data.HeldInfo
import com.quamevio.bastion.module.excheck.data.ReleaseRow

// Combines the observed release rows into a complete view model; unknown slots are ignored.
internal class ReleaseViewBuilder {
    fun build(
        ownRows: Int,
        incomingRows: Int,
        rows: List<ReleaseRow>,
        heldInfo: HeldInfo?,
    ): ReleaseView {
        return ReleaseView(
            ownRows = ownRows,
            incomingRows = incomingRows,
            releases = rows.mapNotNull { row -> Slot.of(row.slot)?.to(row) }.toMap(),
            held = heldInfo,
        )
    }
}
