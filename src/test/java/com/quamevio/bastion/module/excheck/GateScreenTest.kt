/*
 * Checks GateScreen's two actions, wired as in the first test, and checks that MainActivity, with
 * the HostStandIn host installed, stays at the gate showing a not-genuine line and does not show
 * the main content.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** The gate shown until BASTION lets content show. */
@RunWith(RobolectricTestRunner::class)
class GateScreenTest {
    @get:Rule val rule = createComposeRule()

    /** Its two actions, joined as MainActivity joins them: Try again through PanelGateRule, Ask. */
    @Test
    fun noAnswerTriesAgainAndNotLetInAsks() {
        // gate is Compose state, so each assignment below recomposes GateScreen with the new
        // value.
        var gate by mutableStateOf(Gate.NO_ANSWER)
        var asked = 0
        // The second lambda counts Ask taps in asked. The third sends the current gate through
        // PanelGateRule.afterTryAgain.
        rule.setContent { GateScreen(gate, { asked++ }, { gate = PanelGateRule.afterTryAgain(gate) }) }
        // At NO_ANSWER only Try again is offered.
        rule.onNodeWithText("Ask for access").assertDoesNotExist()
        // Try again turns NO_ANSWER into CONNECTING, whose screen shows the connecting line and no
        // Try again button.
        rule.onNodeWithText("Try again").performClick()
        rule.onNodeWithText("Connecting to BASTION…").assertIsDisplayed()
        rule.onNodeWithText("Try again").assertDoesNotExist()
        gate = Gate.NOT_LET_IN
        rule.onNodeWithText("Ask for access").performClick()
        assertEquals(1, asked)
        gate = Gate.LOCKED
        rule.onNodeWithText("BASTION is locked. Unlock it to go on.").assertIsDisplayed()
    }

    /** The activity stays at the gate for a host that fails the trust check (the stand-in). */
    @Test
    fun theActivityKeepsAnUntrustedHostAtTheGate() {
        HostStandIn.install()
        // setup takes the activity through its start-up lifecycle up to resume.
        Robolectric.buildActivity(MainActivity::class.java).setup()
        val refused = rule.onAllNodesWithText("not genuine", substring = true)
        // The refusal is shown only after work posted to the main looper runs, so the wait keeps
        // idling the looper until a node holds "not genuine".
        HostStandIn.await { refused.fetchSemanticsNodes().isNotEmpty() }
        refused.assertCountEquals(1)
        rule.onNodeWithTag("excheck_main").assertDoesNotExist()
    }
}
