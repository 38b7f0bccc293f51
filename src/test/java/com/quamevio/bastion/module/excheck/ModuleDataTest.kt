/*
 * Calls ModuleData's import, list and export entry points, and HostEvents, directly with Bundles.
 * Each test starts with HostStandIn installed and the LEAD role remembered. The helper table()
 * builds a JSON mapping file from key=meaning strings. The helper push() writes that file to the
 * cache and imports it in replace mode from a given lane. The answers are read back as status
 * codes and counts.
 */
package com.quamevio.bastion.module.excheck

import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.ParcelFileDescriptor.MODE_CREATE
import android.os.ParcelFileDescriptor.MODE_READ_ONLY
import android.os.ParcelFileDescriptor.MODE_WRITE_ONLY
import com.quamevio.bastion.module.excheck.table.Releases
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.Tables
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The host's data calls, as ExcheckService makes them once callerIsHost has passed. */
@RunWith(RobolectricTestRunner::class)
class ModuleDataTest {
    private val app = RuntimeEnvironment.getApplication()

    @Before fun lead() { HostStandIn.install(); Tables.rememberRole(app, "LEAD") }

    /**
     * Each argument is split at = into word and meaning. For example, "ALPHA=Advance" becomes
     * {"word":"ALPHA","meaning":"Advance"} inside the mappings array.
     */
    private fun table(vararg rows: String) = rows.joinToString(",", "{\"bastionModule\":\"excheck\",\"schemaVersion\":1,\"mappings\":[", "]}") {
        val (key, meaning) = it.split("=")
        "{\"word\":\"$key\",\"meaning\":\"$meaning\"}"
    }.toByteArray()

    /**
     * dataId defaults to the MD5 of the bytes being pushed. Passing another value is how the first
     * test gets a refusal.
     */
    private fun push(bytes: ByteArray, lane: String, dataId: String = ModuleData.md5(bytes)): Bundle {
        // Every push writes to the same cache file, replacing whatever the last push left there.
        val file = File(app.cacheDir, "push").apply { writeBytes(bytes) }
        return ModuleData.import_(app, ParcelFileDescriptor.open(file, MODE_READ_ONLY), Bundle().apply {
            putString("importMode", "replace"); putString("dataId", dataId)
            putBundle("source", Bundle().apply { putString("lane", lane); putString("callsign", "GOLD-1") })
        })
    }

    @Test fun importAppliesThenHoldsAChangedTableAndRefusesAForeignDataId() {
        val first = push(table("ALPHA=Advance", "BRAVO=Hold"), "team")
        // The first import applies: status 0 and 2 rows added.
        assertEquals(listOf(0, "applied", 2), listOf(first.getInt("status"), first.getString("result"), first.getInt("added")))
        // Same keys, but BRAVO's meaning changes, and this one comes from the peer lane. The
        // import answers held, with 1 row changed, and it is not applied.
        val changed = push(table("ALPHA=Advance", "BRAVO=Halt"), "peer")
        assertEquals(listOf(0, "held", 1), listOf(changed.getInt("status"), changed.getString("result"), changed.getInt("changed")))
        // The dataId is the MD5 of other bytes than the ones sent, and the import answers status
        // 6.
        assertEquals(6, push(table("CHARLIE=Go"), "team", dataId = ModuleData.md5(byteArrayOf(1))).getInt("status"))
    }

    @Test fun listsAndExportsWhatWasImported() {
        push(table("ALPHA=Advance", "BRAVO=Hold"), "team")
        @Suppress("DEPRECATION")
        val items = ModuleData.list(app, Bundle()).getParcelableArrayList<Bundle>("items")!!
        // One item, the own slot, described as holding 2 rows.
        assertEquals(listOf("own" to "2 rows"), items.map { it.getString("id") to it.getString("detail") })
        val out = File(app.cacheDir, "export")
        // Exports the own item into a new file. The answer reports status 0, 2 rows and a title.
        val answer = ModuleData.export(app, ParcelFileDescriptor.open(out, MODE_WRITE_ONLY or MODE_CREATE),
            Bundle().apply { putStringArrayList("itemIds", arrayListOf("own")) })
        assertEquals(listOf(0, 2, "EXCHECK team table"), listOf(answer.getInt("status"), answer.getInt("count"), answer.getString("title")))
        // The file text is also the failure message, so a failed check shows what was written.
        assertTrue(out.readText(), out.readText().contains("\"meaning\":\"Advance\""))
    }

    @Test fun dataWithdrawnMarksTheReleaseWithdrawn() {
        val bytes = table("ALPHA=Advance")
        push(bytes, "team")
        // Withdraws the dataId of the import above. The own slot's release then takes the event's
        // at time as withdrawnAt.
        HostEvents.add(app, HostEvents.VIA_SERVICE, Bundle().apply {
            putString("event", "data_withdrawn"); putString("dataId", ModuleData.md5(bytes)); putLong("at", 1_700_000_000_000L)
        })
        assertEquals(1_700_000_000_000L, runBlocking { Releases.get(app).view() }.releases[Slot.OWN]?.withdrawnAt)
    }
}
