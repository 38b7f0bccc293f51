package com.quamevio.bastion.module.excheck.table

/**
 * What is known of the table's source: the lane, the sender's callsign, role and team, and the time.
 */
data class ReleaseSource(
    val lane: String?,
    val callsign: String?,
    val role: String?,
    val team: String?,
    val at: Long?,
)
