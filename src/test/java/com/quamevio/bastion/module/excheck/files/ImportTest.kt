/*
 * Tests ImportPlanner's replace and merge plans against an in-memory Room database, through a
 * TableEditor whose clock is fixed at 1000. TableFiles.read parses either key=meaning lines with
 * setting.* lines, or JSON mappings. The planner's result is written with importTable and read
 * back with snapshot(). seeded() saves rows with editor access and returns the snapshot the
 * planner starts from.
 */
package com.quamevio.bastion.module.excheck.files

import androidx.room.Room
import com.quamevio.bastion.module.excheck.data.ExcheckDatabase
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.Outcome
import com.quamevio.bastion.module.excheck.table.Refusal
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.TableRow
import com.quamevio.bastion.module.excheck.table.TableSettings
import com.quamevio.bastion.module.excheck.table.TableSnapshot
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ImportTest {
    /**
     * In memory, so each test class instance starts empty, and close() drops it.
     */
    private val db = Room.inMemoryDatabaseBuilder(RuntimeEnvironment.getApplication(), ExcheckDatabase::class.java).build()
    private val editor = TableEditor.on(db, clock = { 1_000L })

    @After
    fun close() = db.close()

    private suspend fun seeded(vararg rows: Pair<String, String>): TableSnapshot {
        rows.forEach { (key, meaning) -> editor.save(Access.EDITOR, key, meaning) }
        return editor.snapshot()
    }

    /**
     * Renders the rows as key=meaning strings in table order.
     */
    private fun TableSnapshot.shown() = rows.map { "${it.key.text}=${it.meaning}" }

    @Test
    fun replaceTakesTheFilesRowsAndSettings() = runBlocking {
        val current = seeded("🍎" to "apple", "ALPHA" to "first")
        // The file sets delimiter / and holds 2 rows. So 2 rows go, 2 come, and the settings come
        // from the file.
        val (result, refusal) = ImportPlanner.replace(current, TableFiles.read("setting.delimiter=\"/\"\n🍌=banana\nBRAVO=second\n"))
        assertNull(refusal)
        assertEquals("Replaced: 2 rows went, 2 came. Settings from the file.", result!!.summary)
        // 500 is passed here as the update time. The check below finds it as lastUpdated, not the
        // clock's 1000.
        assertTrue(editor.importTable(Access.EDITOR, result, false, 500L, false) is Outcome.Imported)
        val after = editor.snapshot()
        assertEquals(listOf("🍌=banana", "BRAVO=second"), after.shown())
        assertEquals("/" to 500L, after.settings.delimiter to after.lastUpdated)
        // Settings that clash with the file's own words refuse the whole replace.
        val clash = ImportPlanner.replace(after, TableFiles.read("setting.join_w=\"-\"\nX-RAY=ray\n"))
        // join_w "-" together with the hyphenated word X-RAY refuses the whole replace, with no
        // result.
        assertEquals(null to Refusal.Code.HYPHEN_JOINER_AND_HYPHEN_WORDS, clash.first to clash.second?.code)
    }

    @Test
    fun mergeAppliesTheAnsweredConflicts() = runBlocking {
        val current = seeded("🍎" to "apple", "ALPHA" to "first", "CHARLIE" to "third")
        val file = TableFiles.read("setting.delimiter=\"/\"\n🍎=pear\nBRAVO=first\n🍌=banana\nCHARLIE=third\nDELTA=fourth\n")
        val candidates = ImportPlanner.candidates(current, file)
        // CHARLIE=third is identical and gets no badge. 🍎 keeps its key with a new meaning. BRAVO
        // reuses ALPHA's meaning. 🍌 and DELTA are new.
        assertEquals(listOf(Badge.SAME_KEY, Badge.SAME_MEANING, Badge.NEW, Badge.NEW), candidates.map { it.badge })
        // Every candidate is picked except DELTA, whose id is word:delta.
        val plan = ImportPlanner.planMerge(current, file, picked = candidates.map { it.id }.toSet() - "word:delta")
        assertEquals(listOf("🍌"), plan.newRows.map { it.key.text })
        // 1 unchanged (CHARLIE) and 1 not picked (DELTA).
        assertEquals(1 to 1, plan.unchanged to plan.notPicked)
        // Three conflicts, numbered from 0. The last one is the delimiter: the current // against
        // the file's /.
        assertEquals(listOf(0, 1, 2), plan.conflicts.map { it.id })
        assertEquals(Conflict.Setting(2, SettingName.DELIMITER, "//", "/"), plan.conflicts[2])
        // Conflict 0 is left unanswered, so my apple stays; BRAVO takes ALPHA's meaning.
        val (result, refusal) = ImportPlanner.merge(current, file, plan, mapOf(1 to Choice.TAKE_FILES, 2 to Choice.TAKE_FILES))
        assertNull(refusal)
        assertEquals(
            "Merged: 1 new, 1 taken from the file, 1 kept, 1 unchanged, 1 not picked, 1 setting taken; " +
                "1 row removed because the file gave its meaning to another key.",
            result!!.summary,
        )
        // Written with the second argument true and update time 2000.
        assertTrue(editor.importTable(Access.EDITOR, result, true, 2_000L, false) is Outcome.Imported)
        val after = editor.snapshot()
        // ALPHA is gone. CHARLIE is kept, BRAVO follows it, and 🍌 comes last.
        assertEquals(listOf("🍎=apple", "CHARLIE=third", "BRAVO=first", "🍌=banana"), after.shown())
        assertEquals("/", after.settings.delimiter)
    }

    @Test
    fun mergeIntoTheIncomingTableDropsTheRowWhoseMeaningIsTaken() {
        val incoming = TableSnapshot(
            listOf(TableRow("in:word:alpha", Key.Word("ALPHA"), "first", 1)), TableSettings(), null, false, Slot.INCOMING,
        )
        val file = TableFiles.read("BRAVO=first\n")
        // Taking the file's side of conflict 0 drops ALPHA in the incoming slot too, since BRAVO
        // now holds the meaning first.
        val (result, refusal) = ImportPlanner.merge(incoming, file, ImportPlanner.planMerge(incoming, file), mapOf(0 to Choice.TAKE_FILES))
        assertNull(refusal)
        assertEquals(listOf("BRAVO"), result!!.rows.map { it.key.text })
    }

    @Test
    fun mergeOfJsonLinksTakesKeepsBothOrPicks() {
        val current = TableSnapshot(
            listOf(TableRow("word:alpha", Key.Word("ALPHA"), "first", 1), TableRow("🍎", Key.Emoji("🍎"), "apple", 2)),
            TableSettings(), null, false, Slot.OWN,
        )
        val d1 = LinkRef("document", "d1")
        val d2 = LinkRef("document", "d2")
        val w1 = LinkRef("waypoint", "w1")
        val file = TableFiles.read(
            """{"mappings":[{"word":"ALPHA","meaning":"first","links":[{"kind":"document","id":"d2"}]},
               {"emoji":"🍎","meaning":"apple","links":[{"kind":"waypoint","id":"w1"}]}]}""",
        )
        // ALPHA is already linked to d1, and 🍎 has no current links.
        val links = mapOf("word:alpha" to listOf(d1))
        val plan = ImportPlanner.planMerge(current, file, links)
        // Only ALPHA's links differ (d1 against d2), so it is the one conflict. 🍎 had no links, so
        // it takes w1 without asking.
        assertEquals(listOf(Conflict.Links(0, Key.Word("ALPHA"), listOf(d1), listOf(d2))), plan.conflicts)
        assertEquals(setOf("🍎"), plan.linksTaken)
        // BOTH keeps d1 and adds d2. 🍎 gets w1 anyway.
        val both = ImportPlanner.merge(current, file, plan, mapOf(0 to Choice.BOTH)).first!!
        assertEquals(listOf(listOf(d1, d2), listOf(w1)), both.rows.map { it.links })
        assertEquals("Merged: 0 new, 0 taken from the file, 0 kept, 2 unchanged; links: 1 kept both.", both.summary)
        // PICK with only d2 chosen leaves ALPHA linked to d2 alone.
        val picked = ImportPlanner.merge(current, file, plan, mapOf(0 to Choice.PICK), mapOf(0 to setOf(d2))).first!!
        assertEquals(listOf(d2), picked.rows[0].links)
    }
}
