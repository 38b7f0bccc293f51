/*
 * Answers the host's data-transfer calls for this module: listing the shareable tables, exporting
 * one slot's text to a file descriptor, importing a pushed table and noting a withdrawal. Every
 * call builds its answer with statusOnly (Bundles.kt) plus extra keys, and it catches
 * failures so that they come back as a status code instead of escaping. The suspend calls on
 * Releases are run with runBlocking, so each entry point blocks its calling thread until the store
 * has answered. Import reads the stream, hashes it with MD5 and checks that hash against the named
 * data id before anything reaches Releases.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.util.Log
import com.quamevio.bastion.module.excheck.table.ReleaseCounts
import com.quamevio.bastion.module.excheck.table.ReleaseSource
import com.quamevio.bastion.module.excheck.table.Releases
import com.quamevio.bastion.module.excheck.table.Role
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.SlotNames
import com.quamevio.bastion.module.excheck.table.Tables
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.security.MessageDigest
import kotlinx.coroutines.runBlocking

/**
 * The data-transfer entry points BASTION calls on this module.
 *
 *  - `list()`   : the module's shareable items for the asking caller: its OWN slot and its
 *    cached INCOMING release. The older "table" id reads as OWN.
 *  - `export()` : writes the chosen slot's text to the given descriptor, plus its `refs`.
 *  - `import_()`: a pushed table, handed to [Releases] to verify and file; only the
 *    "replace" mode is accepted.
 *  - `withdrawn()`: the sender withdrew data; EXCHECK notes it.
 */
object ModuleData {

    // The two shareable item ids. "table" is the older id of the own table, still read as OWN.
    const val ITEM_OWN = "own"
    /**
     * The ids that list() puts into its items and that slotNamed() reads back from a request.
     */
    const val ITEM_INCOMING = "incoming"
    const val ITEM_TABLE_OLD = "table"

    /** Status for a request this module does not support; travels with a message. */
    private const val RC_UNSUPPORTED = 5

    /** Status for a malformed request or a data id that does not match the bytes. */
    private const val RC_BAD_REQUEST = 6

    /** Largest file an import reads. */
    private const val MAX_IMPORT_BYTES = 1_000_000

    /** The module's shareable items for the asking caller, freshly computed. An empty list
     *  is still a successful answer. */
    fun list(context: Context, request: Bundle? = null): Bundle = try {
        // The role and a fresh snapshot of the store are read on every call, so the list always
        // reflects the current rows.
        val role = Tables.role(context)
        val view = runBlocking { Releases.get(context).view() }
        // A peer asks with the purpose "peer"; other callers send no such purpose.
        val forPeer = request?.getString("purpose") == "peer"
        // If both checks below fail, the list stays empty but the answer still carries status 0.
        val items = ArrayList<Bundle>()
        // OWN is offered to a peer whenever it has rows, otherwise only where the role may edit it.
        if (view.ownRows > 0 &&
            (forPeer || SlotNames.editable(Slot.OWN, role)))
            // With an editable role, a non-peer caller sees OWN. Without one, only a peer sees it.
            items.add(item(Slot.OWN, view.ownRows, role))
        // INCOMING is offered to a peer only.
        if (forPeer && view.incomingRows > 0) {
            items.add(item(Slot.INCOMING, view.incomingRows, role,
                view.releases[Slot.INCOMING]?.team))
        }
        // Any exception from the role lookup or the store falls through to status 9 with no items
        // key.
        statusOnly(0).apply {
            putParcelableArrayList("items", items)
        }
    } catch (e: Exception) {
        Log.w(TAG, "listShareableItems failed: ${e.javaClass.simpleName}")
        statusOnly(9)
    }

    /**
     * The title comes from SlotNames, and for INCOMING it is given the sending team. The detail is
     * a row count such as "3 rows".
     */
    fun item(slot: Slot, rows: Int, role: Role?, reviewTeam: String? = null): Bundle = Bundle().apply {
        putString("id", if (slot == Slot.OWN) ITEM_OWN else ITEM_INCOMING)
        putString("title", SlotNames.title(slot, role, reviewTeam))
        putString("detail", rowsDetail(rows))
    }

    /**
     * 1 gives "1 row", while 0 gives "0 rows" and 5 gives "5 rows".
     */
    fun rowsDetail(rows: Int): String = if (rows == 1) "1 row" else "$rows rows"

    /** The slot a request names. No ids at all means the OWN slot; ids this module does not
     *  know give null. */
    fun slotNamed(itemIds: List<String>?): Slot? = when {
        // A null list differs from an empty one: an empty list matches no branch and gives null.
        itemIds == null -> Slot.OWN
        // The own item, under its current or its older id, wins over incoming.
        ITEM_OWN in itemIds || ITEM_TABLE_OLD in itemIds -> Slot.OWN
        ITEM_INCOMING in itemIds -> Slot.INCOMING
        else -> null
    }

    /** Writes the requested slot's text to [fd] and answers with its title, row count and,
     *  where there are any, its refs. */
    fun export(context: Context, fd: ParcelFileDescriptor?, request: Bundle?): Bundle {
        // With no descriptor there is nothing to close, so the method returns at once.
        if (fd == null) return statusOnly(RC_BAD_REQUEST)
        val slot = slotNamed(request?.getStringArrayList("itemIds"))
            ?: run { close(fd); return statusOnly(8) }
        return try {
            runBlocking {
                val role = Tables.role(context)
                val release = Releases.get(context)
                val (text, count) = release.exportText(slot, role)
                // The use block closes fd once the text is written. So the metadata below is
                // gathered after the descriptor has been closed.
                ParcelFileDescriptor.AutoCloseOutputStream(fd).use {
                    it.write(text.toByteArray(Charsets.UTF_8))
                }
                // A received table's title names the team it came from.
                val team = if (slot == Slot.INCOMING)
                    release.view().releases[Slot.INCOMING]?.team else null
                // The refs are fetched separately from the text. When a slot has none, the refs
                // key is left out entirely instead of being sent as an empty list.
                val refs = release.exportRefs(slot)
                statusOnly(0).apply {
                    putInt("schemaVersion", ExcheckService.SCHEMA_VERSION)
                    putString("title", SlotNames.title(slot, role, team))
                    putInt("count", count)
                    if (refs.isNotEmpty())
                        putParcelableArrayList("refs", ArrayList(refs.map(::refBundle)))
                }
            }
        } catch (e: Exception) {
            Log.w(TAG, "exportData failed: ${e.javaClass.simpleName}")
            // If the stream already closed fd, runCatching in close() swallows any error from this
            // second close.
            close(fd)
            statusOnly(9)
        }
    }

    /** A pushed table: read it, check it against the data id the request names, then
     *  hand it to [Releases] to verify and file. Only the "replace" mode is accepted. */
    fun import_(context: Context, fd: ParcelFileDescriptor?, request: Bundle?): Bundle {
        // A missing request counts as malformed, and the descriptor is still closed.
        if (fd == null || request == null) { close(fd); return statusOnly(RC_BAD_REQUEST) }
        // The mode is checked before any reading, so a refused import never consumes the stream.
        modeRefusal(request.getString("importMode"))?.let {
            close(fd); return it
        }
        val bytes = try {
            // Reading goes through an auto-closing stream, so on both the oversized path and the
            // IOException path the descriptor has already been closed.
            readAtMost(fd, MAX_IMPORT_BYTES)
                ?: return unsupported("The file is larger than EXCHECK reads (1 MB).")
        } catch (ioe: IOException) {
            Log.w(TAG, "importData could not read: ${ioe.javaClass.simpleName}")
            return statusOnly(9)
        }
        // The hash is lowercase hex, for example 0x0f then 0xff gives "0fff", and it is passed on
        // to the store as the data id.
        val hash = md5(bytes)
        // A request without a dataId skips this check. One that differs from the hash in anything
        // other than letter case is answered with RC_BAD_REQUEST.
        request.getString("dataId")?.takeIf { !it.equals(hash, ignoreCase = true) }?.let {
            return statusOnly(RC_BAD_REQUEST)
        }
        return try {
            receive(context, bytes, hash, request)
        } catch (e: Exception) {
            Log.w(TAG, "importData failed: ${e.javaClass.simpleName}")
            statusOnly(9)
        }
    }

    /** Null for "replace"; a refusal for a missing, merging or unknown mode. */
    private fun modeRefusal(mode: String?): Bundle? = when (mode) {
        "replace" -> null
        // A missing mode counts as malformed, while a present but unsupported mode gets a readable
        // message.
        null -> statusOnly(RC_BAD_REQUEST)
        "merge" -> unsupported("EXCHECK does not merge a table handed over by BASTION: " +
            "it replaces its copy of that table, or holds it for you to decide.")
        else -> unsupported("EXCHECK does not know this way of handing a table over.")
    }

    /** Hands the pushed table to [Releases] and turns its outcome into the answer bundle. */
    private fun receive(context: Context, bytes: ByteArray, dataId: String, request: Bundle): Bundle {
        val source = sourceOf(request.getBundle("source"))
        // get() with as? Int means that a schemaVersion stored as any other type reaches the store
        // as null.
        val schema = request.get("schemaVersion") as? Int
        val role = Tables.role(context)
        val result = runBlocking {
            Releases.get(context).receive(String(bytes, Charsets.UTF_8), dataId, source, schema, role)
        }
        // The tables are refreshed before active() is read, so the active flag reflects the state
        // after the import.
        Tables.refresh(context)
        val active = Tables.active(context)
        // The sender's team names the slot only when it sent from the team lane.
        val team = (source.team).takeIf { source.lane == "team" }
        return when (result) {
            is Releases.Received.Unsupported -> unsupported(result.reason)
            is Releases.Received.Applied -> {
                answer("applied", SlotNames.title(result.slot, role, team),
                    active = active == result.slot, result.counts)
            }
            is Releases.Received.Held -> {
                // A held table is reported under the OWN title and the OWN active flag, whatever
                // slot the sender meant.
                answer("held", SlotNames.title(Slot.OWN, role),
                    active = active == Slot.OWN, result.counts)
            }
            is Releases.Received.Unchanged -> {
                // An unchanged table reports every existing row as unchanged and zero added,
                // changed or removed.
                answer("unchanged", SlotNames.title(result.slot, role, team),
                    active = active == result.slot,
                    ReleaseCounts(0, 0, 0, result.rows))
            }
        }
    }

    private fun answer(result: String, title: String, active: Boolean,
        counts: ReleaseCounts): Bundle = statusOnly(0).apply {
        putString("result", result)
        putString("title", title)
        putBoolean("active", active)
        putInt("added", counts.added)
        putInt("changed", counts.changed)
        putInt("removed", counts.removed)
        putInt("unchanged", counts.unchanged)
        // Conflicts are always reported as zero.
        putInt("conflicts", 0)
    }

    private fun unsupported(reason: String): Bundle = statusOnly(RC_UNSUPPORTED).apply {
        putString("message", reason)
    }

    /** The sender withdrew the data with this id; [Releases] notes it. */
    fun withdrawn(context: Context, event: Bundle) {
        // An event without a dataId is ignored. A non-Long "at" is passed on as null.
        val dataId = event.getString("dataId") ?: return
        val at = event.get("at") as? Long
        try {
            // Failures are only logged, because this call has no answer to carry a status.
            runBlocking { Releases.get(context).withdrawn(dataId, at) }
        } catch (e: Exception) {
            Log.w(TAG, "data_withdrawn failed: ${e.javaClass.simpleName}")
        }
    }

    /** BASTION's provenance bundle as a [ReleaseSource]; blank callsign and team read as null. */
    fun sourceOf(bundle: Bundle?) = ReleaseSource(
        bundle?.getString("lane"),
        bundle?.getString("callsign")?.takeIf { it.isNotBlank() },
        bundle?.getString("role"),
        bundle?.getString("team")?.takeIf { it.isNotBlank() },
        bundle?.get("at") as? Long,
    )

    /** Read at most [max] bytes; null when the stream is bigger. */
    fun readAtMost(fd: ParcelFileDescriptor, max: Int): ByteArray? =
        ParcelFileDescriptor.AutoCloseInputStream(fd).use { input ->
            val out = ByteArrayOutputStream()
            val buffer = ByteArray(16 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                out.write(buffer, 0, read)
                if (out.size() > max) return null
            }
            out.toByteArray()
        }

    /**
     * Each byte is formatted as two hex digits, and a negative byte is formatted unsigned, so -1
     * becomes "ff" and the result is always 32 characters long.
     */
    fun md5(bytes: ByteArray): String =
        MessageDigest.getInstance("MD5").digest(bytes)
            .joinToString(separator = "") { "%02x".format(it) }

    fun close(fd: ParcelFileDescriptor?) {
        // Close errors are discarded, so this may be called on a descriptor that is already closed
        // or null.
        runCatching { fd?.close() }
    }

    private const val TAG = "ExcheckData"
}
