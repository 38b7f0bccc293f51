/*
 * Tests that copying the log to the clipboard keeps only the newest messages that fit the
 * character budget, newest first. The copy ends with LogText.CUT_LINE when older ones are dropped
 * and leaves an outcome sentence in LogSession.outcome.
 */
package com.quamevio.bastion.module.excheck.log

import android.content.ClipboardManager
import com.quamevio.bastion.module.excheck.data.LogLine
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LogSessionTest {

    @Test
    fun copiedLogCutsOlderMessagesAndSaysSo() {
        val app = RuntimeEnvironment.getApplication()
        // Each message is padded by 40,000 characters, so only two fit inside the
        // 100,000-character budget named in the outcome text.
        val long = "x".repeat(40_000)
        val lines = listOf(
            LogLine(id = 1, at = 0, kind = LogLine.MESSAGE, message = "oldest$long", via = LogLine.VIA_COPIED),
            LogLine(id = 2, at = 60_000, kind = LogLine.MESSAGE, message = "middle$long", via = LogLine.VIA_SHARED),
            LogLine(id = 3, at = 120_000, kind = LogLine.MESSAGE, message = "newest$long", via = LogLine.VIA_SHEET_NO_APP),
            LogLine(id = 4, at = 180_000, kind = LogLine.ROW_ADDED, keyText = "🍎"),
        )
        LogSession.copy(app, lines)
        // The copied text is read back from the Robolectric clipboard and split into lines.
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString().lines()
        // The ROW_ADDED line is not a message and is never copied. Each via value becomes its
        // label, and 120,000 ms is printed as 0002Z. The padding is stripped before comparing.
        assertEquals(
            listOf("1970-01-01 0002Z Share sheet, no app: newest", "1970-01-01 0001Z Shared: middle", LogText.CUT_LINE),
            copied.map { it.removeSuffix(long) },
        )
        // The count covers only the messages that fit, here two of three.
        assertEquals(
            "Copied 2 messages to the clipboard — times and messages, no meanings. " +
                "Older messages were left out: BASTION shares at most 100000 characters.",
            LogSession.outcome,
        )
        // A newest message over the budget leaves the marker alone, with nothing to send.
        val none = LogText.shared(lines, max = 100)
        assertEquals(LogText.CUT_LINE to 0, none.text to none.messages)
    }
}
