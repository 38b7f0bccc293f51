package com.quamevio.bastion.module.excheck

import android.content.Context
import com.quamevio.bastion.contract.SigningCerts

/**
 * Whether a host may be trusted to see the module's traffic — a mutation travelling toward
 * it and a report travelling back over it.
 */
object HostTrust {
    /**
     * A host passing [SigningCerts.isGenuineHost] is genuine. With [acceptDebugHost], a host
     * whose certificates match the pinned debug certificate is accepted as well; that pin is
     * empty, so the second check never matches.
     */
    fun isGenuine(context: Context, acceptDebugHost: Boolean = false): Boolean =
        SigningCerts.isGenuineHost(context, acceptDebugHost) ||
            (acceptDebugHost &&
                "".isNotEmpty() &&
                SigningCerts.sha256Of(context, "com.quamevio.bastion") == setOf(""))
}
