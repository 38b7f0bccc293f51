/*
 * Drives the main screen with Compose tests under Robolectric. Before each test, a two-row own
 * table (moon=Night, sun=Day) is saved. MainScreenSetup holds the steps the other screen tests
 * share: route() prepares a host route and an editor's access, forget() drops the tables and the
 * database, and until() polls for a tagged node. The order matters: route first, then save rows,
 * compose, and wait for the rows. The @After forget has to run so that the next test opens a new
 * database.
 */
package com.quamevio.bastion.module.excheck

import android.content.ClipboardManager
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.assertTextEquals
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onAllNodesWithTag
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.quamevio.bastion.module.excheck.data.ExcheckDatabase
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.Tables
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.RuntimeEnvironment

/** The main screen's tests start behind the trust check: a route to the host stand-in, an editor's access. */
object MainScreenSetup {
    /**
     * A getter, so each read asks Robolectric for the application of the test that is running now.
     */
    val app get() = RuntimeEnvironment.getApplication()
    /**
     * A one-row import file in the module's JSON form (moon means Night). RecoveryTest and
     * ReleaseNoticeTest read it as the incoming table.
     */
    const val PAPER = """{"bastionModule":"excheck","schemaVersion":1,"mappings":[{"word":"moon","meaning":"Night"}]}"""

    /**
     * Installs HostStandIn and takes its route. The also block then sets the host facts to the
     * links capability with editor access, and resets MessageSession before any screen is
     * composed.
     */
    fun route(): HostRoute = HostStandIn.route(HostStandIn.install()).also {
        HostFacts.setForTest(setOf("links"), Access.EDITOR)
        MessageSession.reset()
    }

    /**
     * Forgets the Tables test state, the editor and the database object, then deletes the database
     * file by name, so the next test opens a new one.
     */
    fun forget() {
        Tables.forgetForTest(app)
        TableEditor.forget(); ExcheckDatabase.forget(); app.deleteDatabase(ExcheckDatabase.NAME)
    }

    /** Waits, running what the workers post to the main thread, until a node with [tag] shows or not. */
    fun ComposeContentTestRule.until(tag: String, shown: Boolean = true) {
        // Each check first lets Compose go idle, then compares whether any node with the tag
        // exists against shown.
        val seen = { waitForIdle(); onAllNodesWithTag(tag).fetchSemanticsNodes().isNotEmpty() == shown }
        HostStandIn.await(seen)
        // A final check turns a timeout into a failure that names the tag, for example
        // "excheck_row_1: shown is not true".
        check(seen()) { "$tag: shown is not $shown" }
    }
}

/** A tall screen, so the rows show under the composer. */
@Config(qualifiers = "w400dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class MainScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = MainScreenSetup.app

    @Before
    fun table() {
        val route = MainScreenSetup.route()
        // Two rows saved with editor access get the tags excheck_row_0 and excheck_row_1, so
        // waiting for row 1 means both are on screen.
        runBlocking { TableEditor.own(app).run { save(Access.EDITOR, "moon", "Night"); save(Access.EDITOR, "sun", "Day") } }
        rule.setContent { MainScreen(route, {}, {}, {}) }
        with(MainScreenSetup) { rule.until("excheck_row_1") }
    }

    @After
    fun forget() = MainScreenSetup.forget()

    @Test
    fun composesAMessageFromRowsCopiesItAndUndoesAClear() {
        // Tapping row 0 (moon), the delimiter button, then row 1 (sun) builds moon//sun, so the
        // delimiter this table adds is //.
        rule.onNodeWithTag("excheck_row_0").performClick()
        rule.onNodeWithTag("excheck_add_delimiter").performClick()
        rule.onNodeWithTag("excheck_row_1").performClick()
        rule.onNodeWithTag("excheck_preview").assertTextContains("moon//sun")
        rule.onNodeWithTag("excheck_copy").performClick()
        val clip = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!
        assertEquals("moon//sun", clip.getItemAt(0).text.toString())
        rule.onNodeWithTag("excheck_outcome").assertTextEquals("Copied to the clipboard.")
        // The message is logged after the copy, so the test waits until a message line appears in
        // the own slot's log before reading it.
        HostStandIn.await { runBlocking { TableEditor.own(app).dao.logLinesOf(Slot.OWN.stored) }.any { it.kind == "message" } }
        // Of all the stored lines, only message lines are kept, and exactly one must hold the
        // copied text.
        assertEquals(listOf("moon//sun"), runBlocking { TableEditor.own(app).dao.logLinesOf(Slot.OWN.stored) }.filter { it.kind == "message" }.map { it.message })

        // Clear removes the preview, and undo must bring back the same message.
        rule.onNodeWithTag("excheck_clear").performClick()
        rule.onNodeWithTag("excheck_preview").assertDoesNotExist()
        rule.onNodeWithTag("excheck_undo").performClick()
        rule.onNodeWithTag("excheck_preview").assertTextContains("moon//sun")
    }

    @Test
    fun searchFindsSortsAndSaysWhenNothingMatches() {
        // Both moon and sun hold an n, so both rows stay, and row 0 is Night in the default order.
        rule.onNodeWithTag("excheck_search").performTextInput("n")
        rule.onNodeWithTag("excheck_row_0").assert(hasAnyDescendant(hasText("Night")))
        // Sorting by name puts Day before Night.
        rule.onNodeWithTag("excheck_sort_by_name").performClick()
        rule.onNodeWithTag("excheck_row_0").assert(hasAnyDescendant(hasText("Day")))
        // performTextInput appends, so the query is now "night" and only the moon row is left.
        rule.onNodeWithTag("excheck_search").performTextInput("ight")
        rule.onNodeWithText("Day").assertDoesNotExist()
        // The query becomes "nightzz", which no row matches, so the empty message shows.
        rule.onNodeWithTag("excheck_search").performTextInput("zz")
        rule.onNodeWithText("No row matches.").assertIsDisplayed()
        // Clearing the query brings both rows back, so row 1 exists again.
        rule.onNodeWithTag("excheck_search_clear").performClick()
        rule.onNodeWithTag("excheck_row_1").assertExists()
    }
}
