/*
 * Gives each shown status a rising number, so a dismissal timer started earlier can tell that a
 * newer status or a deliberate clear has overtaken it.
 */
package com.quamevio.bastion.module.excheck

/**
 * A status line may only be dismissed by a timer if it is still the status that was last shown.
 */
class StatusRule {
    /**
     * Starts at 0, so the first token from shown() is 1; a timer holding 1 is refused once a
     * second status (2) appears or cleared() bumps the count.
     */
    private var serial = 0

    /** A new status is on screen; returns the token its dismissal timer must carry. */
    fun shown(): Int = ++serial

    /** The timer may act only if nothing newer appeared since it was started. */
    fun mayFade(token: Int): Boolean = token == serial

    /** Cleared on purpose — earlier timers must not resurrect a status the user dismissed. */
    fun cleared() {
        serial++
    }
}
