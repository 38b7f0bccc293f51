/*
 * Unit tests, with no Android, for the rules the gate rests on. PanelGateRule decides what
 * waiting, the end of the wait, Try again and a late answer do to a Gate. StandingRule turns the
 * host's connection state, and then its host info, into a Gate.
 */
package com.quamevio.bastion.module.excheck

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the gate rests on: the five-second wait, Try again, and the host's standing answer. */
class GateRulesTest {
    /**
     * Only CONNECTING waits. When the wait ends, CONNECTING becomes NO_ANSWER, and Try again turns
     * NO_ANSWER back into CONNECTING; LOCKED and CONTENT pass through both unchanged.
     */
    @Test fun onlyConnectingWaitsAndASilentHostLeadsToTryAgain() {
        assertTrue(PanelGateRule.waits(Gate.CONNECTING))
        assertFalse(PanelGateRule.waits(Gate.NO_ANSWER))
        assertEquals(Gate.NO_ANSWER, PanelGateRule.afterTheWait(Gate.CONNECTING))
        assertEquals(Gate.LOCKED, PanelGateRule.afterTheWait(Gate.LOCKED))
        assertEquals(Gate.CONNECTING, PanelGateRule.afterTryAgain(Gate.NO_ANSWER))
        assertEquals(Gate.CONTENT, PanelGateRule.afterTryAgain(Gate.CONTENT))
        // A late "still connecting" keeps NO_ANSWER; a real answer always lands.
        assertEquals(Gate.NO_ANSWER, PanelGateRule.afterAnAnswer(Gate.NO_ANSWER, Gate.CONNECTING))
        assertEquals(Gate.LOCKED, PanelGateRule.afterAnAnswer(Gate.NO_ANSWER, Gate.LOCKED))
    }

    @Test fun theStandingAnswerIsReadStatusFirstThenLockedThenAccepted() {
        assertEquals(Gate.HOST_NOT_GENUINE, StandingRule.beforeAsking(HostConnection.State.HOST_NOT_GENUINE))
        assertNull(StandingRule.beforeAsking(HostConnection.State.CONNECTED))
        // The first argument is read before the flags: 4 gives REFUSED and 9 gives UNEXPECTED even
        // with locked and accepted set. With 0, locked is checked first, then accepted.
        assertEquals(Gate.REFUSED, StandingRule.fromHostInfo(4, locked = true, accepted = true))
        assertEquals(Gate.UNEXPECTED, StandingRule.fromHostInfo(9, locked = false, accepted = true))
        assertEquals(Gate.LOCKED, StandingRule.fromHostInfo(0, locked = true, accepted = true))
        assertEquals(Gate.NOT_LET_IN, StandingRule.fromHostInfo(0, locked = false, accepted = false))
        assertEquals(Gate.CONTENT, StandingRule.fromHostInfo(0, locked = false, accepted = true))
    }
}
