package com.quamevio.bastion.module.excheck

import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.printToString
import com.quamevio.bastion.module.excheck.table.Tables
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = MainScreenSetup.app

    @After fun forget() = MainScreenSetup.forget()

    @Test
    fun aChosenTableBecomesTheActiveOneAndTheAboutLinesShow() {
        val other = Tables.active(app).other
        rule.setContent { SettingsScreen(onBack = {}) }
        rule.onNodeWithTag("excheck_switch_${other.stored}").performClick()
        Thread.sleep(3000); println("CHOSEN " + Tables.chosen(app) + " " + Tables.shownActive)
        Thread.getAllStackTraces().forEach { (t, st) -> if (t.name.contains("Dispatcher") || t.name.contains("arch")) println(t.name + "\n  " + st.take(25).joinToString("\n  ")) }
        println("CHOSEN2 " + Tables.chosen(app) + " " + Tables.shownActive)
        HostStandIn.await { Tables.chosen(app) == other && Tables.shownActive == other }
        assertEquals(other, Tables.active(app))
        rule.onNodeWithTag("excheck_switch_${other.stored}").assertIsSelected()
        rule.onNodeWithTag("excheck_about_version").assertExists()
        rule.onNodeWithTag("excheck_about_trust_0").assertExists()
    }
}
