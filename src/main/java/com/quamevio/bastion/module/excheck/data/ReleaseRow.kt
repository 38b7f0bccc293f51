/*
 * Holds one slot's active released table as a plain value: where it came from, the accepted pack's
 * data ID, the peer's announced details, and when it was released, received and withdrawn.
 * Optional fields default to null and both flags start false, so a row built from only slot,
 * origin, dataId and receivedAt is an active release that is neither changed here nor
 * acknowledged.
 */
package com.quamevio.bastion.module.excheck.data

/**
 * One active released table for one slot.
 *
 * @property slot The slot this release fills.
 * @property origin Where the release came from, e.g. [ORIGIN_FILE].
 * @property dataId The accepted pack's data ID for this slot.
 * @property callsign Peer name as announced; null when absent.
 * @property role Peer self-label as announced; null when absent.
 * @property team Peer team as announced; null when absent.
 * @property releasedAt When the peer released it; null when unknown.
 * @property receivedAt When the app accepted a pack into this slot.
 * @property fileName Source file name for file-sourced rows.
 * @property withdrawnAt When the release was withdrawn; null while active.
 * @property changedHere Whether the release was marked as changed here.
 * @property noticeSeen Whether the change notice has been acknowledged.
 */
data class ReleaseRow(
    val slot: String,
    val origin: String,
    val dataId: String?,
    val callsign: String? = null,
    val role: String? = null,
    val team: String? = null,
    val releasedAt: Long? = null,
    val receivedAt: Long,
    val fileName: String? = null,
    val withdrawnAt: Long? = null,
    val changedHere: Boolean = false,
    val noticeSeen: Boolean = false,
) {
    companion object {
        /**
         * This is the origin value for releases read from a file, the case where fileName is
         * filled.
         */
        const val ORIGIN_FILE = "file"
    }
}
