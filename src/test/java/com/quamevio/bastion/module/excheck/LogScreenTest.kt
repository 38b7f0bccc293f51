/*
 * Exercises the log screen under Robolectric. One message line is written through the own table's
 * editor before anything is composed. The test then copies the log to the clipboard and clears it
 * through a confirmation step. After each test, both LogSession and the shared table state are
 * reset, so the next test starts from nothing.
 */
package com.quamevio.bastion.module.excheck

import android.content.ClipboardManager
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.performClick
import com.quamevio.bastion.module.excheck.data.LogLine
import com.quamevio.bastion.module.excheck.log.LogSession
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogScreenTest {
    @get:Rule val rule = createComposeRule()
    private val app get() = RuntimeEnvironment.getApplication()

    @After fun forget() { LogSession.reset(); MainScreenSetup.forget() }

    @Test
    fun theLogCopiesItsMessagesAndClearsAfterAsking() {
        // The line is stored before setContent, so the screen can find it on its first load.
        // runBlocking holds the test until the suspend write has finished.
        runBlocking { TableEditor.own(app).logMessage("MOON//1432Z", listOf("Night"), LogLine.VIA_COPIED, null) }
        rule.setContent { LogScreen(route = null, onBack = {}, onUseAgain = {}) }
        with(MainScreenSetup) {
            // until comes from MainScreenSetup and is reachable here through with. Log line tags
            // count from 0.
            rule.until("excheck_log_line_0")
            rule.onNodeWithTag("excheck_log_copy").performClick()
            val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text
            // Only the end of the clip is compared, so the copied text may carry more than the
            // message itself. The copied text is also the failure message, which shows what was
            // copied.
            assertTrue(copied.toString(), copied.endsWith("MOON//1432Z"))
            rule.onNodeWithTag("excheck_log_clear").performClick()
            // Clear only asks first. The yes button is what empties the log, and then the empty
            // tag has to appear.
            rule.onNodeWithTag("excheck_log_clear_yes").performClick()
            rule.until("excheck_log_empty")
        }
    }
}
