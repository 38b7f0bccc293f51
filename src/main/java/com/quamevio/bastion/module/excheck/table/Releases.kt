/*
 * Receives EXCHECK papers, loads local files into table slots, keeps release records and exports
 * slots back out. `receive` parses the text and asks `LandingRule` for a landing. It then either
 * writes the paper into a slot through `apply`, or stores it as the one held paper through `hold`.
 * A held paper is later settled by `replaceWithHeld`, `keepMine` or `heldMerged`. `withdrawn`
 * marks the releases of a data id withdrawn. `observe` and `view` report the same `ReleaseView`,
 * one as a flow and one at once. Each method builds fresh `TableEditor`s that share this class's
 * dao, transactor and clock.
 *
 * Withdraws the open releases of a data set, and turns three kinds of release record into
 * ReleaseSource values for the log text. withdrawn reads the release rows and the held row from
 * dao. It stores each changed row and logs it through the editor of its slot. The source() mappers
 * supply the wording that ReleaseWords builds from.
 */
package com.quamevio.bastion.module.excheck.table

import android.content.Context
import com.quamevio.bastion.module.excheck.data.ExcheckDatabase
import com.quamevio.bastion.module.excheck.data.HeldInfo
import com.quamevio.bastion.module.excheck.data.HeldRow
import com.quamevio.bastion.module.excheck.data.LogLine
import com.quamevio.bastion.module.excheck.data.ReleaseRow
import com.quamevio.bastion.module.excheck.data.TableDao
import com.quamevio.bastion.module.excheck.files.FileRow
import com.quamevio.bastion.module.excheck.files.FileSettings
import com.quamevio.bastion.module.excheck.files.ImportPlanner
import com.quamevio.bastion.module.excheck.files.ImportResult
import com.quamevio.bastion.module.excheck.files.TableFile
import com.quamevio.bastion.module.excheck.files.TableFiles
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map

/**
 * Paper releases of the EXCHECK tables: receiving, holding, loading and exporting them.
 *
 * [receive] is where a paper arrives: it reads it, finds where it lands ([LandingRule.land]),
 * snapshots what it would replace, computes the effect ([ReleaseRule.counts]), and only then
 * writes it — as one unit, so a paper never half lands.
 */
class Releases(
    private val dao: TableDao,
    private val transactor: Transactor,
    private val clock: () -> Long = System::currentTimeMillis,
) {

    /** The release state, as a flow. */
    fun observe(): Flow<ReleaseView> = combine(
        dao.observeRows(Slot.OWN.stored).map { it.size },
        dao.observeRows(Slot.INCOMING.stored).map { it.size },
        dao.observeReleases(),
        dao.observeHeld(),
    ) { own, incoming, releases, held ->
        ReleaseView(
            ownRows = own,
            incomingRows = incoming,
            releases = releases.mapNotNull { row -> Slot.of(row.slot)?.let { it to row } }.toMap(),
            held = held?.let {
                // The view copies every held field except the stored paper text. `heldFile`
                // re-reads that text when the merge UI needs it.
                HeldInfo(
                    dataId = it.dataId,
                    lane = it.lane,
                    callsign = it.callsign,
                    role = it.role,
                    team = it.team,
                    releasedAt = it.releasedAt,
                    receivedAt = it.receivedAt,
                    reason = it.reason,
                )
            },
        )
    }

    /** The one-shot face of [observe]. */
    suspend fun view(): ReleaseView {
        // Counts come from `rowCount` queries here, whereas `observe` maps the observed row lists
        // to their sizes.
        val own = dao.rowCount(Slot.OWN.stored)
        val incoming = dao.rowCount(Slot.INCOMING.stored)
        // A release row whose slot string `Slot.of` does not recognise is dropped. If two rows
        // share a slot, `toMap` keeps the later one.
        val records = dao.releases().mapNotNull { row -> Slot.of(row.slot)?.let { it to row } }.toMap()
        val held = dao.held()?.let {
            HeldInfo(
                dataId = it.dataId,
                lane = it.lane,
                callsign = it.callsign,
                role = it.role,
                team = it.team,
                releasedAt = it.releasedAt,
                receivedAt = it.receivedAt,
                reason = it.reason,
            )
        }
        return ReleaseView(
            ownRows = own,
            incomingRows = incoming,
            releases = records,
            held = held,
        )
    }

    /** Receive a paper and report what became of it. */
    suspend fun receive(
        text: String,
        dataId: String,
        source: ReleaseSource,
        requested: Int?,
        role: Role?,
    ): Received {
        // `read` yields the parsed file or null, plus an optional reason. `requested` is passed
        // through to it unchanged.
        val (file, reason) = ReleaseRule.read(text, requested)
        // The generic message is used only when `read` failed without giving a reason.
        file ?: return Received.Unsupported(reason ?: "The file is not an EXCHECK table.")
        return transactor.run {
            // Whether own data changed is judged from OWN's release record and OWN's current row
            // count. `LandingRule` uses it together with the role, the lane and the file's table.
            val ownRecord = dao.release(Slot.OWN.stored)
            val ownChanged =
                ReleaseRule.ownChanged(ownRecord, dao.rowCount(Slot.OWN.stored))
            val landing = LandingRule.land(role, source.lane, file.table, ownChanged)
                ?: return@run Received.Unsupported("EXCHECK does not know where this table came from.")
            // This snapshot is the state before any write. It feeds both the replacement plan and
            // the counts.
            val ed = editor(landing.slot)
            val current = ed.snapshot()
            // Any refusal rejects the paper here, even when a candidate was produced; `loadFile`
            // only requires a candidate.
            val (candidate, refusal) = ImportPlanner.replace(current, file)
            if (candidate == null || refusal != null) {
                // A paper whose settings clash with its own rows is not receivable.
                return@run Received.Unsupported("The table's settings clash with its own rows.")
            }
            // Counts are computed before any write, for held and applied papers alike. The links
            // come from every row in the database, not only the landing slot.
            val counts = ReleaseRule.counts(current.rows, linksByRow(), candidate)
            // Already applied: receiving the same paper twice changes nothing.
            if (landing.held) {
                // A paper headed for holding counts as a duplicate if its data id is already the
                // held one or already OWN's release. Either way nothing is written and the current
                // row count is returned.
                if (dao.held()?.dataId == dataId) {
                    return@run Received.Unchanged(landing.slot, current.rows.size)
                }
                if (dao.release(Slot.OWN.stored)?.dataId == dataId) {
                    return@run Received.Unchanged(landing.slot, current.rows.size)
                }
            } else {
                // For a direct landing, only the landing slot's own release record decides whether
                // the paper is a repeat.
                val recorded = dao.release(landing.slot.stored)
                if (ReleaseRule.unchanged(recorded, dataId)) {
                    return@run Received.Unchanged(landing.slot, current.rows.size)
                }
            }
            // The held reason is "received" only for the lanes "peer" and "server". Any other
            // lane, including null, gives "changed"; for example, lane "file" yields "changed".
            if (landing.held) {
                val heldReason =
                    if (source.lane == "peer" || source.lane == "server") {
                        "received"
                    } else {
                        "changed"
                    }
                hold(text, dataId, source, heldReason, role)
            } else {
                // A null lane is stored as an empty string. The release is stamped with the
                // receive time from the clock.
                val release = ReleaseRow(
                    slot = landing.slot.stored,
                    origin = source.lane ?: "",
                    dataId = dataId,
                    callsign = source.callsign,
                    role = source.role,
                    team = source.team,
                    releasedAt = source.at,
                    receivedAt = clock(),
                )
                apply(landing.slot, candidate, file, release)
            }
            // A held paper returns here: `hold` already wrote its log line, and no applied line or
            // held deletion follows.
            if (landing.held) {
                return@run Received.Held(counts)
            }
            ed.log(
                LogLine(
                    id = 0,
                    at = clock(),
                    kind = "release_applied",
                    summary = ReleaseWords.appliedLine(
                        SlotNames.label(landing.slot, role),
                        source,
                        role,
                        counts,
                    ),
                ),
            )
            // The applied paper is no longer waiting as the held one.
            if (dao.held()?.dataId == dataId) {
                // An applied paper whose data id matches the held one clears that held record, so
                // the same paper does not stay waiting.
                dao.deleteHeld()
            }
            Received.Applied(landing.slot, counts)
        }
    }

    /** Write [result] into [slot], then its state and its release record. */
    private suspend fun apply(
        slot: Slot,
        result: ImportResult,
        file: TableFile,
        record: ReleaseRow,
    ) {
        // The same instant stamps the row replacement and, when no update time is known, the
        // state's `lastUpdated`.
        val at = clock()
        val ed = editor(slot)
        ed.replaceRows(result, at, keepFileLinks = true)
        // `lastUpdated` falls back from `file.updated` to the record's `releasedAt`, then to now.
        // `imported` is true only when neither earlier value exists; for example, `updated` null
        // with `releasedAt` 1000 gives `lastUpdated` 1000 and `imported` false.
        val updated = file.updated ?: record.releasedAt
        dao.putState(
            TableEditor.stateOf(
                result.settings,
                lastUpdated = updated ?: at,
                imported = updated == null,
                id = slot.stateId,
            ),
        )
        // The release record is written after the rows and the state.
        dao.putRelease(record)
    }

    /**
     * Holding touches no table rows. It stores the full paper text so that `heldFile` and
     * `replaceWithHeld` can parse it again later, and it always logs to OWN's log whatever the
     * lane.
     */
    private suspend fun hold(
        text: String,
        dataId: String,
        source: ReleaseSource,
        reason: String,
        role: Role?,
    ) {
        val at = clock()
        dao.putHeld(
            HeldRow(
                dataId = dataId,
                lane = source.lane,
                callsign = source.callsign,
                role = source.role,
                team = source.team,
                releasedAt = source.at,
                receivedAt = at,
                reason = reason,
                content = text,
            ),
        )
        editor(Slot.OWN).log(
            LogLine(
                id = 0,
                at = at,
                kind = "held",
                summary = ReleaseWords.heldLine(source, reason, role),
            ),
        )
    }

    /** Every row's links, grouped by the row it belongs to. */
    private suspend fun linksByRow(): Map<String, List<LinkRef>> {
        // `LinkedHashMap` keeps record ids in first-seen order. Each link is reduced to its kind
        // and host id.
        val grouped = LinkedHashMap<String, MutableList<LinkRef>>()
        dao.allLinks().forEach { link ->
            grouped.getOrPut(link.recordId) { ArrayList() }.add(LinkRef(link.kind, link.hostId))
        }
        return grouped
    }

    /**
     * Load [file] into [slot] as that table's release.
     *
     * @return the message to show the user, or null when the load went through
     */
    suspend fun loadFile(slot: Slot, file: TableFile, name: String?): String? = transactor.run {
        // When a candidate exists, any refusal alongside it is ignored. The refusal message is
        // shown only when no candidate was planned.
        val current = editor(slot).snapshot()
        val (candidate, refusal) = ImportPlanner.replace(current, file)
        candidate ?: return@run refusal?.message ?: "The table's settings clash with its own rows."
        val at = clock()
        // Unlike `apply`, the fallback update time here comes from a time found in the file name,
        // then from now.
        val updated = file.updated ?: TableFiles.timeInName(name)
        val ed = editor(slot)
        // Links survive only from EXCHECK JSON files, where a missing list becomes empty. Rows
        // from other formats get null links.
        val rows = candidate.rows.map { row ->
            row.copy(links = if (file.format == TableFile.Format.EXCHECK_JSON) row.links ?: emptyList() else null)
        }
        ed.replaceRows(candidate.copy(rows = rows), at, keepFileLinks = true)
        dao.putState(
            TableEditor.stateOf(
                candidate.settings,
                lastUpdated = updated ?: at,
                imported = updated == null,
                id = slot.stateId,
            ),
        )
        // A loaded file becomes that table's release.
        dao.putRelease(
            ReleaseRow(
                slot = slot.stored,
                origin = "file",
                dataId = null,
                receivedAt = at,
                fileName = name,
                noticeSeen = true,
            ),
        )
        ed.log(
            LogLine(
                id = 0,
                at = at,
                kind = "file_loaded",
                summary = ReleaseWords.fileLine(name, candidate.rows.size),
            ),
        )
        // Null means the load succeeded; any string returned earlier is the message for the user.
        null
    }

    /** The other (incoming) table as a file, named for the import summary; null when it has no rows. */
    suspend fun otherTable(): Pair<String?, TableFile>? =
        if (dao.rowCount(Slot.INCOMING.stored) == 0) null else "the other table" to asFile(Slot.INCOMING)

    /** The held table, parsed and named for the import summary; null when none is held or it reads as no table. */
    suspend fun held(): Pair<String?, TableFile>? = heldFile()?.let { "the table held for you" to it }

    /** The held file, parsed, for the merge UI. */
    suspend fun heldFile(): TableFile? = dao.held()?.let { ReleaseRule.read(it.content, null).first }

    /** The outcome of a choice about the held paper. */
    sealed interface Answer {
        data class Replaced(val counts: ReleaseCounts) : Answer
        data object Kept : Answer
        data class Refused(val reason: String) : Answer
        /**
         * Returned when there was no held paper to act on.
         */
        data object Nothing : Answer
    }

    /**
     * Parses the held text again, plans it against OWN and applies it with a record built from the
     * held sender, marked as seen. Then it logs and deletes the held paper. If parsing or planning
     * fails, the held paper stays.
     */
    suspend fun replaceWithHeld(): Answer = transactor.run {
        val held = dao.held() ?: return@run Answer.Nothing
        val file = ReleaseRule.read(held.content, null).first
            ?: return@run Answer.Refused("The file is not an EXCHECK table.")
        val current = editor(Slot.OWN).snapshot()
        val (candidate, refusal) = ImportPlanner.replace(current, file)
        candidate
            ?: return@run Answer.Refused(refusal?.message ?: "The table's settings clash with its own rows.")
        val counts = ReleaseRule.counts(current.rows, linksByRow(), candidate)
        apply(
            slot = Slot.OWN,
            result = candidate,
            file = file,
            record = ReleaseRow(
                slot = Slot.OWN.stored,
                origin = held.lane ?: "",
                dataId = held.dataId,
                callsign = held.callsign,
                role = held.role,
                team = held.team,
                releasedAt = held.releasedAt,
                receivedAt = clock(),
                noticeSeen = true,
            ),
        )
        editor(Slot.OWN).log(
            LogLine(
                id = 0,
                at = clock(),
                kind = "held_replaced",
                summary = ReleaseWords.heldReplacedLine(held.source(), counts),
            ),
        )
        dao.deleteHeld()
        Answer.Replaced(counts)
    }

    /** Keep own data; the held file leaves the database. */
    suspend fun keepMine(): Answer = transactor.run {
        // Only the held record is removed; OWN's rows, state and release stay as they are.
        val held = dao.held() ?: return@run Answer.Nothing
        dao.deleteHeld()
        editor(Slot.OWN).log(
            LogLine(
                id = 0,
                at = clock(),
                kind = "held_kept",
                summary = ReleaseWords.heldKeptLine(held.source()),
            ),
        )
        Answer.Kept
    }

    /** The held paper was settled by a merge; drop it. */
    suspend fun heldMerged() {
        // Runs outside the transactor and writes no log line.
        dao.deleteHeld()
    }

    /**
     * Writes only when a record exists and is not yet marked seen; otherwise it is a no-op.
     */
    suspend fun noticeSeen(slot: Slot) {
        transactor.run {
            val record = dao.release(slot.stored)
            if (record != null && !record.noticeSeen) {
                dao.putRelease(record.copy(noticeSeen = true))
            }
        }
    }

    /**
     * Withdraws every open release of [dataId]: each one is stored again with its withdrawal time ([at], or now when
     * absent) and logged on the editor of its slot. A held release of the same data set is deleted and logged on
     * [Slot.OWN].
     *
     * Returns the slots of the withdrawn releases; empty for a blank [dataId].
     */
    suspend fun withdrawn(dataId: String?, at: Long?): List<Slot> {
        if (dataId == null || dataId.isBlank()) return emptyList()

        val now = clock()
        val ending = at ?: now
        // Rows that already carry a withdrawal time are left out, so a second call for the same data
        // set finds nothing open and returns an empty list.
        val openReleases = dao.releases().filter { it.dataId == dataId && it.withdrawnAt == null }
        // A row whose slot text Slot.of does not map is skipped: it is neither stored nor logged, and
        // it stays open.
        val slots = openReleases.mapNotNull { open ->
            val slot = Slot.of(open.slot) ?: return@mapNotNull null
            // the ending is built once, so that the stored row and the log line carry the same time
            dao.putRelease(open.copy(withdrawnAt = ending))
            // The entry is stamped with now, while its text names ending; with at = 1000 and a clock
            // of 5000, the row holds 1000 and the line is dated 5000.
            editor(slot).log(LogLine(at = now, kind = "withdrawn", summary = ReleaseWords.withdrawnLine(open.source(), ending)))
            slot
        }
        val held = dao.held() ?: return slots
        if (held.dataId != dataId) return slots
        dao.deleteHeld()
        editor(Slot.OWN).log(LogLine(at = now, kind = "withdrawn", summary = ReleaseWords.heldWithdrawnLine(held.source(), ending)))
        return slots
    }

    /** The table as EXCHECK JSON text, with its row count. */
    suspend fun exportText(slot: Slot, role: Role?): Pair<String, Int> {
        // Reads outside the transactor: one snapshot, then each row's links fetched through the
        // editor.
        val ed = editor(slot)
        val snapshot = ed.snapshot()
        val rows = snapshot.rows.map { row ->
            FileRow(key = row.key, meaning = row.meaning, links = ed.linksOf(row.recordId))
        }
        return TableFiles.writeJson(
            rows = rows,
            settings = snapshot.settings,
            updated = snapshot.lastUpdated,
            kind = TableFiles.Kind.EXCHECK,
            table = SlotNames.fileTable(slot, role),
        ) to rows.size
    }

    /** The links the table's rows share, as decided by [LinkRules.shared] over every row. */
    suspend fun exportRefs(slot: Slot): List<LinkRef> {
        val ed = editor(slot)
        val snapshot = ed.snapshot()
        // `LinkRules.shared` receives one link list per row, in snapshot order.
        return LinkRules.shared(snapshot.rows.map { ed.linksOf(it.recordId) })
    }

    /** The table as a [TableFile], with each row's links. */
    suspend fun asFile(slot: Slot): TableFile {
        val ed = editor(slot)
        val snapshot = ed.snapshot()
        // The snapshot is wrapped as schema version 1 with no problems. Settings are copied field
        // by field into `FileSettings`.
        return TableFile(
            rows = snapshot.rows.map { row ->
                FileRow(key = row.key, meaning = row.meaning, links = ed.linksOf(row.recordId))
            },
            settings = snapshot.settings.run {
                FileSettings(
                    delimiter = delimiter,
                    joinE = joinE,
                    joinW = joinW,
                    time = time,
                )
            },
            updated = snapshot.lastUpdated,
            problems = emptyList(),
            format = TableFile.Format.EXCHECK_JSON,
            schemaVersion = TableFiles.SCHEMA_VERSION,
        )
    }

    /**
     * Test support: erase the incoming table's rows, links, settings and log, every release
     * record and the held file.
     */
    suspend fun forgetForTest() {
        // OWN's rows, links, state and log are left in place. Release records are removed for
        // every slot.
        transactor.run {
            dao.rows(Slot.INCOMING.stored).forEach { dao.deleteLinksOf(it.recordId) }
            dao.deleteAll(Slot.INCOMING.stored)
            dao.deleteState(Slot.INCOMING.stateId)
            dao.clearLog(Slot.INCOMING.stored)
            Slot.entries.forEach { dao.deleteRelease(it.stored) }
            dao.deleteHeld()
        }
    }

    /**
     * Each call makes a new editor for the slot, sharing this instance's dao, transactor and
     * clock.
     */
    private fun editor(slot: Slot): TableEditor = TableEditor(dao, transactor, slot, clock)

    companion object {
        // Instances built here use the default clock, `System.currentTimeMillis`.
        fun get(context: Context): Releases {
            val db = ExcheckDatabase.get(context)
            return Releases(db.table(), TableEditor.transactorOf(db))
        }
    }

    /** What [receive] did. */
    sealed interface Received {
        /**
         * The paper was written into `slot`; the counts describe its effect.
         */
        data class Applied(val slot: Slot, val counts: ReleaseCounts) : Received
        /**
         * The paper was stored as the held one; the counts describe what it would change in its
         * landing slot.
         */
        data class Held(val counts: ReleaseCounts) : Received
        /**
         * A repeat paper; `rows` is the landing slot's row count, untouched.
         */
        data class Unchanged(val slot: Slot, val rows: Int) : Received
        /**
         * Nothing was written; `reason` is the message for the user.
         */
        data class Unsupported(val reason: String) : Received
    }
}

fun ReleaseRow.source(): ReleaseSource = ReleaseSource(
    lane = origin.takeIf { it != "file" },
    callsign = callsign,
    role = role,
    team = team,
    at = releasedAt,
)

fun HeldRow.source(): ReleaseSource = ReleaseSource(lane, callsign, role, team, releasedAt)

fun HeldInfo.source(): ReleaseSource = ReleaseSource(lane, callsign, role, team, releasedAt)
