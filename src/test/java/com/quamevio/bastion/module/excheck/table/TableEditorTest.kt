/*
 * Drives TableEditor on the OWN slot against the Room database. It covers save, check, delete and
 * clear, the queue of pending unlinks, per-setting log lines, refusals that change nothing, and
 * TableRecovery replacing the table. Each editor call returns an Outcome, which the tests cast to
 * the expected case. Persisted state is dropped after each test by MainScreenSetup.forget.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.MainScreenSetup
import com.quamevio.bastion.module.excheck.files.TableFiles
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** Rows and settings through TableEditor on the real Room database, as the editor screen drives it. */
@RunWith(RobolectricTestRunner::class)
class TableEditorTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * A getter, so each use asks TableEditor.own again rather than keeping one instance.
     */
    private val editor get() = TableEditor.own(app)
    private val editing = Access.EDITOR

    @After
    fun forget() = MainScreenSetup.forget()

    /**
     * A cast that fails the test with ClassCastException when the outcome was not a refusal.
     */
    private fun code(outcome: Outcome) = (outcome as Outcome.Refused).refusal.code

    @Test
    fun saveCheckChangeDeleteAndClearRows() = runBlocking {
        // The key is trimmed and keeps its case, and its record id is lowercased to "word:moon".
        // The meaning loses outer spaces but keeps inner ones, and the first row gets position 1.
        val added = editor.save(editing, " Moon ", "  Night   raid ") as Outcome.Added
        assertEquals(TableRow("word:moon", Key.Word("Moon"), "Night   raid", 1L), added.row)
        assertEquals(2L, (editor.save(editing, "☀", "Day") as Outcome.Added).row.position)
        // The emoji is stored fully qualified, so typing it with the selector finds the same row.
        assertEquals("☀️", editor.check("☀️", "Dawn").existing?.key?.text)
        // Saving the same key and meaning again changes nothing and logs nothing.
        assertEquals(Outcome.Unchanged, editor.save(editing, "Moon", "Night   raid"))
        // "MOON" maps to the same record id, so the row is changed in place to the new spelling
        // and the log keeps the old key text.
        val changed = editor.save(editing, "MOON", "Night patrol") as Outcome.Changed
        assertEquals(Key.Word("MOON"), changed.row.key)
        assertEquals("Moon", editor.dao.logLinesOf("own").last().oldKeyText)
        // Deleting by record id answers with the row as it was.
        assertEquals(Outcome.Deleted(changed.row), editor.delete(editing, "word:moon"))
        // Deleted record ids are queued so their links can be dropped later.
        assertEquals(listOf("word:moon"), editor.pendingUnlinks())
        // A row deleted, saved again and cleared is queued a second time without failing.
        editor.save(editing, "moon", "Night")
        // The count is of rows removed, here the re-saved moon and the sun emoji.
        assertEquals(Outcome.Cleared(2), editor.clear(editing))
        // Clearing an empty table reports Unchanged and adds no log line.
        assertEquals(Outcome.Unchanged, editor.clear(editing))
        // Although "word:moon" was queued twice, it appears once.
        assertEquals(listOf("word:moon", "☀️"), editor.pendingUnlinks())
        assertEquals(emptyList<TableRow>(), editor.snapshot().rows)
        // The second clear, which found nothing, left no line.
        assertEquals(
            listOf("row_added", "row_added", "row_changed", "row_deleted", "row_added", "cleared"),
            editor.dao.logLinesOf("own").map { it.kind },
        )
        assertTrue(editor.snapshot().lastUpdated != null)
    }

    @Test
    fun saveSettingsLogsEachChangedSetting() = runBlocking {
        // Unset fields stay at their defaults, so only the delimiter and the time differ from the
        // table's current settings.
        val next = TableSettings(delimiter = "::", time = TimeFormat.DTG)
        assertEquals(Outcome.SettingsChanged(next), editor.changeSettings(editing, next))
        assertEquals(next, editor.snapshot().settings)
        // The same settings again report Unchanged and log nothing.
        assertEquals(Outcome.Unchanged, editor.changeSettings(editing, next))
        val lines = editor.dao.logLinesOf("own")
        // One log line for each setting that changed, with old and new values; the unchanged
        // joiners are not logged.
        assertEquals(listOf("delimiter", "time"), lines.map { it.setting })
        assertEquals(listOf("//" to "::", "zulu" to "dtg"), lines.map { it.oldValue to it.newValue })
    }

    @Test
    fun refusalsLeaveTheTableAsItWas() = runBlocking {
        // A read-only Access carries the message shown with its refusal.
        val readOnly = Access(false, "Only the lead changes this table.")
        val refused = editor.save(readOnly, "moon", "Night") as Outcome.Refused
        assertEquals(Refusal.Code.READ_ONLY to "Only the lead changes this table.", refused.refusal.code to refused.refusal.message)
        // The INCOMING slot refuses edits even with editor access.
        assertEquals(Refusal.Code.READ_ONLY, code(TableEditor.of(app, Slot.INCOMING).save(editing, "moon", "Night")))
        editor.save(editing, "moon", "Night raid")
        // Meanings are compared without case and inner runs of spaces.
        val taken = editor.save(editing, "sun", "night  RAID") as Outcome.Refused
        // fields names the key of the row that already holds the meaning.
        assertEquals(Refusal.Code.MEANING_TAKEN to listOf("moon"), taken.refusal.code to taken.refusal.fields)
        assertEquals(Refusal.Code.MEANING_EMPTY, code(editor.save(editing, "sun", "  ")))
        assertEquals(Refusal.Code.MEANING_LINE_BREAK, code(editor.save(editing, "sun", "a\nb")))
        // A key holding two emojis is refused, and so is a word containing a space.
        assertEquals(Refusal.Code.KEY_TWO_EMOJIS, code(editor.save(editing, "🌙 🌙", "Two")))
        assertEquals(Refusal.Code.WORD_CHARACTERS, code(editor.save(editing, "sun rise", "Dawn")))
        editor.save(editing, "a-b", "Pair")
        // A delimiter is refused when an existing word contains it, here "a-b".
        assertEquals(Refusal.Code.DELIMITER_IN_WORDS, code(editor.changeSettings(editing, TableSettings(delimiter = "-"))))
        // None of the refusals above added a row or changed a setting.
        assertEquals(listOf("moon", "a-b"), editor.snapshot().rows.map { it.key.text })
        assertEquals(TableSettings(), editor.snapshot().settings)
    }

    @Test
    fun recoveryStartsTheTableAgainFromAFileOrEmpty() = runBlocking {
        editor.save(editing, "sun", "Day")
        // A text file that sets the delimiter and holds one row.
        val file = TableFiles.read("setting.delimiter=\"::\"\nmoon=Night\n")
        val readOnly = Access(false, "No.")
        // Read-only access is refused before the current table is touched.
        assertEquals(Refusal.Code.READ_ONLY, code(TableRecovery.loadFile(app, readOnly, file, null)))
        assertEquals(listOf("sun"), editor.snapshot().rows.map { it.key.text })
        // The file name is passed along with the parsed file.
        assertTrue(TableRecovery.loadFile(app, editing, file, "excheck-20260102-0304Z.txt") is Outcome.Imported)
        val table = editor.snapshot()
        assertEquals(listOf("moon"), table.rows.map { it.key.text })
        assertEquals("::", table.settings.delimiter)
        // The file text carries no time, so the expected lastUpdated comes from the file name
        // passed to loadFile, not from the clock.
        assertEquals(1767323040000L to false, table.lastUpdated to table.lastUpdatedImported)
        // The old table went with its log.
        assertEquals(listOf("started_afresh", "replaced"), editor.dao.logLinesOf("own").map { it.kind })
        // Starting empty clears rows and log alike, leaving a single "started_afresh" line.
        TableRecovery.startEmpty(app, editing)
        assertEquals(emptyList<TableRow>(), editor.snapshot().rows)
        assertEquals(listOf("started_afresh"), editor.dao.logLinesOf("own").map { it.kind })
    }
}
