/*
 * Carries one set-aside comparison as plain values: who it concerns, when it was released and
 * received, why it was held and its full content text.
 */
package com.quamevio.bastion.module.excheck.data

// The held comparison. Only ever one (ONLY). `reason` is "changed"
// or "received"; `receivedAt` dates the arrival.

data class HeldRow(
    val id: Int = HeldRow.ONLY,
    val dataId: String,
    val lane: String?,
    val callsign: String?,
    val role: String?,
    val team: String?,
    val releasedAt: Long?,
    val receivedAt: Long,
    val reason: String,
    val content: String,
) {
    companion object {
        /**
         * Default for `id`, so rows built without an explicit id all share this same key.
         */
        const val ONLY = 1
        // Why it was held.
        const val CHANGED = "changed"
        const val RECEIVED = "received"
    }
}
