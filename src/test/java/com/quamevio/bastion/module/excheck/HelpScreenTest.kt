/*
 * Renders HelpScreen on its own and checks that the bundled help loads, that its list scrolls to
 * the section on a table that will not open and shows the end node, and that the back control
 * calls onBack.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.hasText
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HelpScreenTest {
    @get:Rule val rule = createComposeRule()

    @Test
    fun theBundledHelpRendersAndBackLeaves() {
        var back = false
        rule.setContent { HelpScreen(onBack = { back = true }) }
        rule.onNodeWithText("EXCHECK help").assertIsDisplayed()
        rule.onNodeWithTag("excheck_help_missing").assertDoesNotExist()
        // The list is lazy, so the heading has to be scrolled to before the end node can be
        // asserted.
        rule.onNodeWithTag("excheck_help_list").performScrollToNode(hasText("When the table will not open"))
        rule.onNodeWithTag("excheck_help_end").assertIsDisplayed()
        rule.onNodeWithText("← Table").performClick()
        assertTrue(back)
    }
}
