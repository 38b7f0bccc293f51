/*
 * Assembles a ReleaseView, passing revision, server day and held info through unchanged and
 * indexing rows by their parsed Slot.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.data.HeldInfo
import com.quamevio.bastion.module.excheck.data.ReleaseRow

// What: combines the observed release rows into a complete view model.
//      unknown slots are ignored
internal class ReleaseViewBuilder {
    fun build(
        revision: Int,
        serverToday: Int,
        rows: List<ReleaseRow>,
        heldInfo: HeldInfo,
    ): ReleaseView {
        return ReleaseView(
            revision = revision,
            serverToday = serverToday,
            rowsBySlot = rows.mapNotNull { row -> Slot.of(row.slot)?.to(row) }.toMap(),
            heldInfo = heldInfo,
        )
    }
}
