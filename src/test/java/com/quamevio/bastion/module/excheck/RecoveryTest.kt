/*
 * Tests recovery when the database cannot be opened. Each test first writes an empty database
 * whose version is 99, so the main screen shows its unavailable state. The screen is given a
 * Recovery that reads a cache file. One file holds MainScreenSetup.PAPER, and confirming it starts
 * the table again with one row. The other file holds broken JSON, and its problem shows under the
 * question.
 */
package com.quamevio.bastion.module.excheck

import android.net.Uri
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertTextContains
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.quamevio.bastion.module.excheck.MainScreenSetup.until
import com.quamevio.bastion.module.excheck.data.ExcheckDatabase
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import java.io.File

/** A tall screen, so the rows show under the composer. */
@Config(qualifiers = "w400dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class RecoveryTest {
    @get:Rule val rule = createComposeRule()

    /**
     * MainScreenSetup.forget also deletes the version 99 file, so later tests can open the
     * database again.
     */
    @After
    fun forget() { RecoverySession.reset(); MainScreenSetup.forget() }

    @Test
    fun aTableThatWillNotOpenStartsAgainFromAFile() {
        val route = MainScreenSetup.route()
        val app = MainScreenSetup.app
        // A database from a later version, which this one cannot open.
        app.openOrCreateDatabase(ExcheckDatabase.NAME, 0, null).apply { version = 99 }.close()
        // The file holds the single row moon=Night. That is why the question says 1 row comes and
        // row 0 then shows Night.
        val file = File(app.cacheDir, "table.json").apply { writeText(MainScreenSetup.PAPER) }
        val recovery = Recovery({ RecoverySession.read(app, Uri.fromFile(file)) }, null, route)
        rule.setContent { MainScreen(route, {}, {}, {}, recovery = recovery) }
        // The version 99 file makes the screen show its unavailable tag before any recovery choice
        // is offered.
        rule.until("excheck_table_unavailable")
        rule.onNodeWithTag("excheck_recovery_file").performClick()
        rule.until("excheck_recovery_question")
        rule.onNodeWithTag("excheck_recovery_question").assertTextContains("1 row comes", substring = true)
        // Confirming replaces the table from the file. The outcome text then names where the table
        // came from.
        rule.onNodeWithTag("excheck_recovery_confirm").performClick()
        rule.until("excheck_row_0")
        rule.onNodeWithTag("excheck_row_0").assert(hasAnyDescendant(hasText("Night")))
        rule.onNodeWithTag("excheck_outcome").assertTextContains("Started the table again from", substring = true)
    }

    @Test
    fun aFileThatIsNotReadableShowsItsProblemUnderTheQuestion() {
        val route = MainScreenSetup.route()
        val app = MainScreenSetup.app
        app.openOrCreateDatabase(ExcheckDatabase.NAME, 0, null).apply { version = 99 }.close()
        // The JSON is cut off inside the array, so it cannot be parsed.
        val file = File(app.cacheDir, "broken.json").apply { writeText("""{"mappings": [ oops""") }
        rule.setContent { MainScreen(route, {}, {}, {}, recovery = Recovery({ RecoverySession.read(app, Uri.fromFile(file)) }, null, route)) }
        rule.until("excheck_table_unavailable")
        rule.onNodeWithTag("excheck_recovery_file").performClick()
        rule.until("excheck_recovery_question")
        // The parse problem appears as text, and a substring match finds it.
        rule.onNode(hasText("The file is not readable JSON", substring = true)).assertExists()
    }
}
