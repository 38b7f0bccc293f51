/*
 * Stores and reads the data behind one DAO in a Room database: mapping rows grouped by slot and
 * ordered by position, link rows tying a record to a kind and host, a queue of record ids awaiting
 * unlinking, table state keyed by an Int id, release rows keyed by slot, a held row, and log
 * lines. Every write runs through performSuspending in a write transaction. One-shot reads run
 * read-only without a transaction. The observe methods wrap the same queries in createFlow, so
 * each re-runs whenever its named table changes. Adapters built once in init hold the insert,
 * update and upsert SQL and bind entity fields to numbered parameters, while each query maps
 * result columns back into rows.
 */
package com.quamevio.bastion.module.excheck.`data`

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.room.EntityInsertAdapter
import androidx.room.EntityUpsertAdapter
import androidx.room.RoomDatabase
import androidx.room.coroutines.createFlow
import androidx.room.util.getColumnIndexOrThrow
import androidx.room.util.getTotalChangedRows
import androidx.room.util.performSuspending
import androidx.sqlite.SQLiteStatement
import kotlin.reflect.KClass
import kotlinx.coroutines.flow.Flow

/**
 * Silences warnings across the whole class, so a new unchecked cast or deprecated call added here
 * will not be reported by the compiler.
 */
@Suppress(names = ["UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class TableDao_Impl(
  __db: RoomDatabase,
) : TableDao {
  /**
   * Shared by every method. It supplies connections, opens the transactions that writes run in,
   * and tracks table invalidation, which is what makes the createFlow queries emit again after a
   * write through this class commits.
   */
  private val __db: RoomDatabase

  /**
   * Insert-only adapter for mappings, used by insert; with OR ABORT a constraint conflict throws
   * instead of being ignored or replacing the row.
   */
  private val __insertAdapterOfMappingRow: EntityInsertAdapter<MappingRow>

  /**
   * Insert-only adapter for links, used by insertLinks for a whole list at once.
   */
  private val __insertAdapterOfLinkRow: EntityInsertAdapter<LinkRow>

  /**
   * Insert-only adapter for pending_unlinks, used by addPendingUnlinks.
   */
  private val __insertAdapterOfPendingUnlink: EntityInsertAdapter<PendingUnlink>

  /**
   * Insert-only adapter for log, used by log to append one line and return its row id.
   */
  private val __insertAdapterOfLogLine: EntityInsertAdapter<LogLine>

  /**
   * Update-only adapter for mappings, used by update; it rewrites a row found by id and never
   * inserts one.
   */
  private val __updateAdapterOfMappingRow: EntityDeleteOrUpdateAdapter<MappingRow>

  /**
   * Insert-then-update pair for table_state, used by putState so one call either creates or
   * overwrites the row for an id.
   */
  private val __upsertAdapterOfTableStateRow: EntityUpsertAdapter<TableStateRow>

  /**
   * Insert-then-update pair for table_release keyed by slot, used by putRelease.
   */
  private val __upsertAdapterOfReleaseRow: EntityUpsertAdapter<ReleaseRow>

  /**
   * Insert-then-update pair for held_table keyed by id, used by putHeld.
   */
  private val __upsertAdapterOfHeldRow: EntityUpsertAdapter<HeldRow>
  /**
   * __db is assigned before any adapter is built, and every adapter is built once here and reused
   * by each write. Each adapter pairs one SQL string with a bind method whose 1-based parameter
   * numbers must follow that string's column order, so adding, removing or reordering a column
   * means changing the SQL and every bind call together.
   */
  init {
    this.__db = __db
    // The id placeholder is wrapped in nullif(?, 0): a MappingRow with id 0 binds as NULL and the
    // database assigns the key, which insertAndReturnId returns to the caller. A nonzero id is
    // stored as given, and if that id already exists OR ABORT makes the insert throw.
    this.__insertAdapterOfMappingRow = object : EntityInsertAdapter<MappingRow>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `mappings` (`id`,`recordId`,`kind`,`keyText`,`meaning`,`meaningKey`,`position`,`createdAt`,`updatedAt`,`slot`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

      // All ten columns are bound as plain values with no bindNull branch, because bindText and
      // bindLong receive the fields directly and so every MappingRow field here is non-nullable.
      // Parameter 1 is the id that nullif turns into NULL when it is 0.
      protected override fun bind(statement: SQLiteStatement, entity: MappingRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.recordId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.keyText)
        statement.bindText(5, entity.meaning)
        statement.bindText(6, entity.meaningKey)
        statement.bindLong(7, entity.position)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
        statement.bindText(10, entity.slot)
      }
    }
    // Links take no generated key; all three columns come from the caller. Under OR ABORT any
    // constraint conflict on links throws, which inside insertLinks rolls back the whole list.
    this.__insertAdapterOfLinkRow = object : EntityInsertAdapter<LinkRow>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `links` (`recordId`,`kind`,`hostId`) VALUES (?,?,?)"

      // Binds recordId, kind and hostId in the order of the column list; none of them is nullable.
      protected override fun bind(statement: SQLiteStatement, entity: LinkRow) {
        statement.bindText(1, entity.recordId)
        statement.bindText(2, entity.kind)
        statement.bindText(3, entity.hostId)
      }
    }
    // Queues a single record id per row; under OR REPLACE an id already queued stays queued once,
    // so a row can be queued again before the host has heard of it.
    this.__insertAdapterOfPendingUnlink = object : EntityInsertAdapter<PendingUnlink>() {
      protected override fun createQuery(): String =
          "INSERT OR REPLACE INTO `pending_unlinks` (`recordId`) VALUES (?)"

      // Only recordId is bound, so the table's other columns, if any, take their defaults.
      protected override fun bind(statement: SQLiteStatement, entity: PendingUnlink) {
        statement.bindText(1, entity.recordId)
      }
    }
    // Uses the same nullif(?, 0) rule as mappings, so a LogLine built with id 0 gets a
    // database-assigned id, which log returns. Sixteen columns are listed, and the bind method
    // below must fill parameters 1 to 16 in exactly this order.
    this.__insertAdapterOfLogLine = object : EntityInsertAdapter<LogLine>() {
      protected override fun createQuery(): String =
          "INSERT OR ABORT INTO `log` (`id`,`at`,`kind`,`recordId`,`keyText`,`oldKeyText`,`oldValue`,`newValue`,`setting`,`summary`,`message`,`meanings`,`via`,`targetApp`,`pieces`,`slot`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

      // Only id, at, kind and slot are always bound as values. Every other field is nullable and
      // becomes SQL NULL when absent, and the log readers below check isNull so those fields come
      // back as null rather than as empty text.
      protected override fun bind(statement: SQLiteStatement, entity: LogLine) {
        statement.bindLong(1, entity.id)
        statement.bindLong(2, entity.at)
        statement.bindText(3, entity.kind)
        // Each optional field is copied to a local before the null test so the smart cast to
        // String holds for bindText; the same pattern repeats for parameters 5 to 15.
        val _tmpRecordId: String? = entity.recordId
        if (_tmpRecordId == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpRecordId)
        }
        val _tmpKeyText: String? = entity.keyText
        if (_tmpKeyText == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpKeyText)
        }
        val _tmpOldKeyText: String? = entity.oldKeyText
        if (_tmpOldKeyText == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpOldKeyText)
        }
        val _tmpOldValue: String? = entity.oldValue
        if (_tmpOldValue == null) {
          statement.bindNull(7)
        } else {
          statement.bindText(7, _tmpOldValue)
        }
        val _tmpNewValue: String? = entity.newValue
        if (_tmpNewValue == null) {
          statement.bindNull(8)
        } else {
          statement.bindText(8, _tmpNewValue)
        }
        val _tmpSetting: String? = entity.setting
        if (_tmpSetting == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpSetting)
        }
        val _tmpSummary: String? = entity.summary
        if (_tmpSummary == null) {
          statement.bindNull(10)
        } else {
          statement.bindText(10, _tmpSummary)
        }
        val _tmpMessage: String? = entity.message
        if (_tmpMessage == null) {
          statement.bindNull(11)
        } else {
          statement.bindText(11, _tmpMessage)
        }
        val _tmpMeanings: String? = entity.meanings
        if (_tmpMeanings == null) {
          statement.bindNull(12)
        } else {
          statement.bindText(12, _tmpMeanings)
        }
        val _tmpVia: String? = entity.via
        if (_tmpVia == null) {
          statement.bindNull(13)
        } else {
          statement.bindText(13, _tmpVia)
        }
        val _tmpTargetApp: String? = entity.targetApp
        if (_tmpTargetApp == null) {
          statement.bindNull(14)
        } else {
          statement.bindText(14, _tmpTargetApp)
        }
        val _tmpPieces: String? = entity.pieces
        if (_tmpPieces == null) {
          statement.bindNull(15)
        } else {
          statement.bindText(15, _tmpPieces)
        }
        // slot is bound last, at parameter 16, and is never null; logLinesOf, observeLog and
        // clearLog all filter on it, so a line logged under the wrong slot is invisible to those
        // calls.
        statement.bindText(16, entity.slot)
      }
    }
    // Rewrites every column of the mappings row whose id matches. Both the SET id value and the
    // WHERE key at parameter 11 come from the same field, so a row keeps its id. A MappingRow
    // whose id matches no row changes nothing and raises no error.
    this.__updateAdapterOfMappingRow = object : EntityDeleteOrUpdateAdapter<MappingRow>() {
      protected override fun createQuery(): String =
          "UPDATE OR ABORT `mappings` SET `id` = ?,`recordId` = ?,`kind` = ?,`keyText` = ?,`meaning` = ?,`meaningKey` = ?,`position` = ?,`createdAt` = ?,`updatedAt` = ?,`slot` = ? WHERE `id` = ?"

      // Parameters 1 to 10 follow the SET list and parameter 11 fills the WHERE clause; changing
      // the column list means renumbering the WHERE binding too.
      protected override fun bind(statement: SQLiteStatement, entity: MappingRow) {
        statement.bindLong(1, entity.id)
        statement.bindText(2, entity.recordId)
        statement.bindText(3, entity.kind)
        statement.bindText(4, entity.keyText)
        statement.bindText(5, entity.meaning)
        statement.bindText(6, entity.meaningKey)
        statement.bindLong(7, entity.position)
        statement.bindLong(8, entity.createdAt)
        statement.bindLong(9, entity.updatedAt)
        statement.bindText(10, entity.slot)
        statement.bindLong(11, entity.id)
      }
    }
    // EntityUpsertAdapter runs this plain INSERT first and, if it fails on a primary key or unique
    // conflict, runs the UPDATE half with the same row. putState therefore either creates the
    // state row for an id or overwrites all seven of its columns.
    this.__upsertAdapterOfTableStateRow = EntityUpsertAdapter<TableStateRow>(object : EntityInsertAdapter<TableStateRow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `table_state` (`id`,`delimiter`,`joinE`,`joinW`,`timeFormat`,`lastUpdated`,`lastUpdatedImported`) VALUES (?,?,?,?,?,?,?)"

      protected override fun bind(statement: SQLiteStatement, entity: TableStateRow) {
        // id is an Int on TableStateRow and is widened to Long for binding; state and observeState
        // narrow it back with toInt.
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.delimiter)
        statement.bindText(3, entity.joinE)
        statement.bindText(4, entity.joinW)
        statement.bindText(5, entity.timeFormat)
        // A null lastUpdated is stored as SQL NULL, and the readers test isNull before getLong, so
        // it comes back as null rather than 0.
        val _tmpLastUpdated: Long? = entity.lastUpdated
        if (_tmpLastUpdated == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpLastUpdated)
        }
        // The Boolean is stored as 1 or 0; the readers turn it back with != 0, so any nonzero
        // stored value reads as true.
        val _tmp: Int = if (entity.lastUpdatedImported) 1 else 0
        statement.bindLong(7, _tmp.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<TableStateRow>() {
      // Update half of the upsert, keyed by id; it runs only after the insert half has hit a
      // conflict, and it replaces every column, including lastUpdated and lastUpdatedImported.
      protected override fun createQuery(): String =
          "UPDATE `table_state` SET `id` = ?,`delimiter` = ?,`joinE` = ?,`joinW` = ?,`timeFormat` = ?,`lastUpdated` = ?,`lastUpdatedImported` = ? WHERE `id` = ?"

      // Same bindings as the insert half in parameters 1 to 7, plus the id again at parameter 8
      // for the WHERE clause.
      protected override fun bind(statement: SQLiteStatement, entity: TableStateRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.delimiter)
        statement.bindText(3, entity.joinE)
        statement.bindText(4, entity.joinW)
        statement.bindText(5, entity.timeFormat)
        val _tmpLastUpdated: Long? = entity.lastUpdated
        if (_tmpLastUpdated == null) {
          statement.bindNull(6)
        } else {
          statement.bindLong(6, _tmpLastUpdated)
        }
        val _tmp: Int = if (entity.lastUpdatedImported) 1 else 0
        statement.bindLong(7, _tmp.toLong())
        statement.bindLong(8, entity.id.toLong())
      }
    })
    // Release rows are matched by slot. When the insert conflicts, the update half rewrites the
    // row with that slot in full, including the changedHere and noticeSeen flags, so a caller must
    // pass their current values to keep them.
    this.__upsertAdapterOfReleaseRow = EntityUpsertAdapter<ReleaseRow>(object : EntityInsertAdapter<ReleaseRow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `table_release` (`slot`,`origin`,`dataId`,`callsign`,`role`,`team`,`releasedAt`,`receivedAt`,`fileName`,`withdrawnAt`,`changedHere`,`noticeSeen`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

      // slot, origin and receivedAt are always bound as values. dataId, callsign, role, team,
      // releasedAt, fileName and withdrawnAt may be null and are stored as SQL NULL, which
      // release, releases and observeReleases read back as null.
      protected override fun bind(statement: SQLiteStatement, entity: ReleaseRow) {
        statement.bindText(1, entity.slot)
        statement.bindText(2, entity.origin)
        val _tmpDataId: String? = entity.dataId
        if (_tmpDataId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDataId)
        }
        val _tmpCallsign: String? = entity.callsign
        if (_tmpCallsign == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCallsign)
        }
        val _tmpRole: String? = entity.role
        if (_tmpRole == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRole)
        }
        val _tmpTeam: String? = entity.team
        if (_tmpTeam == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTeam)
        }
        val _tmpReleasedAt: Long? = entity.releasedAt
        if (_tmpReleasedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpReleasedAt)
        }
        statement.bindLong(8, entity.receivedAt)
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFileName)
        }
        val _tmpWithdrawnAt: Long? = entity.withdrawnAt
        if (_tmpWithdrawnAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpWithdrawnAt)
        }
        // The two flags are bound as 1 or 0 in separate temporaries. markReleaseChanged sets
        // changedHere directly in SQL instead of going through this adapter.
        val _tmp: Int = if (entity.changedHere) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.noticeSeen) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
      }
    }, object : EntityDeleteOrUpdateAdapter<ReleaseRow>() {
      // Update half keyed by slot, with the WHERE value at parameter 13; the slot written in SET
      // is the same value, so an upsert never moves a release to another slot.
      protected override fun createQuery(): String =
          "UPDATE `table_release` SET `slot` = ?,`origin` = ?,`dataId` = ?,`callsign` = ?,`role` = ?,`team` = ?,`releasedAt` = ?,`receivedAt` = ?,`fileName` = ?,`withdrawnAt` = ?,`changedHere` = ?,`noticeSeen` = ? WHERE `slot` = ?"

      // Mirrors the insert bindings in parameters 1 to 12, then binds slot again for the WHERE
      // clause.
      protected override fun bind(statement: SQLiteStatement, entity: ReleaseRow) {
        statement.bindText(1, entity.slot)
        statement.bindText(2, entity.origin)
        val _tmpDataId: String? = entity.dataId
        if (_tmpDataId == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpDataId)
        }
        val _tmpCallsign: String? = entity.callsign
        if (_tmpCallsign == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCallsign)
        }
        val _tmpRole: String? = entity.role
        if (_tmpRole == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRole)
        }
        val _tmpTeam: String? = entity.team
        if (_tmpTeam == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTeam)
        }
        val _tmpReleasedAt: Long? = entity.releasedAt
        if (_tmpReleasedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpReleasedAt)
        }
        statement.bindLong(8, entity.receivedAt)
        val _tmpFileName: String? = entity.fileName
        if (_tmpFileName == null) {
          statement.bindNull(9)
        } else {
          statement.bindText(9, _tmpFileName)
        }
        val _tmpWithdrawnAt: Long? = entity.withdrawnAt
        if (_tmpWithdrawnAt == null) {
          statement.bindNull(10)
        } else {
          statement.bindLong(10, _tmpWithdrawnAt)
        }
        val _tmp: Int = if (entity.changedHere) 1 else 0
        statement.bindLong(11, _tmp.toLong())
        val _tmp_1: Int = if (entity.noticeSeen) 1 else 0
        statement.bindLong(12, _tmp_1.toLong())
        statement.bindText(13, entity.slot)
      }
    })
    // Held rows are matched by their Int id. held and observeHeld read only the row with id 1, so
    // a HeldRow stored under any other id is written here but never returned by those two readers.
    this.__upsertAdapterOfHeldRow = EntityUpsertAdapter<HeldRow>(object : EntityInsertAdapter<HeldRow>() {
      protected override fun createQuery(): String =
          "INSERT INTO `held_table` (`id`,`dataId`,`lane`,`callsign`,`role`,`team`,`releasedAt`,`receivedAt`,`reason`,`content`) VALUES (?,?,?,?,?,?,?,?,?,?)"

      // dataId, receivedAt, reason and content are always bound; lane, callsign, role, team and
      // releasedAt may be stored as SQL NULL.
      protected override fun bind(statement: SQLiteStatement, entity: HeldRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.dataId)
        val _tmpLane: String? = entity.lane
        if (_tmpLane == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLane)
        }
        val _tmpCallsign: String? = entity.callsign
        if (_tmpCallsign == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCallsign)
        }
        val _tmpRole: String? = entity.role
        if (_tmpRole == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRole)
        }
        val _tmpTeam: String? = entity.team
        if (_tmpTeam == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTeam)
        }
        val _tmpReleasedAt: Long? = entity.releasedAt
        if (_tmpReleasedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpReleasedAt)
        }
        statement.bindLong(8, entity.receivedAt)
        statement.bindText(9, entity.reason)
        statement.bindText(10, entity.content)
      }
    }, object : EntityDeleteOrUpdateAdapter<HeldRow>() {
      // Update half keyed by id at parameter 11; it runs only after the insert half conflicts, and
      // it replaces all ten columns, including content.
      protected override fun createQuery(): String =
          "UPDATE `held_table` SET `id` = ?,`dataId` = ?,`lane` = ?,`callsign` = ?,`role` = ?,`team` = ?,`releasedAt` = ?,`receivedAt` = ?,`reason` = ?,`content` = ? WHERE `id` = ?"

      protected override fun bind(statement: SQLiteStatement, entity: HeldRow) {
        statement.bindLong(1, entity.id.toLong())
        statement.bindText(2, entity.dataId)
        val _tmpLane: String? = entity.lane
        if (_tmpLane == null) {
          statement.bindNull(3)
        } else {
          statement.bindText(3, _tmpLane)
        }
        val _tmpCallsign: String? = entity.callsign
        if (_tmpCallsign == null) {
          statement.bindNull(4)
        } else {
          statement.bindText(4, _tmpCallsign)
        }
        val _tmpRole: String? = entity.role
        if (_tmpRole == null) {
          statement.bindNull(5)
        } else {
          statement.bindText(5, _tmpRole)
        }
        val _tmpTeam: String? = entity.team
        if (_tmpTeam == null) {
          statement.bindNull(6)
        } else {
          statement.bindText(6, _tmpTeam)
        }
        val _tmpReleasedAt: Long? = entity.releasedAt
        if (_tmpReleasedAt == null) {
          statement.bindNull(7)
        } else {
          statement.bindLong(7, _tmpReleasedAt)
        }
        statement.bindLong(8, entity.receivedAt)
        statement.bindText(9, entity.reason)
        statement.bindText(10, entity.content)
        statement.bindLong(11, entity.id.toLong())
      }
    })
  }

  /**
   * Runs in a write transaction and returns the row id from insertAndReturnId, which for an id of
   * 0 is the key the database just assigned. On a constraint conflict the call throws and nothing
   * is written; every observeRows flow then stays as it was.
   */
  public override suspend fun insert(row: MappingRow): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfMappingRow.insertAndReturnId(_connection, row)
  }

  /**
   * Inserts the whole list inside one transaction, so if any LinkRow conflicts, the exception
   * rolls back the links this call already inserted. An empty list writes nothing.
   */
  public override suspend fun insertLinks(links: List<LinkRow>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLinkRow.insert(_connection, links)
  }

  /**
   * The whole list goes in one transaction; a single conflicting id rolls back the rest of the
   * batch. pendingUnlinks reads the queue back sorted by recordId, not in insertion order.
   */
  public override suspend fun addPendingUnlinks(rows: List<PendingUnlink>): Unit = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfPendingUnlink.insert(_connection, rows)
  }

  /**
   * Appends one line and returns its row id. Change tracking works per table, so every observeLog
   * flow re-runs its query after this commits, whatever slot it watches.
   */
  public override suspend fun log(line: LogLine): Long = performSuspending(__db, false, true) { _connection ->
    __insertAdapterOfLogLine.insertAndReturnId(_connection, line)
  }

  /**
   * Runs the update adapter in a write transaction. The affected-row count from handle is dropped,
   * so callers cannot tell from the return whether a row with that id existed.
   */
  public override suspend fun update(row: MappingRow): Unit = performSuspending(__db, false, true) { _connection ->
    __updateAdapterOfMappingRow.handle(_connection, row)
  }

  /**
   * Creates or fully replaces the table_state row for state.id, using the insert-then-update order
   * of the upsert adapter.
   */
  public override suspend fun putState(state: TableStateRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfTableStateRow.upsert(_connection, state)
  }

  /**
   * Creates or fully replaces the release row for release.slot; observeReleases flows emit again
   * once this commits.
   */
  public override suspend fun putRelease(release: ReleaseRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfReleaseRow.upsert(_connection, release)
  }

  /**
   * Creates or fully replaces the held row with held.id; held and observeHeld see it only when
   * that id is 1.
   */
  public override suspend fun putHeld(held: HeldRow): Unit = performSuspending(__db, false, true) { _connection ->
    __upsertAdapterOfHeldRow.upsert(_connection, held)
  }

  /**
   * Emits the slot's mappings ordered by position, with ties broken by id; for example rows
   * (position 2, id 7), (position 1, id 9) and (position 2, id 3) come out as ids 9, 3, 7. The
   * query re-runs whenever anything in mappings changes, including rows of other slots.
   */
  public override fun observeRows(slot: String): Flow<List<MappingRow>> {
    val _sql: String = "SELECT * FROM mappings WHERE slot = ? ORDER BY position, id"
    // false means the query runs outside a transaction; the array names the tables whose
    // invalidation makes the flow query again and emit a fresh list.
    return createFlow(__db, false, arrayOf("mappings")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      // The try/finally closes the prepared statement whether mapping finishes or a column lookup
      // throws, so a failed emission does not leak the statement.
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        // Column indexes are resolved by name because the query uses SELECT *; if a column is
        // missing, getColumnIndexOrThrow throws here, before any row is read.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfMeaningKey: Int = getColumnIndexOrThrow(_stmt, "meaningKey")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _result: MutableList<MappingRow> = mutableListOf()
        // step advances one row and returns false after the last one, so a slot with no mappings
        // yields an empty list rather than null.
        while (_stmt.step()) {
          val _item: MappingRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpKeyText: String
          _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpMeaningKey: String
          _tmpMeaningKey = _stmt.getText(_columnIndexOfMeaningKey)
          val _tmpPosition: Long
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          // Fields are passed to the MappingRow constructor by position, so this argument order
          // must match the constructor's parameter order.
          _item = MappingRow(_tmpId,_tmpRecordId,_tmpKind,_tmpKeyText,_tmpMeaning,_tmpMeaningKey,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpSlot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot read with the same SQL, ordering and mapping as observeRows; it gives a snapshot that
   * later writes do not update.
   */
  public override suspend fun rows(slot: String): List<MappingRow> {
    val _sql: String = "SELECT * FROM mappings WHERE slot = ? ORDER BY position, id"
    // true, false opens a read-only connection without a transaction, so writes may land between
    // this read and any later call the caller makes.
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfMeaningKey: Int = getColumnIndexOrThrow(_stmt, "meaningKey")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _result: MutableList<MappingRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: MappingRow
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpKeyText: String
          _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpMeaningKey: String
          _tmpMeaningKey = _stmt.getText(_columnIndexOfMeaningKey)
          val _tmpPosition: Long
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          _item = MappingRow(_tmpId,_tmpRecordId,_tmpKind,_tmpKeyText,_tmpMeaning,_tmpMeaningKey,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpSlot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Counts the slot's mappings. COUNT(*) always yields exactly one row, so an unknown slot counts
   * 0 through the query itself and the else branch is only a fallback.
   */
  public override suspend fun rowCount(slot: String): Int {
    val _sql: String = "SELECT COUNT(*) FROM mappings WHERE slot = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        val _result: Int
        if (_stmt.step()) {
          val _tmp: Int
          // The count arrives as a Long and is narrowed to Int with toInt.
          _tmp = _stmt.getLong(0).toInt()
          _result = _tmp
        } else {
          _result = 0
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Looks up mappings by recordId with no ORDER BY and reads only the first row step returns; if
   * several rows share the recordId, the others are ignored. Returns null when none match.
   */
  public override suspend fun row(recordId: String): MappingRow? {
    val _sql: String = "SELECT * FROM mappings WHERE recordId = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        // The column indexes are resolved even when the query matches nothing, so a missing column
        // throws before the null result is reached.
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfMeaningKey: Int = getColumnIndexOrThrow(_stmt, "meaningKey")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _result: MappingRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpKeyText: String
          _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpMeaningKey: String
          _tmpMeaningKey = _stmt.getText(_columnIndexOfMeaningKey)
          val _tmpPosition: Long
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          _result = MappingRow(_tmpId,_tmpRecordId,_tmpKind,_tmpKeyText,_tmpMeaning,_tmpMeaningKey,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpSlot)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Matches slot and meaningKey together and reads only the first matching row, or returns null if
   * there is none.
   */
  public override suspend fun rowWithMeaning(slot: String, meaningKey: String): MappingRow? {
    val _sql: String = "SELECT * FROM mappings WHERE slot = ? AND meaningKey = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        // Placeholders are numbered from 1 in the order they appear in the SQL, so slot goes to 1
        // and meaningKey to 2; swapping them would silently match nothing.
        _argIndex = 2
        _stmt.bindText(_argIndex, meaningKey)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfMeaning: Int = getColumnIndexOrThrow(_stmt, "meaning")
        val _columnIndexOfMeaningKey: Int = getColumnIndexOrThrow(_stmt, "meaningKey")
        val _columnIndexOfPosition: Int = getColumnIndexOrThrow(_stmt, "position")
        val _columnIndexOfCreatedAt: Int = getColumnIndexOrThrow(_stmt, "createdAt")
        val _columnIndexOfUpdatedAt: Int = getColumnIndexOrThrow(_stmt, "updatedAt")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _result: MappingRow?
        if (_stmt.step()) {
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpKeyText: String
          _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          val _tmpMeaning: String
          _tmpMeaning = _stmt.getText(_columnIndexOfMeaning)
          val _tmpMeaningKey: String
          _tmpMeaningKey = _stmt.getText(_columnIndexOfMeaningKey)
          val _tmpPosition: Long
          _tmpPosition = _stmt.getLong(_columnIndexOfPosition)
          val _tmpCreatedAt: Long
          _tmpCreatedAt = _stmt.getLong(_columnIndexOfCreatedAt)
          val _tmpUpdatedAt: Long
          _tmpUpdatedAt = _stmt.getLong(_columnIndexOfUpdatedAt)
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          _result = MappingRow(_tmpId,_tmpRecordId,_tmpKind,_tmpKeyText,_tmpMeaning,_tmpMeaningKey,_tmpPosition,_tmpCreatedAt,_tmpUpdatedAt,_tmpSlot)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * MAX over a slot with no rows is NULL, and COALESCE turns that into 0: positions 1, 2 and 5
   * give 5, an empty slot gives 0. The aggregate always yields one row, so the 0L else branch is a
   * fallback.
   */
  public override suspend fun lastPosition(slot: String): Long {
    val _sql: String = "SELECT COALESCE(MAX(position), 0) FROM mappings WHERE slot = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        val _result: Long
        if (_stmt.step()) {
          val _tmp: Long
          // Reads column 0 because the query selects one unnamed expression and no name lookup is
          // possible.
          _tmp = _stmt.getLong(0)
          _result = _tmp
        } else {
          _result = 0L
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads the state row for one id, or null when none exists. Its lastUpdated stays null when
   * stored as NULL, and lastUpdatedImported is true for any nonzero stored value.
   */
  public override suspend fun state(id: Int): TableStateRow? {
    val _sql: String = "SELECT * FROM table_state WHERE id = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        // The Int id is widened to Long to bind, matching how the upsert adapter writes it.
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDelimiter: Int = getColumnIndexOrThrow(_stmt, "delimiter")
        val _columnIndexOfJoinE: Int = getColumnIndexOrThrow(_stmt, "joinE")
        val _columnIndexOfJoinW: Int = getColumnIndexOrThrow(_stmt, "joinW")
        val _columnIndexOfTimeFormat: Int = getColumnIndexOrThrow(_stmt, "timeFormat")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfLastUpdatedImported: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedImported")
        val _result: TableStateRow?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpDelimiter: String
          _tmpDelimiter = _stmt.getText(_columnIndexOfDelimiter)
          val _tmpJoinE: String
          _tmpJoinE = _stmt.getText(_columnIndexOfJoinE)
          val _tmpJoinW: String
          _tmpJoinW = _stmt.getText(_columnIndexOfJoinW)
          val _tmpTimeFormat: String
          _tmpTimeFormat = _stmt.getText(_columnIndexOfTimeFormat)
          val _tmpLastUpdated: Long?
          if (_stmt.isNull(_columnIndexOfLastUpdated)) {
            _tmpLastUpdated = null
          } else {
            _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          }
          val _tmpLastUpdatedImported: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLastUpdatedImported).toInt()
          _tmpLastUpdatedImported = _tmp != 0
          _result = TableStateRow(_tmpId,_tmpDelimiter,_tmpJoinE,_tmpJoinW,_tmpTimeFormat,_tmpLastUpdated,_tmpLastUpdatedImported)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as state, as a Flow. It emits null while no row exists for the id and
   * emits again after any write to table_state, including writes for other ids and deleteState.
   */
  public override fun observeState(id: Int): Flow<TableStateRow?> {
    val _sql: String = "SELECT * FROM table_state WHERE id = ?"
    return createFlow(__db, false, arrayOf("table_state")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDelimiter: Int = getColumnIndexOrThrow(_stmt, "delimiter")
        val _columnIndexOfJoinE: Int = getColumnIndexOrThrow(_stmt, "joinE")
        val _columnIndexOfJoinW: Int = getColumnIndexOrThrow(_stmt, "joinW")
        val _columnIndexOfTimeFormat: Int = getColumnIndexOrThrow(_stmt, "timeFormat")
        val _columnIndexOfLastUpdated: Int = getColumnIndexOrThrow(_stmt, "lastUpdated")
        val _columnIndexOfLastUpdatedImported: Int = getColumnIndexOrThrow(_stmt, "lastUpdatedImported")
        val _result: TableStateRow?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpDelimiter: String
          _tmpDelimiter = _stmt.getText(_columnIndexOfDelimiter)
          val _tmpJoinE: String
          _tmpJoinE = _stmt.getText(_columnIndexOfJoinE)
          val _tmpJoinW: String
          _tmpJoinW = _stmt.getText(_columnIndexOfJoinW)
          val _tmpTimeFormat: String
          _tmpTimeFormat = _stmt.getText(_columnIndexOfTimeFormat)
          val _tmpLastUpdated: Long?
          if (_stmt.isNull(_columnIndexOfLastUpdated)) {
            _tmpLastUpdated = null
          } else {
            _tmpLastUpdated = _stmt.getLong(_columnIndexOfLastUpdated)
          }
          val _tmpLastUpdatedImported: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfLastUpdatedImported).toInt()
          _tmpLastUpdatedImported = _tmp != 0
          _result = TableStateRow(_tmpId,_tmpDelimiter,_tmpJoinE,_tmpJoinW,_tmpTimeFormat,_tmpLastUpdated,_tmpLastUpdatedImported)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Emits every link ordered by recordId, then kind, then hostId, and refreshes after any insert
   * or delete on links, including deleteLinkEverywhere.
   */
  public override fun observeLinks(): Flow<List<LinkRow>> {
    val _sql: String = "SELECT * FROM links ORDER BY recordId, kind, hostId"
    return createFlow(__db, false, arrayOf("links")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        // Only three columns are mapped by name; any other column that SELECT * returns is read
        // past.
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfHostId: Int = getColumnIndexOrThrow(_stmt, "hostId")
        val _result: MutableList<LinkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LinkRow
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpHostId: String
          _tmpHostId = _stmt.getText(_columnIndexOfHostId)
          _item = LinkRow(_tmpRecordId,_tmpKind,_tmpHostId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * One-shot snapshot of all links in the same order as observeLinks, read without a transaction.
   */
  public override suspend fun allLinks(): List<LinkRow> {
    val _sql: String = "SELECT * FROM links ORDER BY recordId, kind, hostId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfHostId: Int = getColumnIndexOrThrow(_stmt, "hostId")
        val _result: MutableList<LinkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LinkRow
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpHostId: String
          _tmpHostId = _stmt.getText(_columnIndexOfHostId)
          _item = LinkRow(_tmpRecordId,_tmpKind,_tmpHostId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Filtered by recordId, so only kind and then hostId order the result; an unknown recordId gives
   * an empty list.
   */
  public override suspend fun linksOf(recordId: String): List<LinkRow> {
    val _sql: String = "SELECT * FROM links WHERE recordId = ? ORDER BY kind, hostId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfHostId: Int = getColumnIndexOrThrow(_stmt, "hostId")
        val _result: MutableList<LinkRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: LinkRow
          val _tmpRecordId: String
          _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpHostId: String
          _tmpHostId = _stmt.getText(_columnIndexOfHostId)
          _item = LinkRow(_tmpRecordId,_tmpKind,_tmpHostId)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the queued record ids sorted by recordId, not in the order addPendingUnlinks queued
   * them. In this class only donePendingUnlink removes an entry, one id at a time.
   */
  public override suspend fun pendingUnlinks(): List<String> {
    val _sql: String = "SELECT recordId FROM pending_unlinks ORDER BY recordId"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: MutableList<String> = mutableListOf()
        while (_stmt.step()) {
          val _item: String
          // Read by position 0 because the query selects a single column.
          _item = _stmt.getText(0)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Returns the release row for one slot, or null when none exists. Each nullable column is tested
   * with isNull first, so a stored NULL is read back as null rather than as an empty string or 0.
   */
  public override suspend fun release(slot: String): ReleaseRow? {
    val _sql: String = "SELECT * FROM table_release WHERE slot = ?"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDataId: Int = getColumnIndexOrThrow(_stmt, "dataId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTeam: Int = getColumnIndexOrThrow(_stmt, "team")
        val _columnIndexOfReleasedAt: Int = getColumnIndexOrThrow(_stmt, "releasedAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfWithdrawnAt: Int = getColumnIndexOrThrow(_stmt, "withdrawnAt")
        // changedHere and noticeSeen are stored as 1 or 0 and read back as Booleans with != 0.
        val _columnIndexOfChangedHere: Int = getColumnIndexOrThrow(_stmt, "changedHere")
        val _columnIndexOfNoticeSeen: Int = getColumnIndexOrThrow(_stmt, "noticeSeen")
        val _result: ReleaseRow?
        if (_stmt.step()) {
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDataId: String?
          if (_stmt.isNull(_columnIndexOfDataId)) {
            _tmpDataId = null
          } else {
            _tmpDataId = _stmt.getText(_columnIndexOfDataId)
          }
          val _tmpCallsign: String?
          if (_stmt.isNull(_columnIndexOfCallsign)) {
            _tmpCallsign = null
          } else {
            _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          }
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpTeam: String?
          if (_stmt.isNull(_columnIndexOfTeam)) {
            _tmpTeam = null
          } else {
            _tmpTeam = _stmt.getText(_columnIndexOfTeam)
          }
          val _tmpReleasedAt: Long?
          if (_stmt.isNull(_columnIndexOfReleasedAt)) {
            _tmpReleasedAt = null
          } else {
            _tmpReleasedAt = _stmt.getLong(_columnIndexOfReleasedAt)
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpWithdrawnAt: Long?
          if (_stmt.isNull(_columnIndexOfWithdrawnAt)) {
            _tmpWithdrawnAt = null
          } else {
            _tmpWithdrawnAt = _stmt.getLong(_columnIndexOfWithdrawnAt)
          }
          val _tmpChangedHere: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfChangedHere).toInt()
          _tmpChangedHere = _tmp != 0
          val _tmpNoticeSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfNoticeSeen).toInt()
          _tmpNoticeSeen = _tmp_1 != 0
          _result = ReleaseRow(_tmpSlot,_tmpOrigin,_tmpDataId,_tmpCallsign,_tmpRole,_tmpTeam,_tmpReleasedAt,_tmpReceivedAt,_tmpFileName,_tmpWithdrawnAt,_tmpChangedHere,_tmpNoticeSeen)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Snapshot of every release row ordered by slot, with the same column mapping as release.
   */
  public override suspend fun releases(): List<ReleaseRow> {
    val _sql: String = "SELECT * FROM table_release ORDER BY slot"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDataId: Int = getColumnIndexOrThrow(_stmt, "dataId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTeam: Int = getColumnIndexOrThrow(_stmt, "team")
        val _columnIndexOfReleasedAt: Int = getColumnIndexOrThrow(_stmt, "releasedAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfWithdrawnAt: Int = getColumnIndexOrThrow(_stmt, "withdrawnAt")
        val _columnIndexOfChangedHere: Int = getColumnIndexOrThrow(_stmt, "changedHere")
        val _columnIndexOfNoticeSeen: Int = getColumnIndexOrThrow(_stmt, "noticeSeen")
        val _result: MutableList<ReleaseRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReleaseRow
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDataId: String?
          if (_stmt.isNull(_columnIndexOfDataId)) {
            _tmpDataId = null
          } else {
            _tmpDataId = _stmt.getText(_columnIndexOfDataId)
          }
          val _tmpCallsign: String?
          if (_stmt.isNull(_columnIndexOfCallsign)) {
            _tmpCallsign = null
          } else {
            _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          }
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpTeam: String?
          if (_stmt.isNull(_columnIndexOfTeam)) {
            _tmpTeam = null
          } else {
            _tmpTeam = _stmt.getText(_columnIndexOfTeam)
          }
          val _tmpReleasedAt: Long?
          if (_stmt.isNull(_columnIndexOfReleasedAt)) {
            _tmpReleasedAt = null
          } else {
            _tmpReleasedAt = _stmt.getLong(_columnIndexOfReleasedAt)
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpWithdrawnAt: Long?
          if (_stmt.isNull(_columnIndexOfWithdrawnAt)) {
            _tmpWithdrawnAt = null
          } else {
            _tmpWithdrawnAt = _stmt.getLong(_columnIndexOfWithdrawnAt)
          }
          val _tmpChangedHere: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfChangedHere).toInt()
          _tmpChangedHere = _tmp != 0
          val _tmpNoticeSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfNoticeSeen).toInt()
          _tmpNoticeSeen = _tmp_1 != 0
          _item = ReleaseRow(_tmpSlot,_tmpOrigin,_tmpDataId,_tmpCallsign,_tmpRole,_tmpTeam,_tmpReleasedAt,_tmpReceivedAt,_tmpFileName,_tmpWithdrawnAt,_tmpChangedHere,_tmpNoticeSeen)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Same query and mapping as releases, as a Flow that emits again after putRelease, deleteRelease
   * or markReleaseChanged commits.
   */
  public override fun observeReleases(): Flow<List<ReleaseRow>> {
    val _sql: String = "SELECT * FROM table_release ORDER BY slot"
    return createFlow(__db, false, arrayOf("table_release")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _columnIndexOfOrigin: Int = getColumnIndexOrThrow(_stmt, "origin")
        val _columnIndexOfDataId: Int = getColumnIndexOrThrow(_stmt, "dataId")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTeam: Int = getColumnIndexOrThrow(_stmt, "team")
        val _columnIndexOfReleasedAt: Int = getColumnIndexOrThrow(_stmt, "releasedAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfFileName: Int = getColumnIndexOrThrow(_stmt, "fileName")
        val _columnIndexOfWithdrawnAt: Int = getColumnIndexOrThrow(_stmt, "withdrawnAt")
        val _columnIndexOfChangedHere: Int = getColumnIndexOrThrow(_stmt, "changedHere")
        val _columnIndexOfNoticeSeen: Int = getColumnIndexOrThrow(_stmt, "noticeSeen")
        val _result: MutableList<ReleaseRow> = mutableListOf()
        while (_stmt.step()) {
          val _item: ReleaseRow
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          val _tmpOrigin: String
          _tmpOrigin = _stmt.getText(_columnIndexOfOrigin)
          val _tmpDataId: String?
          if (_stmt.isNull(_columnIndexOfDataId)) {
            _tmpDataId = null
          } else {
            _tmpDataId = _stmt.getText(_columnIndexOfDataId)
          }
          val _tmpCallsign: String?
          if (_stmt.isNull(_columnIndexOfCallsign)) {
            _tmpCallsign = null
          } else {
            _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          }
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpTeam: String?
          if (_stmt.isNull(_columnIndexOfTeam)) {
            _tmpTeam = null
          } else {
            _tmpTeam = _stmt.getText(_columnIndexOfTeam)
          }
          val _tmpReleasedAt: Long?
          if (_stmt.isNull(_columnIndexOfReleasedAt)) {
            _tmpReleasedAt = null
          } else {
            _tmpReleasedAt = _stmt.getLong(_columnIndexOfReleasedAt)
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpFileName: String?
          if (_stmt.isNull(_columnIndexOfFileName)) {
            _tmpFileName = null
          } else {
            _tmpFileName = _stmt.getText(_columnIndexOfFileName)
          }
          val _tmpWithdrawnAt: Long?
          if (_stmt.isNull(_columnIndexOfWithdrawnAt)) {
            _tmpWithdrawnAt = null
          } else {
            _tmpWithdrawnAt = _stmt.getLong(_columnIndexOfWithdrawnAt)
          }
          val _tmpChangedHere: Boolean
          val _tmp: Int
          _tmp = _stmt.getLong(_columnIndexOfChangedHere).toInt()
          _tmpChangedHere = _tmp != 0
          val _tmpNoticeSeen: Boolean
          val _tmp_1: Int
          _tmp_1 = _stmt.getLong(_columnIndexOfNoticeSeen).toInt()
          _tmpNoticeSeen = _tmp_1 != 0
          _item = ReleaseRow(_tmpSlot,_tmpOrigin,_tmpDataId,_tmpCallsign,_tmpRole,_tmpTeam,_tmpReleasedAt,_tmpReceivedAt,_tmpFileName,_tmpWithdrawnAt,_tmpChangedHere,_tmpNoticeSeen)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reads only the held row with id 1, content included, and returns null when that row is
   * missing, even if held_table holds rows under other ids.
   */
  public override suspend fun held(): HeldRow? {
    // The id is fixed in the SQL rather than bound, so no argument is taken.
    val _sql: String = "SELECT * FROM held_table WHERE id = 1"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfDataId: Int = getColumnIndexOrThrow(_stmt, "dataId")
        val _columnIndexOfLane: Int = getColumnIndexOrThrow(_stmt, "lane")
        val _columnIndexOfCallsign: Int = getColumnIndexOrThrow(_stmt, "callsign")
        val _columnIndexOfRole: Int = getColumnIndexOrThrow(_stmt, "role")
        val _columnIndexOfTeam: Int = getColumnIndexOrThrow(_stmt, "team")
        val _columnIndexOfReleasedAt: Int = getColumnIndexOrThrow(_stmt, "releasedAt")
        val _columnIndexOfReceivedAt: Int = getColumnIndexOrThrow(_stmt, "receivedAt")
        val _columnIndexOfReason: Int = getColumnIndexOrThrow(_stmt, "reason")
        val _columnIndexOfContent: Int = getColumnIndexOrThrow(_stmt, "content")
        val _result: HeldRow?
        if (_stmt.step()) {
          val _tmpId: Int
          _tmpId = _stmt.getLong(_columnIndexOfId).toInt()
          val _tmpDataId: String
          _tmpDataId = _stmt.getText(_columnIndexOfDataId)
          val _tmpLane: String?
          if (_stmt.isNull(_columnIndexOfLane)) {
            _tmpLane = null
          } else {
            _tmpLane = _stmt.getText(_columnIndexOfLane)
          }
          val _tmpCallsign: String?
          if (_stmt.isNull(_columnIndexOfCallsign)) {
            _tmpCallsign = null
          } else {
            _tmpCallsign = _stmt.getText(_columnIndexOfCallsign)
          }
          val _tmpRole: String?
          if (_stmt.isNull(_columnIndexOfRole)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(_columnIndexOfRole)
          }
          val _tmpTeam: String?
          if (_stmt.isNull(_columnIndexOfTeam)) {
            _tmpTeam = null
          } else {
            _tmpTeam = _stmt.getText(_columnIndexOfTeam)
          }
          val _tmpReleasedAt: Long?
          if (_stmt.isNull(_columnIndexOfReleasedAt)) {
            _tmpReleasedAt = null
          } else {
            _tmpReleasedAt = _stmt.getLong(_columnIndexOfReleasedAt)
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(_columnIndexOfReceivedAt)
          val _tmpReason: String
          _tmpReason = _stmt.getText(_columnIndexOfReason)
          val _tmpContent: String
          _tmpContent = _stmt.getText(_columnIndexOfContent)
          _result = HeldRow(_tmpId,_tmpDataId,_tmpLane,_tmpCallsign,_tmpRole,_tmpTeam,_tmpReleasedAt,_tmpReceivedAt,_tmpReason,_tmpContent)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Selects eight named columns and reads them by position 0 to 7, so the getters must follow the
   * SELECT list's order. content is left out and HeldInfo is built without it. Emits null while
   * row 1 is absent and re-runs on any change to held_table.
   */
  public override fun observeHeld(): Flow<HeldInfo?> {
    val _sql: String =
        "SELECT dataId, lane, callsign, role, team, releasedAt, receivedAt, reason FROM held_table WHERE id = 1"
    return createFlow(__db, false, arrayOf("held_table")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _result: HeldInfo?
        if (_stmt.step()) {
          val _tmpDataId: String
          _tmpDataId = _stmt.getText(0)
          val _tmpLane: String?
          if (_stmt.isNull(1)) {
            _tmpLane = null
          } else {
            _tmpLane = _stmt.getText(1)
          }
          val _tmpCallsign: String?
          if (_stmt.isNull(2)) {
            _tmpCallsign = null
          } else {
            _tmpCallsign = _stmt.getText(2)
          }
          val _tmpRole: String?
          if (_stmt.isNull(3)) {
            _tmpRole = null
          } else {
            _tmpRole = _stmt.getText(3)
          }
          val _tmpTeam: String?
          if (_stmt.isNull(4)) {
            _tmpTeam = null
          } else {
            _tmpTeam = _stmt.getText(4)
          }
          val _tmpReleasedAt: Long?
          if (_stmt.isNull(5)) {
            _tmpReleasedAt = null
          } else {
            _tmpReleasedAt = _stmt.getLong(5)
          }
          val _tmpReceivedAt: Long
          _tmpReceivedAt = _stmt.getLong(6)
          val _tmpReason: String
          _tmpReason = _stmt.getText(7)
          _result = HeldInfo(_tmpDataId,_tmpLane,_tmpCallsign,_tmpRole,_tmpTeam,_tmpReleasedAt,_tmpReceivedAt,_tmpReason)
        } else {
          _result = null
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Every log line from all slots, oldest id first; the sixteen columns map into LogLine by name.
   */
  public override suspend fun logLines(): List<LogLine> {
    val _sql: String = "SELECT * FROM log ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfOldKeyText: Int = getColumnIndexOrThrow(_stmt, "oldKeyText")
        val _columnIndexOfOldValue: Int = getColumnIndexOrThrow(_stmt, "oldValue")
        val _columnIndexOfNewValue: Int = getColumnIndexOrThrow(_stmt, "newValue")
        val _columnIndexOfSetting: Int = getColumnIndexOrThrow(_stmt, "setting")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfMeanings: Int = getColumnIndexOrThrow(_stmt, "meanings")
        val _columnIndexOfVia: Int = getColumnIndexOrThrow(_stmt, "via")
        val _columnIndexOfTargetApp: Int = getColumnIndexOrThrow(_stmt, "targetApp")
        val _columnIndexOfPieces: Int = getColumnIndexOrThrow(_stmt, "pieces")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _result: MutableList<LogLine> = mutableListOf()
        // Optional text fields below are tested with isNull first; kind and slot are read directly
        // because the constructor takes them as non-null Strings.
        while (_stmt.step()) {
          val _item: LogLine
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRecordId: String?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          }
          val _tmpKeyText: String?
          if (_stmt.isNull(_columnIndexOfKeyText)) {
            _tmpKeyText = null
          } else {
            _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          }
          val _tmpOldKeyText: String?
          if (_stmt.isNull(_columnIndexOfOldKeyText)) {
            _tmpOldKeyText = null
          } else {
            _tmpOldKeyText = _stmt.getText(_columnIndexOfOldKeyText)
          }
          val _tmpOldValue: String?
          if (_stmt.isNull(_columnIndexOfOldValue)) {
            _tmpOldValue = null
          } else {
            _tmpOldValue = _stmt.getText(_columnIndexOfOldValue)
          }
          val _tmpNewValue: String?
          if (_stmt.isNull(_columnIndexOfNewValue)) {
            _tmpNewValue = null
          } else {
            _tmpNewValue = _stmt.getText(_columnIndexOfNewValue)
          }
          val _tmpSetting: String?
          if (_stmt.isNull(_columnIndexOfSetting)) {
            _tmpSetting = null
          } else {
            _tmpSetting = _stmt.getText(_columnIndexOfSetting)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpMeanings: String?
          if (_stmt.isNull(_columnIndexOfMeanings)) {
            _tmpMeanings = null
          } else {
            _tmpMeanings = _stmt.getText(_columnIndexOfMeanings)
          }
          val _tmpVia: String?
          if (_stmt.isNull(_columnIndexOfVia)) {
            _tmpVia = null
          } else {
            _tmpVia = _stmt.getText(_columnIndexOfVia)
          }
          val _tmpTargetApp: String?
          if (_stmt.isNull(_columnIndexOfTargetApp)) {
            _tmpTargetApp = null
          } else {
            _tmpTargetApp = _stmt.getText(_columnIndexOfTargetApp)
          }
          val _tmpPieces: String?
          if (_stmt.isNull(_columnIndexOfPieces)) {
            _tmpPieces = null
          } else {
            _tmpPieces = _stmt.getText(_columnIndexOfPieces)
          }
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          _item = LogLine(_tmpId,_tmpAt,_tmpKind,_tmpRecordId,_tmpKeyText,_tmpOldKeyText,_tmpOldValue,_tmpNewValue,_tmpSetting,_tmpSummary,_tmpMessage,_tmpMeanings,_tmpVia,_tmpTargetApp,_tmpPieces,_tmpSlot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Log lines of one slot in ascending id order; an unknown slot yields an empty list.
   */
  public override suspend fun logLinesOf(slot: String): List<LogLine> {
    val _sql: String = "SELECT * FROM log WHERE slot = ? ORDER BY id"
    return performSuspending(__db, true, false) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfOldKeyText: Int = getColumnIndexOrThrow(_stmt, "oldKeyText")
        val _columnIndexOfOldValue: Int = getColumnIndexOrThrow(_stmt, "oldValue")
        val _columnIndexOfNewValue: Int = getColumnIndexOrThrow(_stmt, "newValue")
        val _columnIndexOfSetting: Int = getColumnIndexOrThrow(_stmt, "setting")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfMeanings: Int = getColumnIndexOrThrow(_stmt, "meanings")
        val _columnIndexOfVia: Int = getColumnIndexOrThrow(_stmt, "via")
        val _columnIndexOfTargetApp: Int = getColumnIndexOrThrow(_stmt, "targetApp")
        val _columnIndexOfPieces: Int = getColumnIndexOrThrow(_stmt, "pieces")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _result: MutableList<LogLine> = mutableListOf()
        while (_stmt.step()) {
          val _item: LogLine
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRecordId: String?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          }
          val _tmpKeyText: String?
          if (_stmt.isNull(_columnIndexOfKeyText)) {
            _tmpKeyText = null
          } else {
            _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          }
          val _tmpOldKeyText: String?
          if (_stmt.isNull(_columnIndexOfOldKeyText)) {
            _tmpOldKeyText = null
          } else {
            _tmpOldKeyText = _stmt.getText(_columnIndexOfOldKeyText)
          }
          val _tmpOldValue: String?
          if (_stmt.isNull(_columnIndexOfOldValue)) {
            _tmpOldValue = null
          } else {
            _tmpOldValue = _stmt.getText(_columnIndexOfOldValue)
          }
          val _tmpNewValue: String?
          if (_stmt.isNull(_columnIndexOfNewValue)) {
            _tmpNewValue = null
          } else {
            _tmpNewValue = _stmt.getText(_columnIndexOfNewValue)
          }
          val _tmpSetting: String?
          if (_stmt.isNull(_columnIndexOfSetting)) {
            _tmpSetting = null
          } else {
            _tmpSetting = _stmt.getText(_columnIndexOfSetting)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpMeanings: String?
          if (_stmt.isNull(_columnIndexOfMeanings)) {
            _tmpMeanings = null
          } else {
            _tmpMeanings = _stmt.getText(_columnIndexOfMeanings)
          }
          val _tmpVia: String?
          if (_stmt.isNull(_columnIndexOfVia)) {
            _tmpVia = null
          } else {
            _tmpVia = _stmt.getText(_columnIndexOfVia)
          }
          val _tmpTargetApp: String?
          if (_stmt.isNull(_columnIndexOfTargetApp)) {
            _tmpTargetApp = null
          } else {
            _tmpTargetApp = _stmt.getText(_columnIndexOfTargetApp)
          }
          val _tmpPieces: String?
          if (_stmt.isNull(_columnIndexOfPieces)) {
            _tmpPieces = null
          } else {
            _tmpPieces = _stmt.getText(_columnIndexOfPieces)
          }
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          _item = LogLine(_tmpId,_tmpAt,_tmpKind,_tmpRecordId,_tmpKeyText,_tmpOldKeyText,_tmpOldValue,_tmpNewValue,_tmpSetting,_tmpSummary,_tmpMessage,_tmpMeanings,_tmpVia,_tmpTargetApp,_tmpPieces,_tmpSlot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Log lines of one slot in descending id order, so the highest id comes first. Because
   * invalidation is per table, a line logged under another slot also makes this flow re-query and
   * emit the same list again.
   */
  public override fun observeLog(slot: String): Flow<List<LogLine>> {
    val _sql: String = "SELECT * FROM log WHERE slot = ? ORDER BY id DESC"
    return createFlow(__db, false, arrayOf("log")) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        val _columnIndexOfId: Int = getColumnIndexOrThrow(_stmt, "id")
        val _columnIndexOfAt: Int = getColumnIndexOrThrow(_stmt, "at")
        val _columnIndexOfKind: Int = getColumnIndexOrThrow(_stmt, "kind")
        val _columnIndexOfRecordId: Int = getColumnIndexOrThrow(_stmt, "recordId")
        val _columnIndexOfKeyText: Int = getColumnIndexOrThrow(_stmt, "keyText")
        val _columnIndexOfOldKeyText: Int = getColumnIndexOrThrow(_stmt, "oldKeyText")
        val _columnIndexOfOldValue: Int = getColumnIndexOrThrow(_stmt, "oldValue")
        val _columnIndexOfNewValue: Int = getColumnIndexOrThrow(_stmt, "newValue")
        val _columnIndexOfSetting: Int = getColumnIndexOrThrow(_stmt, "setting")
        val _columnIndexOfSummary: Int = getColumnIndexOrThrow(_stmt, "summary")
        val _columnIndexOfMessage: Int = getColumnIndexOrThrow(_stmt, "message")
        val _columnIndexOfMeanings: Int = getColumnIndexOrThrow(_stmt, "meanings")
        val _columnIndexOfVia: Int = getColumnIndexOrThrow(_stmt, "via")
        val _columnIndexOfTargetApp: Int = getColumnIndexOrThrow(_stmt, "targetApp")
        val _columnIndexOfPieces: Int = getColumnIndexOrThrow(_stmt, "pieces")
        val _columnIndexOfSlot: Int = getColumnIndexOrThrow(_stmt, "slot")
        val _result: MutableList<LogLine> = mutableListOf()
        while (_stmt.step()) {
          val _item: LogLine
          val _tmpId: Long
          _tmpId = _stmt.getLong(_columnIndexOfId)
          val _tmpAt: Long
          _tmpAt = _stmt.getLong(_columnIndexOfAt)
          val _tmpKind: String
          _tmpKind = _stmt.getText(_columnIndexOfKind)
          val _tmpRecordId: String?
          if (_stmt.isNull(_columnIndexOfRecordId)) {
            _tmpRecordId = null
          } else {
            _tmpRecordId = _stmt.getText(_columnIndexOfRecordId)
          }
          val _tmpKeyText: String?
          if (_stmt.isNull(_columnIndexOfKeyText)) {
            _tmpKeyText = null
          } else {
            _tmpKeyText = _stmt.getText(_columnIndexOfKeyText)
          }
          val _tmpOldKeyText: String?
          if (_stmt.isNull(_columnIndexOfOldKeyText)) {
            _tmpOldKeyText = null
          } else {
            _tmpOldKeyText = _stmt.getText(_columnIndexOfOldKeyText)
          }
          val _tmpOldValue: String?
          if (_stmt.isNull(_columnIndexOfOldValue)) {
            _tmpOldValue = null
          } else {
            _tmpOldValue = _stmt.getText(_columnIndexOfOldValue)
          }
          val _tmpNewValue: String?
          if (_stmt.isNull(_columnIndexOfNewValue)) {
            _tmpNewValue = null
          } else {
            _tmpNewValue = _stmt.getText(_columnIndexOfNewValue)
          }
          val _tmpSetting: String?
          if (_stmt.isNull(_columnIndexOfSetting)) {
            _tmpSetting = null
          } else {
            _tmpSetting = _stmt.getText(_columnIndexOfSetting)
          }
          val _tmpSummary: String?
          if (_stmt.isNull(_columnIndexOfSummary)) {
            _tmpSummary = null
          } else {
            _tmpSummary = _stmt.getText(_columnIndexOfSummary)
          }
          val _tmpMessage: String?
          if (_stmt.isNull(_columnIndexOfMessage)) {
            _tmpMessage = null
          } else {
            _tmpMessage = _stmt.getText(_columnIndexOfMessage)
          }
          val _tmpMeanings: String?
          if (_stmt.isNull(_columnIndexOfMeanings)) {
            _tmpMeanings = null
          } else {
            _tmpMeanings = _stmt.getText(_columnIndexOfMeanings)
          }
          val _tmpVia: String?
          if (_stmt.isNull(_columnIndexOfVia)) {
            _tmpVia = null
          } else {
            _tmpVia = _stmt.getText(_columnIndexOfVia)
          }
          val _tmpTargetApp: String?
          if (_stmt.isNull(_columnIndexOfTargetApp)) {
            _tmpTargetApp = null
          } else {
            _tmpTargetApp = _stmt.getText(_columnIndexOfTargetApp)
          }
          val _tmpPieces: String?
          if (_stmt.isNull(_columnIndexOfPieces)) {
            _tmpPieces = null
          } else {
            _tmpPieces = _stmt.getText(_columnIndexOfPieces)
          }
          val _tmpSlot: String
          _tmpSlot = _stmt.getText(_columnIndexOfSlot)
          _item = LogLine(_tmpId,_tmpAt,_tmpKind,_tmpRecordId,_tmpKeyText,_tmpOldKeyText,_tmpOldValue,_tmpNewValue,_tmpSetting,_tmpSummary,_tmpMessage,_tmpMeanings,_tmpVia,_tmpTargetApp,_tmpPieces,_tmpSlot)
          _result.add(_item)
        }
        _result
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes mappings with this recordId and returns getTotalChangedRows, the count of rows the
   * DELETE removed, so 0 means there was no such record. observeRows flows for the affected slot
   * emit after commit.
   */
  public override suspend fun delete(recordId: String): Int {
    val _sql: String = "DELETE FROM mappings WHERE recordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        // step runs the DELETE to completion; its Boolean is not used, and the changed-row count
        // is read right after on the same connection, before any other statement can reset it.
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every mapping in one slot and returns how many were removed; rows in other slots are
   * untouched.
   */
  public override suspend fun deleteAll(slot: String): Int {
    val _sql: String = "DELETE FROM mappings WHERE slot = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the state row for one id and returns 1 if it existed, 0 if not; observeState for that
   * id then emits null.
   */
  public override suspend fun deleteState(id: Int): Int {
    val _sql: String = "DELETE FROM table_state WHERE id = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindLong(_argIndex, id.toLong())
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every link of one record, whatever its kind or host, and returns how many were
   * removed.
   */
  public override suspend fun deleteLinksOf(recordId: String): Int {
    val _sql: String = "DELETE FROM links WHERE recordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Clears links entirely with no WHERE clause; the return is the number of links that existed.
   */
  public override suspend fun deleteAllLinks(): Int {
    val _sql: String = "DELETE FROM links"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the link to one kind and hostId from every record at once; kind binds to parameter 1
   * and hostId to 2, and the return counts the rows removed across all records.
   */
  public override suspend fun deleteLinkEverywhere(kind: String, hostId: String): Int {
    val _sql: String = "DELETE FROM links WHERE kind = ? AND hostId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, kind)
        _argIndex = 2
        _stmt.bindText(_argIndex, hostId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Takes one record id off the queue and returns 1 when it was queued or 0 otherwise, so calling
   * it again for the same id is harmless.
   */
  public override suspend fun donePendingUnlink(recordId: String): Int {
    val _sql: String = "DELETE FROM pending_unlinks WHERE recordId = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, recordId)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes the release row for one slot and returns the number removed, 0 when the slot had none.
   */
  public override suspend fun deleteRelease(slot: String): Int {
    val _sql: String = "DELETE FROM table_release WHERE slot = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * The changedHere = 0 guard means only rows not yet flagged are touched: the first call for a
   * slot returns the number of rows it flipped, and later calls, or a slot with no release, return
   * 0. The count tells the caller whether the flag was newly set.
   */
  public override suspend fun markReleaseChanged(slot: String): Int {
    val _sql: String = "UPDATE table_release SET changedHere = 1 WHERE slot = ? AND changedHere = 0"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Deletes every held row, not just id 1, and returns how many there were.
   */
  public override suspend fun deleteHeld(): Int {
    val _sql: String = "DELETE FROM held_table"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Removes every log line of one slot and returns how many were removed; lines of other slots
   * stay, though their observeLog flows still re-query.
   */
  public override suspend fun clearLog(slot: String): Int {
    val _sql: String = "DELETE FROM log WHERE slot = ?"
    return performSuspending(__db, false, true) { _connection ->
      val _stmt: SQLiteStatement = _connection.prepare(_sql)
      try {
        var _argIndex: Int = 1
        _stmt.bindText(_argIndex, slot)
        _stmt.step()
        getTotalChangedRows(_connection)
      } finally {
        _stmt.close()
      }
    }
  }

  /**
   * Reports no type converters: every column here maps straight to a Long, an Int, a String, or a
   * Boolean stored as 1 or 0.
   */
  public companion object {
    public fun getRequiredConverters(): List<KClass<*>> = emptyList()
  }
}
