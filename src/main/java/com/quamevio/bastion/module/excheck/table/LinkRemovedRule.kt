/*
 * Decides how far a reported link removal reaches, from its reason and the caller's role, and asks
 * SlotNames.editable whether that role may edit the own table.
 */
package com.quamevio.bastion.module.excheck.table

object LinkRemovedRule {
    /** What the receiving table does when a link is reported removed. A recall, or a
     *  report without a reason, reaches every table; a removal reaches only the own table,
     *  and only when the role may edit it. */
    fun action(reason: String?, role: Role?): Action = when (reason) {
        null, "recalled" -> Action.EVERYWHERE
        "removed" -> if (SlotNames.editable(Slot.OWN, role)) Action.OWN_TABLE else Action.NOTHING
        // An unknown reason destroys no data.
        else -> Action.NOTHING
    }

    enum class Action { EVERYWHERE, OWN_TABLE, NOTHING }
}
