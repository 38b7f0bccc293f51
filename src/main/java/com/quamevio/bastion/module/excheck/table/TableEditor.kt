/*
 * Applies every change to one slot's table (rows, their links, settings, the pending-unlink queue
 * and the log) and reads that table back as snapshots and flows. Each changing method first checks
 * access and the slot, then does its reads and writes inside one transactor.run call, so a refusal
 * or a thrown error leaves nothing half written. Most changes end in bump, which rewrites the
 * state row with an advanced last-updated mark and marks the slot's release changed. Row ids
 * queued as pending unlinks stay queued until setLinks, linksFromFile or unlinkedAtHost settles
 * them. The companion caches one editor per slot and holds the row and state conversions the
 * instance methods share.
 */
package com.quamevio.bastion.module.excheck.table

import android.content.Context
import androidx.room.withTransaction
import com.quamevio.bastion.module.excheck.data.ExcheckDatabase
import com.quamevio.bastion.module.excheck.data.LinkRow
import com.quamevio.bastion.module.excheck.data.LogLine
import com.quamevio.bastion.module.excheck.data.MappingRow
import com.quamevio.bastion.module.excheck.data.PendingUnlink
import com.quamevio.bastion.module.excheck.data.TableDao
import com.quamevio.bastion.module.excheck.data.TableStateRow
import com.quamevio.bastion.module.excheck.files.ImportResult
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Every change to a table goes through here, so checks, settings, the log and the
 * table's last-updated mark land together in one transaction.
 */
class TableEditor internal constructor(
    internal val dao: TableDao,
    private val transactor: Transactor,
    /** Which of this device's tables this editor reads and writes. */
    val slot: Slot = Slot.OWN,
    private val clock: () -> Long = { System.currentTimeMillis() },
) {

    /** The slot as it is stored on rows and log lines. */
    private val stored: String = slot.stored

    /** The state row this table uses. */
    private val stateId: Int = slot.stateId

    // Holds the per-slot editor cache and the row and state conversions that both the instance
    // methods and outside callers use.
    companion object {
        /** Shown when a table other than the user's own is asked to change. */
        const val NOT_YOURS = "This table is not yours to change. Switch to your own " +
            "table in Settings, or merge this one into yours in the editor."

        /**
         * Appended to the link-change summary that linkRemovedByUser writes for each row it
         * changes.
         */
        const val REMOVED_WITH_ITEM = " (deleted in BASTION with its links)"

        @Volatile
        private var instances: Map<Slot, TableEditor> = emptyMap()

        /**
         * Follows whichever slot Tables.active names when called, while own always gives the OWN
         * slot.
         */
        fun get(context: Context): TableEditor = of(context, Tables.active(context))

        /** The user's own table. */
        fun own(context: Context): TableEditor = of(context, Slot.OWN)

        // Looked up again under the lock so two callers never make two editors for one slot.
        fun of(context: Context, slot: Slot): TableEditor = instances[slot] ?: synchronized(this) {
            // Second lookup under the lock: a caller that lost the race finds the editor the
            // winner just stored and returns it.
            instances[slot] ?: on(ExcheckDatabase.get(context), slot = slot).also { instances = instances + (slot to it) }
        }

        /**
         * Builds a new editor every call, outside the cache; passing a fixed clock makes every
         * timestamp it writes predictable.
         */
        fun on(
            database: ExcheckDatabase,
            clock: () -> Long = { System.currentTimeMillis() },
            slot: Slot = Slot.OWN,
        ): TableEditor = TableEditor(
            dao = database.table(),
            transactor = transactorOf(database),
            slot = slot,
            clock = clock,
        )

        /** Groups every write of one operation into one transaction. */
        fun transactorOf(database: ExcheckDatabase): Transactor = object : Transactor {
            // Room's withTransaction commits only when the block returns; a block that throws
            // rolls back every write made inside it.
            override suspend fun <T> run(block: suspend () -> T): T = database.withTransaction { block() }
        }

        /** Forgets every editor handed out. */
        @Synchronized
        fun forget() { instances = emptyMap() }

        /**
         * Only a stored kind that Key.Kind.of reads as WORD becomes a Word key; every other kind
         * becomes an Emoji key.
         */
        fun rowOf(row: MappingRow) =
            TableRow(row.recordId, if (Key.Kind.of(row.kind) == Key.Kind.WORD) Key.Word(row.keyText) else Key.Emoji(row.keyText), row.meaning, row.position)

        /**
         * No state row yields default settings, and a stored time format that TimeFormat.of cannot
         * read falls back to ZULU.
         */
        fun settingsOf(state: TableStateRow?): TableSettings = if (state == null) TableSettings()
            else TableSettings(state.delimiter, state.joinE, state.joinW, TimeFormat.of(state.timeFormat) ?: TimeFormat.ZULU)

        /**
         * The imported flag defaults to false, so any write that omits it clears the mark left by
         * an import.
         */
        fun stateOf(settings: TableSettings, lastUpdated: Long?, imported: Boolean = false, id: Int = TableStateRow.ONLY) = TableStateRow(
            id = id,
            delimiter = settings.delimiter,
            joinE = settings.joinE,
            joinW = settings.joinW,
            timeFormat = settings.time.stored,
            lastUpdated = lastUpdated,
            lastUpdatedImported = imported,
        )

        /**
         * Keeps only word-kind rows, the only kind the settings and word warnings are checked
         * against.
         */
        private fun Iterable<MappingRow>.words(): List<Key.Word> =
            filter { Key.Kind.of(it.kind) == Key.Kind.WORD }.map { Key.Word(it.keyText) }
    }

    /** Every log line is tagged with this editor's table. */
    internal suspend fun log(line: LogLine) = dao.log(line.copy(slot = stored))

    /** Only the user's own table may be changed. */
    private fun notThisTable(): Outcome.Refused? =
        if (slot == Slot.OWN) null else Outcome.Refused(Refusal(Refusal.Code.READ_ONLY, NOT_YOURS))

    /** Rebuilt whenever the rows or the table's state change. */
    fun observe(): Flow<TableSnapshot> = combine(dao.observeRows(stored), dao.observeState(stateId)) { rows, state ->
        TableSnapshot(rows = rows.map(::rowOf), settings = settingsOf(state), lastUpdated = state?.lastUpdated, lastUpdatedImported = state?.lastUpdatedImported ?: false, slot = slot)
    }

    // One-shot form of observe, building the same snapshot fields from a single read of state and
    // rows.
    suspend fun snapshot(): TableSnapshot {
        val state = dao.state(stateId)
        return TableSnapshot(dao.rows(stored).map(::rowOf), settingsOf(state), state?.lastUpdated, state?.lastUpdatedImported ?: false, slot)
    }

    // Rows of this editor's slot only.
    private suspend fun rows() = dao.rows(stored)

    /** The row, only if it belongs to this editor's table. */
    private suspend fun mine(recordId: String) = dao.row(recordId)?.takeIf { it.slot == stored }

    // A row stored under another slot reads as null, just like a missing one.
    suspend fun row(recordId: String): TableRow? =
        mine(recordId)?.let { rowOf(it) }

    /** Checks what was typed against the rules and the table, without saving it. */
    suspend fun check(keyInput: String, meaningInput: String): Verdict {
        // Stops at the first failing rule: a bad key gives a verdict with no key, and a bad
        // meaning gives one that has the key but no meaning.
        val key = when (val result = KeyRule.read(keyInput)) {
            is Checked.Ok -> result.value
            is Checked.Refused -> return Verdict(result.refusal, null, null, emptyList(), null)
        }
        val meaning = when (val result = MeaningRule.read(meaningInput)) {
            is Checked.Ok -> result.value
            is Checked.Refused -> return Verdict(result.refusal, key, null, emptyList(), null)
        }

        val state = dao.state(stateId)
        val rows = rows()
        val settings = settingsOf(state)
        // Matches by the id the slot derives from the key, so the verdict shows the row a save
        // would edit rather than add.
        val existing = rows.firstOrNull { it.recordId == slot.idOf(key) }?.let(::rowOf)
        val refusal = againstTheTable(key, meaning, settings)
        // Warnings are worked out only when nothing refuses the input, and are empty otherwise.
        return Verdict(refusal, key, meaning, if (refusal == null) warnings(key, rows, settings) else emptyList(), existing)
    }

    /**
     * One key, one row: saving over an existing key edits that row. Two rows with one
     * meaning are refused — a message using both would mean both.
     */
    suspend fun save(access: Access, keyInput: String, meaningInput: String): Outcome {
        // Access is checked before the slot, so read-only access gets the access refusal even on
        // another table.
        if (!access.canEdit) return Outcome.Refused(AccessRule.readOnlyRefusal(access))
        notThisTable()?.let { return it }
        val key = when (val result = KeyRule.read(keyInput)) {
            is Checked.Ok -> result.value
            is Checked.Refused -> return Outcome.Refused(result.refusal)
        }
        val meaning = when (val result = MeaningRule.read(meaningInput)) {
            is Checked.Ok -> result.value
            is Checked.Refused -> return Outcome.Refused(result.refusal)
        }
        // The key and meaning rules ran outside the transaction, but the table rules run again
        // inside it.
        return transactor.run { saveChecked(key, meaning) }
    }

    /** Rules again inside the write — the state may have changed between typing and save. */
    private suspend fun saveChecked(key: Key, meaning: String): Outcome {
        val state = dao.state(stateId)
        val settings = settingsOf(state)
        // Checked against the state read in this transaction, so a meaning another row took since
        // check ran is refused here.
        againstTheTable(key, meaning, settings)?.let { return Outcome.Refused(it) }
        val rows = rows()
        val warnings = warnings(key, rows, settings)

        // The record id comes from the key through the slot, so saving the same key again finds
        // and edits the same row.
        val id = slot.idOf(key)
        val existing = rows.firstOrNull { it.recordId == id }
        val now = clock()
        if (existing != null) {
            // A save that changes nothing is nothing: no write and no log line.
            if (existing.keyText == key.text && existing.meaning == meaning) return Outcome.Unchanged
            // meaningKey is recomputed so later meaning lookups match the new meaning, while copy
            // keeps the row's position and creation time.
            val updated = existing.copy(keyText = key.text, meaning = meaning, meaningKey = MeaningRule.compareKey(meaning), updatedAt = now)
            dao.update(updated)
            // A changed key and a changed meaning are logged as one line.
            log(
                LogLine(
                    at = now,
                    kind = "row_changed",
                    recordId = id,
                    keyText = key.text,
                    oldKeyText = existing.keyText.takeIf { it != key.text },
                    oldValue = existing.meaning,
                    newValue = meaning,
                ),
            )
            // Passes the state read at the start of this transaction, so the mark advances from
            // the value the rules were checked against.
            bump(state, now)
            return Outcome.Changed(rowOf(updated), warnings)
        } else {
            // New rows go one position past the slot's last position; if the last is 4, the row
            // gets 5.
            val row = MappingRow(
                recordId = id, kind = key.kind.stored, keyText = key.text,
                meaning = meaning, meaningKey = MeaningRule.compareKey(meaning),
                position = (dao.lastPosition(stored) ?: 0) + 1,
                createdAt = now, updatedAt = now,
                slot = stored,
            )
            // The returned row carries the database id from insert, which the row built above did
            // not have.
            val storedId = dao.insert(row)
            log(LogLine(at = now, kind = "row_added", recordId = id, keyText = key.text, newValue = meaning))
            bump(state, now)
            return Outcome.Added(rowOf(row.copy(id = storedId)), warnings)
        }
    }

    suspend fun delete(access: Access, recordId: String): Outcome {
        if (!access.canEdit) return Outcome.Refused(AccessRule.readOnlyRefusal(access))
        notThisTable()?.let { return it }
        return transactor.run {
            // Looked up inside the transaction, so a row deleted in the meantime or held by
            // another slot is refused instead of deleted.
            val existing = mine(recordId) ?: return@run Outcome.Refused(Refusal(Refusal.Code.NO_SUCH_ROW, "This row is not in the table any more."))
            val now = clock()
            dao.delete(recordId)
            // Its links go with it; the row is queued so the host hears of it.
            dao.deleteLinksOf(recordId)
            // Queued even when the row had no links, so the host is told about every deleted row.
            dao.addPendingUnlinks(listOf(PendingUnlink(recordId)))
            log(LogLine(at = now, kind = "row_deleted", recordId = recordId, keyText = existing.keyText, oldValue = existing.meaning))
            // Reads the state again here because this method did not load it before writing.
            bump(dao.state(stateId), now)
            Outcome.Deleted(rowOf(existing))
        }
    }

    /** Removes every row of this table together with its links, and logs how many went. */
    suspend fun clear(access: Access): Outcome {
        if (!access.canEdit) return Outcome.Refused(AccessRule.readOnlyRefusal(access))
        notThisTable()?.let { return it }
        return transactor.run {
            val existing = rows()
            // An empty table returns Unchanged with no log line and no change to the last-updated
            // mark.
            if (existing.isEmpty()) return@run Outcome.Unchanged
            val now = clock()
            dao.deleteAll(stored)
            // The links go too, and every cleared row is queued so the host hears of it.
            existing.forEach { dao.deleteLinksOf(it.recordId) }
            dao.addPendingUnlinks(existing.map { PendingUnlink(it.recordId) })
            val count = existing.size
            // The count reads as a phrase: 1 gives "1 row cleared" and 3 gives "3 rows cleared".
            log(LogLine(at = now, kind = "cleared", summary = if (count == 1) "1 row cleared" else "$count rows cleared"))
            bump(dao.state(stateId), now)
            Outcome.Cleared(count)
        }
    }

    /**
     * Refused when the words already in the table break the new settings. Each setting
     * that changes gets its own log line.
     */
    suspend fun changeSettings(access: Access, next: TableSettings): Outcome {
        if (!access.canEdit) return Outcome.Refused(AccessRule.readOnlyRefusal(access))
        notThisTable()?.let { return it }
        return transactor.run {
            val state = dao.state(stateId)
            val previous = settingsOf(state)
            // Identical settings return Unchanged before any rule runs or anything is logged.
            if (next == previous) return@run Outcome.Unchanged
            // The words already in the table are checked against the new settings, and any breach
            // refuses the whole change.
            SettingsRule.check(next, rows().words())?.let { return@run Outcome.Refused(it) }

            val now = clock()
            // One line per setting that differs: changing delimiter and time together writes two
            // lines with the same timestamp.
            for ((what, before, after) in listOf(
                Triple("delimiter", previous.delimiter, next.delimiter),
                Triple("join_e", previous.joinE, next.joinE),
                Triple("join_w", previous.joinW, next.joinW),
                Triple("time", previous.time.stored, next.time.stored),
            )) if (before != after) {
                log(LogLine(at = now, kind = "setting_changed", setting = what, oldValue = before, newValue = after))
            }
            // Writes the new settings with the advanced mark in one put; stateOf's default clears
            // any imported flag.
            dao.putState(stateOf(next, LastUpdated.next(state?.lastUpdated, changed = true, now), id = stateId))
            dao.markReleaseChanged(stored)
            Outcome.SettingsChanged(next)
        }
    }

    /** Replaces the rows with the file's and takes the file's settings and last-updated mark. */
    suspend fun importTable(
        access: Access,
        result: ImportResult,
        merge: Boolean,
        lastUpdated: Long,
        importedNow: Boolean,
    ): Outcome {
        // Only a merge checks access, and neither a merge nor a replace checks the slot, so a
        // plain replace goes ahead whatever the access or slot.
        if (merge && !access.canEdit) return Outcome.Refused(AccessRule.readOnlyRefusal(access))
        return transactor.run {
            val now = clock()
            // Importing takes the file's settings too. There is no such thing as
            // importing the words and keeping your own delimiter.
            replaceRows(result, now, false)
            log(LogLine(at = now, kind = if (merge) "merged" else "replaced", summary = result.summary))
            // Stores the caller's lastUpdated and importedNow as given instead of calling bump, so
            // the mark comes from the file, not the clock.
            dao.putState(stateOf(result.settings, lastUpdated, importedNow, stateId))
            dao.markReleaseChanged(stored)
            Outcome.Imported(result.summary)
        }
    }

    /**
     * Replaces every row with the file's rows, keeping each row's creation time and, for rows
     * whose key and meaning did not change, its update time. Links are dropped for rows that
     * went away and for rows the file brings links for; the file's links are written only when
     * [keepFileLinks] is set. Every touched row is queued so the host hears of it.
     */
    internal suspend fun replaceRows(result: ImportResult, now: Long, keepFileLinks: Boolean) {
        // The old rows are read first, since creation times, update times and the touched ids all
        // come from them.
        val existing = rows().associateBy { it.recordId }
        val incoming = result.rows.map { slot.idOf(it.key) }.toSet()
        // Rows the file brings links for, counted only if they exist now or if file links will be
        // written.
        val repinned = result.rows
            .filter { it.links != null && (slot.idOf(it.key) in existing || keepFileLinks) }
            .map { slot.idOf(it.key) }
        // Example: existing {a, b}, file {b, c}, with c carrying links: a is touched because it
        // went away, and c is touched only when keepFileLinks is set.
        val touched = existing.keys.filter { it !in incoming } + repinned
        // Every row of the slot is deleted and the file's rows inserted, so positions are
        // renumbered 1, 2, 3 in file order.
        dao.deleteAll(stored)
        result.rows.forEachIndexed { index, row ->
            val id = slot.idOf(row.key)
            val before = existing[id]
            dao.insert(
                MappingRow(
                    recordId = id, kind = row.key.kind.stored, keyText = row.key.text,
                    meaning = row.meaning, meaningKey = MeaningRule.compareKey(row.meaning),
                    position = index + 1L, createdAt = before?.createdAt ?: now,
                    updatedAt = if (before != null && before.keyText == row.key.text && before.meaning == row.meaning) before.updatedAt else now,
                    slot = stored,
                ),
            )
        }
        // distinct so an id the file names twice has its links deleted only once.
        touched.distinct().forEach { dao.deleteLinksOf(it) }
        if (keepFileLinks) {
            result.rows.forEach { row ->
                row.links?.let { refs -> dao.insertLinks(LinkRules.sorted(refs).map { LinkRow(slot.idOf(row.key), it.kind, it.id) }) }
            }
        }
        // Every row that went away or had its links rewritten is queued for the host.
        dao.addPendingUnlinks(touched.distinct().map { PendingUnlink(it) })
    }

    // ---- links ----

    /** Sets a row's links to what the file names, if the row is in this table. */
    suspend fun linksFromFile(recordId: String, refs: List<LinkRef>) {
        // Has no access check, log line or bump, and quietly skips rows not in this slot.
        transactor.run {
            if (mine(recordId) == null) return@run
            // The pending mark is cleared before the links are rewritten, since the file's links
            // now settle the row.
            dao.donePendingUnlink(recordId)
            dao.deleteLinksOf(recordId)
            dao.insertLinks(LinkRules.sorted(refs).map { LinkRow(recordId, it.kind, it.id) })
        }
    }

    /** Every row's links, updated as links come and go. */
    fun observeLinks(): Flow<Map<String, List<LinkRef>>> = dao.observeLinks().map { links ->
        links.groupBy({ it.recordId }, { LinkRef(it.kind, it.hostId) }).mapValues { LinkRules.sorted(it.value) }
    }

    // Sorted the same way setLinks compares, so results compare equal regardless of stored order.
    suspend fun linksOf(recordId: String) =
        LinkRules.sorted(dao.linksOf(recordId).map { LinkRef(it.kind, it.hostId) })

    /** Sets a row's links; logged and marked as an update only when they change. */
    suspend fun setLinks(access: Access, recordId: String, refs: List<LinkRef>): Outcome {
        if (!access.canEdit) return Outcome.Refused(AccessRule.readOnlyRefusal(access))
        notThisTable()?.let { return it }
        return transactor.run {
            val row = mine(recordId) ?: return@run Outcome.Refused(Refusal(Refusal.Code.NO_SUCH_ROW, "This row is not in the table any more."))
            // Both sides are sorted, so the same links given in another order count as no change.
            val before = LinkRules.sorted(dao.linksOf(recordId).map { LinkRef(it.kind, it.hostId) })
            val after = LinkRules.sorted(refs)
            // The row's links are settled here, so it is no longer pending, even when nothing changes.
            dao.donePendingUnlink(recordId)
            if (before == after) return@run Outcome.Unchanged
            val now = clock()
            dao.deleteLinksOf(recordId)
            dao.insertLinks(after.map { LinkRow(recordId, it.kind, it.id) })
            // The summary is whatever LinkRules.change reports for the move from the old links to
            // the new ones.
            log(LogLine(at = now, kind = "links_changed", recordId = recordId, keyText = row.keyText, summary = LinkRules.change(before, after)))
            bump(dao.state(stateId), now)
            // The row is returned as it stands, since only its links changed, and link changes
            // carry no warnings.
            Outcome.Changed(rowOf(row), emptyList())
        }
    }

    /** Drops a link from every row, without a log line or an update mark. */
    suspend fun linkGone(ref: LinkRef) { dao.deleteLinkEverywhere(ref.kind, ref.id) }

    /**
     * The user removed a link at the host: it is dropped from every row of the own table
     * that has it, and those rows' ids are returned.
     */
    suspend fun linkRemovedByUser(ref: LinkRef): List<String> {
        // Any other slot gets an empty list with no writes.
        if (slot != Slot.OWN) return emptyList()
        return transactor.run {
            val now = clock()
            // Scans every row of the table and reads its links, keeping rows that hold a link of
            // the same kind and id.
            val rows = rows().filter { row -> dao.linksOf(row.recordId).any { it.kind == ref.kind && it.hostId == ref.id } }
            for (row in rows) {
                val before = LinkRules.sorted(dao.linksOf(row.recordId).map { LinkRef(it.kind, it.hostId) })
                // Drops every entry equal to ref and keeps the rest in sorted order.
                val after = before.filter { it != ref }
                dao.deleteLinksOf(row.recordId)
                dao.insertLinks(after.map { LinkRow(row.recordId, it.kind, it.id) })
                // Each changed row gets its own log line, marked as removed along with the item.
                log(LogLine(at = now, kind = "links_changed", recordId = row.recordId, keyText = row.keyText, summary = LinkRules.change(before, after) + REMOVED_WITH_ITEM))
            }
            // If no row had the link, nothing is queued and the last-updated mark stays as it was.
            if (rows.isNotEmpty()) {
                // Queued so the host hears of the changed rows.
                dao.addPendingUnlinks(rows.map { PendingUnlink(it.recordId) })
                bump(dao.state(stateId), now)
            }
            rows.map { it.recordId }
        }
    }

    /** Queues every row of both tables, and every linked row, so the host is told about all of them again. */
    suspend fun retellAllLinks() {
        transactor.run {
            // Covers both slots whatever this editor's slot is, plus every id that has links;
            // distinct queues each id once.
            val ids = (dao.rows(Slot.OWN.stored) + dao.rows(Slot.INCOMING.stored)).map { it.recordId } + dao.allLinks().map { it.recordId }
            dao.addPendingUnlinks(ids.distinct().map { PendingUnlink(it) })
        }
    }

    // Reads the whole queue as the DAO returns it, without filtering by slot.
    suspend fun pendingUnlinks() =
        dao.pendingUnlinks()

    /** The host has heard of this row's links; it is no longer pending. */
    suspend fun unlinkedAtHost(recordId: String, told: List<LinkRef>) {
        // If the links changed after the host was told, the sorted lists differ and the row stays
        // pending.
        transactor.run {
            // Settled only while the row still has the links the host was told.
            if (linksOf(recordId) == LinkRules.sorted(told)) dao.donePendingUnlink(recordId)
        }
    }

    /** The host has heard of this row; it is no longer pending. */
    suspend fun unlinkedAtHost(recordId: String) { dao.donePendingUnlink(recordId) }

    /** Logs that the table was started afresh. */
    suspend fun startedAfresh(summary: String) {
        // Logs only, with no change to rows or the last-updated mark.
        log(LogLine(at = clock(), kind = "started_afresh", summary = summary))
    }

    // Only log lines tagged with this editor's slot.
    fun observeLog() =
        dao.observeLog(stored)

    /** Clears this table's log only. */
    suspend fun clearLog(): Int =
        dao.clearLog(stored)

    /** Logs a message sent with this table. */
    suspend fun logMessage(message: String, meanings: List<String>, via: String, targetApp: String?, pieces: String? = null) {
        // A blank or null targetApp is stored as null, and the meanings are stored as one string
        // joined by newlines.
        val now = clock()
        log(
            LogLine(
                at = now,
                kind = "message",
                message = message,
                meanings = meanings.joinToString("\n"),
                via = via,
                targetApp = targetApp.orEmpty().ifBlank { null },
                pieces = pieces,
            ),
        )
    }

    // Word keys must fit the current settings first; emoji keys skip that and go straight to the
    // meaning check.
    private suspend fun againstTheTable(key: Key, meaning: String, settings: TableSettings): Refusal? {
        if (key is Key.Word) SettingsRule.checkWord(key, settings)?.let { return it }
        // A meaning is taken only when a row with a different id holds it, so a row may keep or
        // re-save its own meaning.
        dao.rowWithMeaning(stored, MeaningRule.compareKey(meaning))?.let { taken ->
            if (taken.recordId != slot.idOf(key)) return Refusal(
                Refusal.Code.MEANING_TAKEN,
                "Another row already has this meaning: ${taken.keyText}. " +
                    "Two rows in a message mean both meanings, so no two rows share one.",
                fields = listOf(taken.keyText),
            )
        }
        // Null means the key and meaning break no table rule.
        return null
    }

    /** Warnings come with the answer, never as a refusal. */
    private fun warnings(key: Key, rows: List<MappingRow>, settings: TableSettings): List<Warning> =
        if (key is Key.Word) listOfNotNull(WordWarnings.about(key, rows.words(), settings)) else emptyList()

    // Keeps the current settings, advances lastUpdated through LastUpdated.next as an editor
    // change, and clears the imported flag.
    private suspend fun bump(state: TableStateRow?, now: Long) {
        dao.putState(stateOf(settingsOf(state), LastUpdated.next(state?.lastUpdated, changed = true, now), id = stateId))
        // Every bump also marks the slot's release changed, just as settings changes and imports
        // do.
        dao.markReleaseChanged(stored)
    }
}
