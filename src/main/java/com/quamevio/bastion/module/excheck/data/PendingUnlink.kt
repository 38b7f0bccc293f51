package com.quamevio.bastion.module.excheck.data

/**
 * A record whose unlink is still pending.
 */
data class PendingUnlink(val recordId: String)
