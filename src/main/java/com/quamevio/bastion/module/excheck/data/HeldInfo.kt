package com.quamevio.bastion.module.excheck.data

/** What's currently held: who it's about, when it was put on the exchange, when we got it. */
data class HeldInfo(
    val dataId: String, val lane: String?, val callsign: String?, val role: String?,
    val team: String?, val releasedAt: Long?, val receivedAt: Long, val reason: String,
)
