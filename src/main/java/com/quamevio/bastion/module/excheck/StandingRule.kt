/*
 * Turns standing questions into a Gate in two steps. beforeAsking looks at the connection state
 * alone, and a null result there leaves the verdict to fromHostInfo and the host's answer.
 */
package com.quamevio.bastion.module.excheck

/**
 * The one ordering rule for standing questions — the state and the host's answer about the content.
 */
object StandingRule {

    /**
     * The gate a state blocks on itself, before the host is asked anything — or null when its answers may stand.
     *
     * A missing host or one that is not genuine refuses on the state alone and never reaches the host's verdict.
     */
    fun beforeAsking(state: HostConnection.State): Gate? = when (state) {
        HostConnection.State.HOST_MISSING -> Gate.HOST_MISSING
        HostConnection.State.HOST_NOT_GENUINE -> Gate.HOST_NOT_GENUINE
        else -> null
    }

    /**
     * The verdict once the host's answer about the content is in.
     */
    fun fromHostInfo(status: Int, locked: Boolean, accepted: Boolean): Gate = when {
        // Status is checked before locked and accepted. For example, status 4 gives REFUSED even
        // when locked is true, and any other non-zero status gives UNEXPECTED.
        status == 4 -> Gate.REFUSED
        status != 0 -> Gate.UNEXPECTED
        // With status 0, locked comes first: locked true and accepted true still give LOCKED.
        locked -> Gate.LOCKED
        !accepted -> Gate.NOT_LET_IN
        else -> Gate.CONTENT
    }
}
