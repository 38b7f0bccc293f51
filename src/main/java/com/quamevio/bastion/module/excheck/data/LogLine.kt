/*
 * Describes one recorded action as a flat data class: `at` timestamps it, `kind` names the action
 * using the constants below, and each nullable field holds a detail only when that kind uses it,
 * otherwise defaulting to null. `id` defaults to 0 when not given.
 */
package com.quamevio.bastion.module.excheck.data

// One line of what this device has done.

data class LogLine(
    val id: Long = 0,
    val at: Long,
    val kind: String,
    val recordId: String? = null,
    val keyText: String? = null,
    val oldKeyText: String? = null,
    val oldValue: String? = null,
    val newValue: String? = null,
    val setting: String? = null,
    val summary: String? = null,
    val message: String? = null,
    val meanings: String? = null,
    val via: String? = null,
    val targetApp: String? = null,
    val pieces: String? = null,
    // "own" unless set otherwise.
    val slot: String = "own",
) {
    companion object {
        /**
         * Values for `kind`; each is a fixed lowercase string, so stored lines must match these
         * exact texts.
         */
        const val MESSAGE = "message"
        const val MERGED = "merged"
        const val FILE_LOADED = "file_loaded"
        const val LINKS_CHANGED = "links_changed"
        const val CLEARED = "cleared"
        const val HELD = "held"
        const val RELEASE_APPLIED = "release_applied"
        // The held comparison's outcomes — kept set aside, a
        // new one took its place, or the decision was withdrawn.
        const val HELD_KEPT = "held_kept"
        const val HELD_REPLACED = "held_replaced"
        const val WITHDRAWN = "withdrawn"
        const val STARTED_AFRESH = "started_afresh"
        const val SWITCHED = "switched"
        const val SETTING_CHANGED = "setting_changed"
        const val REPLACED = "replaced"
        const val ROW_CHANGED = "row_changed"
        const val ROW_ADDED = "row_added"
        const val ROW_DELETED = "row_deleted"
        // How a slip was sent.
        const val VIA_SHARED = "shared"
        const val VIA_COPIED = "copied"
        /**
         * The constant's name differs from its stored text "share_sheet", so comparisons must use
         * the constant, not its name.
         */
        const val VIA_SHEET_NO_APP = "share_sheet"
        // Settings keys.
        const val SETTING_TIME = "time"
        const val SETTING_DELIMITER = "delimiter"
        const val SETTING_JOIN_W = "join_w"
        const val SETTING_JOIN_E = "join_e"
    }
}
