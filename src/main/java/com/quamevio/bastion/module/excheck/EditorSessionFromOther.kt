/*
 * Passes the file in the INCOMING slot to look, tagged OTHER, with a label built from that slot's
 * name.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context

import com.quamevio.bastion.module.excheck.table.Releases
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.SlotNames
import com.quamevio.bastion.module.excheck.table.Tables

internal suspend fun EditorSession.fromOther(app: Context, merging: Boolean) {
    val file = Releases.get(app).asFile(Slot.INCOMING)
    // The label's wording comes from SlotNames, given the slot and the role Tables reports for
    // this app.
    look(app, "the ${SlotNames.label(Slot.INCOMING, Tables.role(app))} table", file,
        merging, EditorSession.Origin.OTHER)
}
