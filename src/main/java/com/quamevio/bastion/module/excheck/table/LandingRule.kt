/*
 * Maps an accepted row's role, lane and claimed table to a Landing: the slot it lands in and
 * whether it counts as a change. An unknown lane gives null, and a gold claim goes to incoming
 * except under the gold role in the "gold" lane.
 */
package com.quamevio.bastion.module.excheck.table

object LandingRule {
    /** The one rule for where an accepted row lands. Standalone always lands a received
     *  row in the incoming table.
     *
     *  [ownChanged] is the caller's own change flag, passed through where the row lands in
     *  own. [fileTable] is the partner's claim about the row; null means nothing was
     *  claimed.
     *
     *  Null from a non-importable lane. */
    fun land(role: Role?, lane: String?, fileTable: String?, ownChanged: Boolean): Landing? {
        // "peer" and "server" are both peer lanes, and fileTable is read only for these two.
        val peerLane = lane == "peer" || lane == "server"
        if (lane != "gold" && lane != "team" && !peerLane) return null
        // The gold lane, or a peer lane whose row claims the gold table.
        val goldClaim = lane == "gold" || (peerLane && fileTable == "gold")
        return when (role) {
            Role.STANDALONE -> Landing(Slot.INCOMING, false)
            Role.MEMBER -> if (goldClaim) Landing(Slot.INCOMING, false)
                else Landing(Slot.OWN, false)
            Role.LEAD -> when {
                goldClaim -> Landing(Slot.INCOMING, false)
                // A peer's row lands in own and is held.
                peerLane -> Landing(Slot.OWN, true)
                else -> Landing(Slot.OWN, ownChanged)
            }
            // Only the gold lane lands in the gold table's own slot.
            Role.GOLD -> if (lane == "gold") Landing(Slot.OWN, ownChanged)
                else Landing(Slot.INCOMING, false)
            // With no role, a gold claim lands in incoming and anything else lands in own with
            // ownChanged, so lane "team" with ownChanged true gives Landing(OWN, true).
            null -> if (goldClaim) Landing(Slot.INCOMING, false) else Landing(Slot.OWN, ownChanged)
        }
    }
}
