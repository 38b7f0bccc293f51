/*
 * Turns a slot and the member's role into the label, filename part, title and editability the
 * table views show. The label is the one source that the filename and the title derive from, so
 * changing a label also changes the filenames and titles built on it.
 */
package com.quamevio.bastion.module.excheck.table

/** Display names for the two slots, depending on the member's role. */
internal object SlotNames {
    const val MINE = "MINE"
    const val RECEIVED = "RECEIVED"
    const val GOLD = "GOLD"
    const val TEAM = "TEAM"
    const val REVIEW = "REVIEW"

    /**
     * The table name for a slot, seen from this member's standpoint: the own slot shows the role's own
     * name, the incoming slot shows the counterpart's, and for a Gold the incoming copies read as REVIEW.
     */
    fun label(slot: Slot, role: Role?): String = when (slot) {
        // A null role or an unlisted role, such as STANDALONE, falls to the else branches: MINE
        // here, and RECEIVED for the incoming slot.
        Slot.OWN -> when (role) {
            Role.MEMBER, Role.LEAD -> TEAM
            Role.GOLD -> GOLD
            else -> MINE
        }
        Slot.INCOMING -> when (role) {
            Role.MEMBER, Role.LEAD -> GOLD
            Role.GOLD -> REVIEW
            else -> RECEIVED
        }
    }

    /** Whether the member may change this slot: only the own slot, and only for a Lead, a Gold or a standalone. */
    fun editable(slot: Slot, role: Role?): Boolean =
        slot == Slot.OWN && role in setOf(Role.LEAD, Role.GOLD, Role.STANDALONE)

    /** Which table a rendered file is of, for the filename: the slot's label in lower case. */
    fun fileTable(slot: Slot, role: Role?): String = label(slot, role).lowercase()

    /**
     * The title painted over a slot's table. A review table is named after [reviewTeam] when one is given
     * and not blank.
     */
    fun title(slot: Slot, role: Role?, reviewTeam: String? = null): String {
        val name = label(slot, role)
        // The title keys on the label, not the slot, so a Member's incoming slot is labelled GOLD
        // and titled "EXCHECK gold table".
        return when (name) {
            MINE -> "EXCHECK table"
            // With reviewTeam "Alpha" this gives "EXCHECK Alpha's table"; a null or
            // whitespace-only team gives "EXCHECK review table".
            REVIEW -> reviewTeam?.takeIf { it.isNotBlank() }?.let { "EXCHECK $it's table" } ?: "EXCHECK review table"
            else -> "EXCHECK ${name.lowercase()} table"
        }
    }

    /**
     * The slot a per-slot dialog starts on when opened bare: the own slot, unless it is empty and the
     * incoming slot is not.
     */
    fun defaultActive(ownRows: Int, incomingRows: Int): Slot =
        if (ownRows > 0 || incomingRows == 0) Slot.OWN else Slot.INCOMING
}
