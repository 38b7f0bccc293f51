package com.quamevio.bastion.module.excheck

/**
 * Pure availability rules for binding to the host. Kept free of Android types so these are
 * plain JVM tests.
 */
object HostLinkRule {

    /**
     * How long a binding may sit not-yet-connected before we stop trusting it and
     * discard it to rebind.
     */
    const val STALE_BIND_MS = 2_000L

    /**
     * Should a call start a new binding instead of using what we have? Only when
     * nothing was ever bound, or a bind that never resolved is too old to trust. A
     * fresh unresolved bind is never disturbed.
     */
    fun bindsAnew(hasBinding: Boolean, connected: Boolean, waitedMs: Long): Boolean =
        !hasBinding || (!connected && waitedMs >= STALE_BIND_MS)
}
