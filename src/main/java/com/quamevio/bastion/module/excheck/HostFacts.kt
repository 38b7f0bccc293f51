/*
 * Keeps the host-reported facts in Compose snapshot state, so anything reading them recomposes
 * when they change. learn replaces all three facts from the host's info and identity bundles.
 * linksGranted, linkLifecycle and accessFor are worked out on every read from the current values,
 * so they never lag behind. Until learn runs, grants are empty, the level is zero and access is
 * what AccessRule gives for a null identity.
 */
package com.quamevio.bastion.module.excheck

import android.os.Bundle
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.AccessRule
import com.quamevio.bastion.module.excheck.table.Slot

/**
 * The module's cache of what the host has reported — the contract rungs the host holds for
 * us, whose table this is, and the contract level the host reports for itself.
 *
 * Observable state: each value is held in Compose snapshot state.
 */
object HostFacts {
    /** Contract rungs the host currently holds for us. None until a host has been reached. */
    var granted: Set<String> by mutableStateOf(emptySet())
        /**
         * Writes come only through learn or setForTest.
         */
        private set

    /** Whose table this is, and whether this user may edit it. */
    var access: Access by mutableStateOf(AccessRule.fromIdentity(null, null))
        private set

    /** The contract level the host reports for itself. Zero until a host has been reached. */
    var hostLevel: Int by mutableIntStateOf(0)
        private set

    /** Is the linking contract held? False until a host has been reached. */
    val linksGranted: Boolean get() = granted.contains("links")

    /**
     * Whether any write to [slot] may be offered. A user who may edit is still refused a slot
     * that is not the module's own; otherwise the current [access] is returned as it is.
     */
    fun accessFor(slot: Slot): Access =
        if (slot != Slot.OWN && access.canEdit) {
            // Only an access that can edit, paired with a slot other than OWN, is replaced here.
            // An access that already cannot edit keeps its own reason.
            val reason = "This table is not yours to change. Switch to your own table in " +
                "Settings, or merge this one into yours in the editor."
            Access(canEdit = false, reason = reason)
        } else access

    /** The smart-linking lifecycle is offered only when the host reports level 2 or above and holds `links`. */
    val linkLifecycle: Boolean get() = hostLevel >= 2 && linksGranted

    /**
     * Learn a host's facts — the fetched info and its identity. Missing grants clear the
     * previous ones rather than keeping them.
     */
    fun learn(info: Bundle, identity: Bundle) {
        // A missing "granted" list becomes an empty set, and repeated rungs collapse to one.
        granted = info.getStringArrayList("granted").orEmpty().toSet()
        access = AccessRule.fromIdentity(identity.status, identity.getString("role"))
        // An absent level reads as zero. linkLifecycle needs at least 2, so level 1 with "links"
        // granted still gives false.
        hostLevel = info.getInt("contractLevel", 0)
    }

    /** Test seam. */
    fun setForTest(granted: Set<String>, access: Access, hostLevel: Int = this.hostLevel) {
        // hostLevel defaults to its current value, so a test may change only grants and access.
        this.granted = granted
        this.access = access
        this.hostLevel = hostLevel
    }
}
