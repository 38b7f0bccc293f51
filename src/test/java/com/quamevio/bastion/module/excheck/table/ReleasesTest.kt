/*
 * Exercises Releases against the module's persisted tables. Depending on the role, a received
 * payload is applied to the INCOMING slot or held for the OWN slot. The tests cover replacing or
 * keeping a held table, withdrawal, the notice flag, export, and the choice of active slot through
 * Tables. paper builds a minimal excheck JSON payload with one mapping, rows lists a slot's record
 * ids, and log reads that slot's log lines through the dao.
 */
package com.quamevio.bastion.module.excheck.table

import android.os.Looper
import com.quamevio.bastion.module.excheck.MainScreenSetup
import com.quamevio.bastion.module.excheck.files.TableFiles
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Tables handed over by BASTION, through Releases, and the choice of table through Tables. */
@RunWith(RobolectricTestRunner::class)
class ReleasesTest {
    private val app = RuntimeEnvironment.getApplication()
    private val releases get() = Releases.get(app)
    /**
     * The last argument is the release time; it becomes the table's lastUpdated when the payload
     * carries none.
     */
    private val gold = ReleaseSource("gold", "K1", null, null, 1000L)
    private val peer = ReleaseSource("peer", "P2", null, null, 2000L)

    private fun paper(word: String, meaning: String) =
        """{"bastionModule":"excheck","schemaVersion":1,"mappings":[{"word":"$word","meaning":"$meaning"}]}"""
    /**
     * Record ids in INCOMING carry an "in:" prefix, while OWN ids do not.
     */
    private suspend fun rows(slot: Slot) = TableEditor.of(app, slot).snapshot().rows.map { it.recordId }
    /**
     * slot.stored is the slot's name in the log table, the same "own" used by TableEditorTest.
     */
    private suspend fun log(slot: Slot) = TableEditor.of(app, slot).dao.logLinesOf(slot.stored)

    @After
    fun forget() = MainScreenSetup.forget()

    @Test
    fun receiveAppliesATableOnce() = runBlocking {
        // Under STANDALONE a release from gold is applied straight into INCOMING.
        val applied = releases.receive(paper("moon", "Night"), "d1", gold, null, Role.STANDALONE)
        assertEquals(Releases.Received.Applied(Slot.INCOMING, ReleaseCounts(1, 0, 0, 0)), applied)
        assertEquals(listOf("in:word:moon"), rows(Slot.INCOMING))
        val table = TableEditor.of(app, Slot.INCOMING).snapshot()
        // The paper carries no update time, so the table's mark is its release time.
        assertEquals(1000L to false, table.lastUpdated to table.lastUpdatedImported)
        val record = releases.view().releases.getValue(Slot.INCOMING)
        assertEquals(listOf("gold", "d1", "K1"), listOf(record.origin, record.dataId, record.callsign))
        assertEquals(listOf("release_applied"), log(Slot.INCOMING).map { it.kind })
        // The same payload under the same data id is not applied again; the answer reports the
        // slot's row count instead.
        assertEquals(Releases.Received.Unchanged(Slot.INCOMING, 1), releases.receive(paper("moon", "Night"), "d1", gold, null, Role.STANDALONE))
        // Text that is not a table is answered as Unsupported, not as an exception.
        assertTrue(releases.receive("not a table", "d2", gold, null, Role.STANDALONE) is Releases.Received.Unsupported)
    }

    @Test
    fun heldTableReplacesMineOrIsKept() = runBlocking {
        TableEditor.own(app).save(Access.EDITOR, "sun", "Day")
        // Under LEAD the peer's table is held, so OWN keeps its own row until the user decides.
        assertTrue(releases.receive(paper("moon", "Night"), "d2", peer, null, Role.LEAD) is Releases.Received.Held)
        assertEquals(listOf("word:sun"), rows(Slot.OWN))
        // held gives a label for the held table and the table itself.
        assertEquals("the table held for you" to 1, releases.held()?.let { it.first to it.second.rows.size })
        // Replacing swaps OWN's rows for the held ones and clears the hold.
        assertEquals(Releases.Answer.Replaced(ReleaseCounts(1, 0, 1, 0)), releases.replaceWithHeld())
        assertEquals(listOf("word:moon"), rows(Slot.OWN))
        assertNull(releases.held())
        // With nothing held, keepMine reports Nothing rather than Kept.
        assertEquals(Releases.Answer.Nothing, releases.keepMine())
        releases.receive(paper("star", "Dusk"), "d3", peer, null, Role.LEAD)
        assertEquals(Releases.Answer.Kept, releases.keepMine())
        assertEquals(listOf("word:moon"), rows(Slot.OWN))
        assertNull(releases.view().held)
        // Each step leaves one line in OWN's log, in call order.
        assertEquals(listOf("row_added", "held", "held_replaced", "held", "held_kept"), log(Slot.OWN).map { it.kind })
    }

    @Test
    fun withdrawnMarksTheReleaseAndDropsTheHeldTable() = runBlocking {
        releases.receive(paper("moon", "Night"), "d1", gold, null, Role.STANDALONE)
        // The same data id from the peer under LEAD is held as well, so the withdrawal below
        // touches both.
        releases.receive(paper("moon", "Night"), "d1", peer, null, Role.LEAD)
        // Only INCOMING is returned as marked, though the held copy under the same id is also
        // dropped.
        assertEquals(listOf(Slot.INCOMING), releases.withdrawn("d1", 5000L))
        val view = releases.view()
        assertEquals(5000L, view.releases.getValue(Slot.INCOMING).withdrawnAt)
        assertNull(view.held)
        // The withdrawn table stays, marked.
        assertEquals(listOf("in:word:moon"), rows(Slot.INCOMING))
        // Dropping the held table logs one "withdrawn" line in OWN's log.
        assertEquals(listOf("withdrawn"), log(Slot.OWN).map { it.kind }.filter { it == "withdrawn" })
        assertEquals("withdrawn", log(Slot.INCOMING).last().kind)
        // A second withdrawal of the same id marks nothing more.
        assertEquals(emptyList<Slot>(), releases.withdrawn("d1", 6000L))
    }

    @Test
    fun noticeSeenAndExportText() = runBlocking {
        releases.receive(paper("moon", "Night"), "d1", gold, null, Role.STANDALONE)
        assertEquals(false, releases.view().releases.getValue(Slot.INCOMING).noticeSeen)
        releases.noticeSeen(Slot.INCOMING)
        assertEquals(true, releases.view().releases.getValue(Slot.INCOMING).noticeSeen)
        // exportText returns the table as text with its row count, and TableFiles reads it back as
        // the "received" table.
        val (text, count) = releases.exportText(Slot.INCOMING, Role.STANDALONE)
        val file = TableFiles.read(text)
        assertEquals(listOf(1, "received"), listOf(count, file.table))
        assertEquals("Night", file.rows.single().meaning)
        // otherTable labels the slot that is not the active one.
        assertEquals("the other table", releases.otherTable()?.first)
    }

    @Test
    fun chooseTheActiveTable() = runBlocking {
        releases.receive(paper("moon", "Night"), "d1", gold, null, Role.STANDALONE)
        // With no choice made, the table that has rows is the active one.
        assertEquals(Slot.INCOMING, Tables.active(app))
        Tables.choose(app, Slot.OWN)
        // Running the main looper lets any work that choose posted finish before shownActive is
        // read.
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Slot.OWN to Slot.OWN, Tables.active(app) to Tables.shownActive)
        // Switching logs one line in OWN's log, with a summary naming the slot and the time.
        assertTrue(log(Slot.OWN).single().summary!!.startsWith("Switched to MINE at "))
        assertEquals("switched", log(Slot.INCOMING).last().kind)
    }
}
