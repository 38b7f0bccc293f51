/*
 * Runs EditorScreen with EDITOR access on a route to the host that HostStandIn installs, and
 * follows the editing flows through EditorSession and TableEditor: adding, changing and deleting a
 * row, saving settings, and merging a text file with one conflict before exporting the table. The
 * file pickers are replaced by an object that only records what was asked for, so each test hands
 * files to EditorSession itself. Table contents are read straight from TableEditor's snapshot, not
 * from the screen.
 */
package com.quamevio.bastion.module.excheck

import android.net.Uri
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import java.io.ByteArrayOutputStream
import java.io.File

/** The editor screen as MainActivity shows it, on the host stand-in's route and a recording file picker. */
@RunWith(RobolectricTestRunner::class)
class EditorScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Records each picker request in order: the name passed to save, or "open" for the open
     * picker.
     */
    private val opened = mutableListOf<String>()
    private val files = object : FilePickers {
        override fun save(name: String, json: Boolean) { opened += name }
        override fun open() { opened += "open" }
    }

    /**
     * HostStandIn.install forgets any open database and EditorSession is reset, so each test
     * starts with an empty table and no session left over from another test.
     */
    @Before fun show() {
        val route = HostStandIn.route(HostStandIn.install())
        HostFacts.setForTest(emptySet(), Access.EDITOR)
        EditorSession.reset()
        rule.setContent { EditorScreen(route, files, onBack = {}) }
    }

    /**
     * Reads the table as key=meaning strings, for example ALPHA=Attack.
     */
    private fun rows() = runBlocking { TableEditor.own(app).snapshot().rows.map { "${it.key.text}=${it.meaning}" } }

    /** Waits while the main looper runs what the session's workers post to it. */
    private fun until(done: () -> Boolean) = rule.waitUntil(15_000) { rule.waitForIdle(); done() }

    /**
     * Matches on a substring, so a status line is found even when it sits inside a longer text
     * node.
     */
    private fun await(text: String) = until { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun tap(tag: String) = rule.onNodeWithTag(tag).performScrollTo().performClick()

    /**
     * Saving with nothing typed gives the empty-key refusal first; word mode is then chosen so
     * that ALPHA goes in as a code word.
     */
    @Test fun aRowIsAddedChangedAndDeletedAndAnEmptyKeyIsRefused() {
        tap("excheck_editor_save")
        await("Type or pick an emoji, or type a code word.")
        tap("excheck_editor_mode_word")
        rule.onNodeWithTag("excheck_editor_word").performScrollTo().performTextInput("ALPHA")
        rule.onNodeWithTag("excheck_editor_meaning").performTextInput("Advance")
        tap("excheck_editor_save")
        await("Added ALPHA.")
        await("ALPHA = Advance")
        // Edit loads the row back into the session; waiting until EditorSession.meaning is Advance
        // makes sure the field holds it before it is cleared and retyped.
        rule.onNodeWithText("Edit").performScrollTo().performClick()
        until { EditorSession.meaning == "Advance" }
        rule.onNodeWithTag("excheck_editor_meaning").performTextClearance()
        rule.onNodeWithTag("excheck_editor_meaning").performTextInput("Attack")
        tap("excheck_editor_save")
        await("Changed ALPHA.")
        assertEquals(listOf("ALPHA=Attack"), rows())
        // Delete only asks; the confirm tap is what removes the row.
        rule.onNodeWithText("Delete").performScrollTo().performClick()
        tap("excheck_editor_delete_confirm")
        await("Deleted ALPHA.")
        assertEquals(emptyList<String>(), rows())
    }

    @Test fun theTableSettingsAreSaved() {
        rule.onNodeWithTag("excheck_editor_delimiter").performScrollTo().performTextClearance()
        rule.onNodeWithTag("excheck_editor_delimiter").performTextInput("/")
        tap("excheck_editor_save_settings")
        await("The table's settings are saved.")
        assertEquals("/", runBlocking { TableEditor.own(app).snapshot().settings.delimiter })
    }

    /**
     * The table starts with ALPHA and BRAVO, and the file brings ALPHA with another meaning plus a
     * new CHARLIE. ALPHA is therefore the one conflict, and BRAVO is left untouched.
     */
    @Test fun aFileIsMergedWithOneConflictAnsweredAndTheTableExported() {
        runBlocking { TableEditor.own(app).save(Access.EDITOR, "ALPHA", "Advance"); TableEditor.own(app).save(Access.EDITOR, "BRAVO", "Hold") }
        val file = File(app.cacheDir, "orders.txt").apply { writeText("ALPHA=Attack\nCHARLIE=Retreat\n") }
        tap("excheck_editor_merge")
        tap("excheck_editor_choose_file")
        assertEquals(listOf("open"), opened)
        // The picker hands its file to the session, as MainActivity's openTable does.
        EditorSession.read(app, Uri.fromFile(file))
        // Both rows of the file start out picked, as the button label shows.
        await("Next (2 picked)")
        tap("excheck_editor_pick_done")
        await("The file has ALPHA = Attack. The table has ALPHA = Advance.")
        // Taking theirs keeps the file's meaning, so ALPHA becomes Attack once the merge is
        // applied.
        tap("excheck_editor_take_theirs")
        tap("excheck_editor_apply")
        // The import state goes back to null once the merge is applied; import needs backticks
        // because it is a Kotlin keyword.
        until { EditorSession.`import` == null }
        assertEquals(listOf("ALPHA=Attack", "BRAVO=Hold", "CHARLIE=Retreat"), rows().sorted())

        tap("excheck_editor_export")
        until { opened.size == 2 }
        // The save picker is asked first, and the name it was given must match excheck-*.txt.
        assertTrue(opened[1], opened[1].matches(Regex("excheck-.*\\.txt")))
        // The save picker hands back its document, as MainActivity's saveText does.
        val out = ByteArrayOutputStream()
        val uri = Uri.parse("content://excheck.test/${opened[1]}")
        // Robolectric's content resolver shadow sends writes to this uri into out, so the exported
        // text can be read back.
        shadowOf(app.contentResolver).registerOutputStream(uri, out)
        // Emptying the outcome means the wait below ends only on the export's own result.
        EditorSession.outcome = ""
        EditorSession.export(app, uri)
        until { EditorSession.outcome.isNotEmpty() }
        assertEquals("Exported.", EditorSession.outcome)
        // Setting lines begin with "setting.", so only the key=meaning lines are compared.
        assertEquals(listOf("ALPHA=Attack", "BRAVO=Hold", "CHARLIE=Retreat"), out.toString().lines().filter { "=" in it && !it.startsWith("setting.") }.sorted())
    }
}
