/*
 * Checks the settings screen on a 2000dp tall window. Tapping the switch for the table that is not
 * active must make it both the chosen and the shown active table, and the version and trust lines
 * must be present.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.quamevio.bastion.module.excheck.table.Tables
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun forget() = MainScreenSetup.forget()

    @Test
    fun aChosenTableBecomesTheActiveOneAndTheAboutLinesShow() {
        // The slot that is not active now. Its stored name builds the tag of its switch.
        val other = Tables.active(app).other
        rule.setContent { SettingsScreen(onBack = {}) }
        rule.onNodeWithTag("excheck_switch_${other.stored}").performClick()
        // Waits until the chosen and the shown active tables both report the new slot before
        // asserting.
        HostStandIn.await { Tables.chosen(app) == other && Tables.shownActive == other }
        assertEquals(other, Tables.active(app))
        rule.onNodeWithTag("excheck_switch_${other.stored}").assertIsSelected()
        rule.onNodeWithTag("excheck_about_version").assertExists()
        rule.onNodeWithTag("excheck_about_trust_0").assertExists()
    }
}
