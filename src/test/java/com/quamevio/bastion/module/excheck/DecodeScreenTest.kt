/*
 * Drives DecodeScreen on a 400 by 1000 dp screen: three rows are saved to the editor's own table,
 * a message is typed into the input, and the test checks the meaning shown, picks a candidate and
 * then clears. DecodeSession and MainScreenSetup are shared objects, so both are reset after the
 * test.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.quamevio.bastion.module.excheck.decode.DecodeSession
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

@Config(qualifiers = "w400dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class DecodeScreenTest {
    @get:Rule val rule = createComposeRule()

    @After fun forget() { DecodeSession.clear(); MainScreenSetup.forget() }

    @Test
    fun aPastedMessageShowsItsRowsLetsAnAmbiguousPieceBePickedAndClears() {
        val route = MainScreenSetup.route()
        // The rows are saved before content is set. The message typed below splits at the default
        // // delimiter into moon, which matches the Night row, and abc, which holds both ab and
        // bc.
        runBlocking { TableEditor.own(RuntimeEnvironment.getApplication()).run { save(Access.EDITOR, "moon", "Night"); save(Access.EDITOR, "ab", "Above"); save(Access.EDITOR, "bc", "Below") } }
        rule.setContent { DecodeScreen(route, onBack = {}) }
        rule.onNodeWithTag("excheck_decode_input").performTextInput("moon//abc")
        // Waits for the first candidate node before asserting, since the result is only shown once
        // the decoder has worked on the input.
        with(MainScreenSetup) { rule.until("excheck_decode_candidate_1") }
        rule.onNodeWithTag("excheck_decode_meaning").assertTextEquals("Night")
        rule.onNodeWithTag("excheck_decode_candidate_1").performClick()
        rule.onNodeWithTag("excheck_decode_candidate_1").assertTextContains("closest")
        rule.onNodeWithTag("excheck_decode_clear").performClick()
        // Clear empties the shared session input as well as the field, and the result area goes
        // with it.
        assertEquals("", DecodeSession.input)
        rule.onNodeWithTag("excheck_decode_result").assertDoesNotExist()
    }
}
