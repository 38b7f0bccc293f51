/*
 * Lists the link kinds in a fixed order whose ordinals decide how links sort, and of maps a stored
 * string back, giving null when unknown.
 */
package com.quamevio.bastion.module.excheck.table

/** The things a row may carry a pointer to, with the wording a person reads for each. */
enum class LinkKind(val stored: String, val noun: String, val action: String) {
    DOCUMENT("document", "document", "View document"),
    WAYPOINT("waypoint", "waypoint", "View on map"),
    TOOL("tool", "tool", "Open tool");

    companion object {
        fun of(stored: String): LinkKind? = entries.find { it.stored == stored }
    }
}
