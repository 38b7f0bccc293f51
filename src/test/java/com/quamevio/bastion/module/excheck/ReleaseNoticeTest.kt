/*
 * Tests the notice for a table held beside the own one. held() saves sun=Day as the own table,
 * then has Releases receive PAPER (moon=Night) from a peer with dataId d2 in the LEAD role. The
 * screen then shows a held notice. One test replaces the own table from the notice after a
 * question. The other asks to merge, which switches the content to the editor, where the held rows
 * are listed to pick.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quamevio.bastion.module.excheck.MainScreenSetup.until
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.ReleaseSource
import com.quamevio.bastion.module.excheck.table.Releases
import com.quamevio.bastion.module.excheck.table.Role
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tall screen, so the rows show under the composer. */
@Config(qualifiers = "w400dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class ReleaseNoticeTest {
    @get:Rule val rule = createComposeRule()

    @After
    fun forget() = MainScreenSetup.forget()

    /** My table holds sun=Day; a peer's moon=Night is held beside it. */
    private fun held(): HostRoute = MainScreenSetup.route().also {
        val app = MainScreenSetup.app
        runBlocking {
            TableEditor.own(app).save(Access.EDITOR, "sun", "Day")
            // The received table is not written over the own rows, which is why the tests below
            // wait for the held notice.
            Releases.get(app).receive(MainScreenSetup.PAPER, "d2", ReleaseSource("peer", "P2", null, null, 2000L), null, Role.LEAD)
        }
    }

    @Test
    fun aHeldTableReplacesMineFromItsNotice() {
        val route = held()
        rule.setContent { MainScreen(route, {}, {}, {}) }
        rule.until("excheck_held")
        rule.onNodeWithTag("excheck_held_replace").performClick()
        rule.until("excheck_held_question")
        // 1 row goes (sun=Day) and 1 row comes (moon=Night).
        rule.onNodeWithTag("excheck_held_question").assertTextContains("1 row goes, 1 row comes", substring = true)
        rule.onNodeWithTag("excheck_held_replace_confirm").performClick()
        // Once the replace is done, the notice disappears, and only the peer's row is left in the
        // table.
        rule.until("excheck_held", shown = false)
        rule.onNodeWithTag("excheck_outcome").assertTextContains("Your table was replaced.", substring = true)
        rule.onNodeWithText("Night").assertExists()
        rule.onNodeWithText("Day").assertDoesNotExist()
    }

    @Test
    fun openAndMergeShowsTheHeldRowsToPickInTheEditor() {
        val route = held()
        EditorSession.reset()
        // File pickers that do nothing, because this test only opens the editor.
        val files = object : FilePickers { override fun save(name: String, json: Boolean) {}; override fun open() {} }
        // The editor is shown once the notice asks for it, as MainActivity.openEditor does.
        var editing by mutableStateOf(false)
        // MainScreen's third callback sets editing, and that recomposes the content into
        // EditorScreen.
        rule.setContent { if (editing) EditorScreen(route, files, {}) else MainScreen(route, {}, { editing = true }, {}) }
        rule.until("excheck_held")
        rule.onNodeWithTag("excheck_held_merge").performClick()
        rule.until("excheck_editor_pick_done")
        // The held row is offered for picking in the form key = meaning.
        rule.onNode(hasText("moon = Night", substring = true)).assertExists()
    }
}
