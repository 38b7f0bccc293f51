/*
 * Defines the Room database for the excheck data: it creates seven tables, checks an existing file
 * against the expected schema, upgrades older files through a chain of automatic migrations, and
 * hands out one shared TableDao. When a database is opened, Room uses the open delegate. It runs
 * createAllTables on a new file, applies createAutoMigrations on an older one, and then runs
 * onValidateSchema to compare every table with the live file before onOpen starts invalidation
 * tracking. The DDL strings, the validation descriptions, the version number and the identity hash
 * must all describe the same schema. If any one of them changes alone, the file no longer opens.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.InvalidationTracker
import androidx.room.RoomOpenDelegate
import androidx.room.migration.AutoMigrationSpec
import androidx.room.migration.Migration
import androidx.room.util.TableInfo
import androidx.room.util.TableInfo.Companion.read
import androidx.room.util.dropFtsSyncTriggers
import androidx.sqlite.execSQL
import androidx.sqlite.SQLiteConnection
import kotlin.reflect.KClass

@Suppress(names = ["CAST_NEVER_SUCCEEDS", "UNCHECKED_CAST", "DEPRECATION", "REDUNDANT_PROJECTION", "REMOVAL"])
public class ExcheckDatabase_Impl : ExcheckDatabase() {
  /**
   * The DAO is built on the first call to table() and then reused. Kotlin's default lazy is
   * synchronized, so concurrent first callers still share one TableDao_Impl. It gets this database
   * so its queries run through the same connections and invalidation tracker.
   */
  private val _tableDao: Lazy<TableDao> = lazy {
    TableDao_Impl(this)
  }

  /**
   * Room calls this when it opens the file. The returned delegate owns table creation, migration
   * hooks and schema validation for this database.
   */
  protected override fun createOpenDelegate(): RoomOpenDelegate {
    // Schema version 5 must equal the last target of the migration chain below (4 to 5). The first
    // hash is the one written into room_master_table by createAllTables, and Room compares it with
    // the stored value on open. If the tables change without a new version and hash, existing
    // files fail to open.
    val _openDelegate: RoomOpenDelegate = object : RoomOpenDelegate(5,
        "a9235d1087cde17a718b77237759cfeb", "56aa5cef1e3f8eb9f5c1b818ecf02ea7") {
      // Runs only for a brand-new file. Each statement must produce exactly what onValidateSchema
      // expects, down to default texts and index names, or the first open fails validation.
      public override fun createAllTables(connection: SQLiteConnection) {
        // The slot column defaults to 'own', so inserts that omit slot land in that slot. The id
        // column is AUTOINCREMENT, so ids of deleted rows are not handed out again.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `mappings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` TEXT NOT NULL, `kind` TEXT NOT NULL, `keyText` TEXT NOT NULL, `meaning` TEXT NOT NULL, `meaningKey` TEXT NOT NULL, `position` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL, `slot` TEXT NOT NULL DEFAULT 'own')")
        // A unique index on recordId means a second row with the same recordId violates the
        // constraint instead of creating a duplicate mapping.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mappings_recordId` ON `mappings` (`recordId`)")
        // Uniqueness holds per slot, not globally. For example, ('own','k1') and ('x','k1') can
        // coexist, but a second ('own','k1') is rejected.
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mappings_slot_meaningKey` ON `mappings` (`slot`, `meaningKey`)")
        // This index is not unique, so several rows in one slot may share a position. It only
        // speeds up lookups and ordering by slot, then position.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mappings_slot_position` ON `mappings` (`slot`, `position`)")
        // The id column is a plain INTEGER primary key without AUTOINCREMENT, so the caller picks
        // the id. lastUpdated is the only nullable column here, and lastUpdatedImported falls back
        // to 0 when omitted.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `table_state` (`id` INTEGER NOT NULL, `delimiter` TEXT NOT NULL, `joinE` TEXT NOT NULL, `joinW` TEXT NOT NULL, `timeFormat` TEXT NOT NULL, `lastUpdated` INTEGER, `lastUpdatedImported` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`id`))")
        // Only at and kind are required. Every payload column is nullable, so one table holds
        // entries of different kinds, each filling just the fields it uses, and slot again
        // defaults to 'own'.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `kind` TEXT NOT NULL, `recordId` TEXT, `keyText` TEXT, `oldKeyText` TEXT, `oldValue` TEXT, `newValue` TEXT, `setting` TEXT, `summary` TEXT, `message` TEXT, `meanings` TEXT, `via` TEXT, `targetApp` TEXT, `pieces` TEXT, `slot` TEXT NOT NULL DEFAULT 'own')")
        // This index supports time-ordered scans and range queries on the at column.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_log_at` ON `log` (`at`)")
        // The composite key makes each (recordId, kind, hostId) triple unique. One record may
        // still link to many hosts, and one host may link to many records.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `links` (`recordId` TEXT NOT NULL, `kind` TEXT NOT NULL, `hostId` TEXT NOT NULL, PRIMARY KEY(`recordId`, `kind`, `hostId`))")
        // The primary key leads with recordId, so it cannot serve lookups by kind and hostId
        // alone. This separate index covers that direction.
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_links_kind_hostId` ON `links` (`kind`, `hostId`)")
        // The only column is the key, so a recordId can be pending at most once. Inserting it
        // again conflicts instead of adding a duplicate.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `pending_unlinks` (`recordId` TEXT NOT NULL, PRIMARY KEY(`recordId`))")
        // Keyed by slot, so there is at most one release row per slot. changedHere and noticeSeen
        // are integers defaulting to 0, and withdrawnAt and releasedAt stay null until set.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `table_release` (`slot` TEXT NOT NULL, `origin` TEXT NOT NULL, `dataId` TEXT, `callsign` TEXT, `role` TEXT, `team` TEXT, `releasedAt` INTEGER, `receivedAt` INTEGER NOT NULL, `fileName` TEXT, `withdrawnAt` INTEGER, `changedHere` INTEGER NOT NULL DEFAULT 0, `noticeSeen` INTEGER NOT NULL DEFAULT 0, PRIMARY KEY(`slot`))")
        // The id column is a caller-chosen INTEGER key without AUTOINCREMENT. The reason and
        // content columns are required, while the sender details are optional.
        connection.execSQL("CREATE TABLE IF NOT EXISTS `held_table` (`id` INTEGER NOT NULL, `dataId` TEXT NOT NULL, `lane` TEXT, `callsign` TEXT, `role` TEXT, `team` TEXT, `releasedAt` INTEGER, `receivedAt` INTEGER NOT NULL, `reason` TEXT NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`id`))")
        // Bookkeeping table for Room. It is not an entity, so dropAllTables, the invalidation
        // tracker and clearAllTables all leave it alone.
        connection.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)")
        // The fixed row id together with INSERT OR REPLACE keeps a single row, so recreating
        // tables overwrites the stored hash instead of adding a second row.
        connection.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a9235d1087cde17a718b77237759cfeb')")
      }

      // Drops the seven entity tables but keeps room_master_table. The order does not matter
      // because no table declares a foreign key, as the empty foreign-key sets in onValidateSchema
      // confirm.
      public override fun dropAllTables(connection: SQLiteConnection) {
        connection.execSQL("DROP TABLE IF EXISTS `mappings`")
        connection.execSQL("DROP TABLE IF EXISTS `table_state`")
        connection.execSQL("DROP TABLE IF EXISTS `log`")
        connection.execSQL("DROP TABLE IF EXISTS `links`")
        connection.execSQL("DROP TABLE IF EXISTS `pending_unlinks`")
        connection.execSQL("DROP TABLE IF EXISTS `table_release`")
        connection.execSQL("DROP TABLE IF EXISTS `held_table`")
      }

      // Starts invalidation tracking on the opened connection, which lets observers of these
      // tables learn about writes made through this database.
      public override fun onOpen(connection: SQLiteConnection) {
        internalInitInvalidationTracker(connection)
      }

      // Runs before any migration and removes FTS sync triggers, so the migration steps alter
      // tables without those triggers present.
      public override fun onPreMigrate(connection: SQLiteConnection): Unit = dropFtsSyncTriggers(connection)

      // Intentionally empty: a new database gets no seed rows, so table_state and every other
      // table start empty.
      public override fun onCreate(connection: SQLiteConnection) {
      }

      public override fun onPostMigrate(connection: SQLiteConnection) {
      }

      // Builds the expected description of each table, reads the real one from the file and
      // compares them one table at a time. It returns at the first mismatch with a message naming
      // the table, its row class, and the expected and found descriptions. Room then refuses to
      // use the file. It returns success only after all seven tables match.
      public override fun onValidateSchema(connection: SQLiteConnection): RoomOpenDelegate.ValidationResult {
        val _columnsMappings: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // The Column arguments are name, SQL type, not-null, primary-key position (0 means not
        // part of the key), default text, and origin. Here id is the sole key column, at position
        // 1.
        _columnsMappings.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMappings.put("recordId", TableInfo.Column("recordId", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMappings.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMappings.put("keyText", TableInfo.Column("keyText", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMappings.put("meaning", TableInfo.Column("meaning", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMappings.put("meaningKey", TableInfo.Column("meaningKey", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMappings.put("position", TableInfo.Column("position", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMappings.put("createdAt", TableInfo.Column("createdAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsMappings.put("updatedAt", TableInfo.Column("updatedAt", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        // The default is compared as text, quotes included, so it must read 'own' exactly as in
        // the CREATE TABLE statement.
        _columnsMappings.put("slot", TableInfo.Column("slot", "TEXT", true, 0, "'own'", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysMappings: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesMappings: MutableSet<TableInfo.Index> = mutableSetOf()
        // A unique index on one ascending column, matching the index_mappings_recordId statement.
        // The unique flag, column order and sort order all take part in the comparison.
        _indicesMappings.add(TableInfo.Index("index_mappings_recordId", true, listOf("recordId"),
            listOf("ASC")))
        _indicesMappings.add(TableInfo.Index("index_mappings_slot_meaningKey", true,
            listOf("slot", "meaningKey"), listOf("ASC", "ASC")))
        _indicesMappings.add(TableInfo.Index("index_mappings_slot_position", false,
            listOf("slot", "position"), listOf("ASC", "ASC")))
        val _infoMappings: TableInfo = TableInfo("mappings", _columnsMappings, _foreignKeysMappings,
            _indicesMappings)
        // Reads the table's actual columns, keys and indices from the open file so they can be
        // compared field by field with the expected description.
        val _existingMappings: TableInfo = read(connection, "mappings")
        // Any difference fails the check, whether in a column's type, nullability, key position or
        // default, or in an index's name, uniqueness or columns.
        if (!_infoMappings.equals(_existingMappings)) {
          // The message names the table and its row class, then prints both descriptions, so a
          // mismatch can be located by comparing the two dumps.
          return RoomOpenDelegate.ValidationResult(false, """
              |mappings(com.quamevio.bastion.module.excheck.data.MappingRow).
              | Expected:
              |""".trimMargin() + _infoMappings + """

              | Found:
              |""".trimMargin() + _existingMappings)
        }
        val _columnsTableState: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key position 1 with no AUTOINCREMENT flag matches the table_state DDL, where the key is
        // declared separately as PRIMARY KEY(id).
        _columnsTableState.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTableState.put("delimiter", TableInfo.Column("delimiter", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableState.put("joinE", TableInfo.Column("joinE", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableState.put("joinW", TableInfo.Column("joinW", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableState.put("timeFormat", TableInfo.Column("timeFormat", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        // Not-null is false here because lastUpdated is the one nullable column of table_state.
        // Marking it required would fail against files created from the DDL above.
        _columnsTableState.put("lastUpdated", TableInfo.Column("lastUpdated", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // The "0" default must match DEFAULT 0 in the DDL. Rows added by migration rely on it to
        // fill existing rows.
        _columnsTableState.put("lastUpdatedImported", TableInfo.Column("lastUpdatedImported",
            "INTEGER", true, 0, "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTableState: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTableState: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTableState: TableInfo = TableInfo("table_state", _columnsTableState,
            _foreignKeysTableState, _indicesTableState)
        val _existingTableState: TableInfo = read(connection, "table_state")
        if (!_infoTableState.equals(_existingTableState)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |table_state(com.quamevio.bastion.module.excheck.data.TableStateRow).
              | Expected:
              |""".trimMargin() + _infoTableState + """

              | Found:
              |""".trimMargin() + _existingTableState)
        }
        val _columnsLog: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsLog.put("id", TableInfo.Column("id", "INTEGER", true, 1, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("at", TableInfo.Column("at", "INTEGER", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("kind", TableInfo.Column("kind", "TEXT", true, 0, null, TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("recordId", TableInfo.Column("recordId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("keyText", TableInfo.Column("keyText", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("oldKeyText", TableInfo.Column("oldKeyText", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("oldValue", TableInfo.Column("oldValue", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("newValue", TableInfo.Column("newValue", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("setting", TableInfo.Column("setting", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("summary", TableInfo.Column("summary", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("message", TableInfo.Column("message", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("meanings", TableInfo.Column("meanings", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("via", TableInfo.Column("via", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("targetApp", TableInfo.Column("targetApp", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("pieces", TableInfo.Column("pieces", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLog.put("slot", TableInfo.Column("slot", "TEXT", true, 0, "'own'",
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLog: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLog: MutableSet<TableInfo.Index> = mutableSetOf()
        // This is the only index on log, so files without index_log_at, or with extra indices,
        // fail this check.
        _indicesLog.add(TableInfo.Index("index_log_at", false, listOf("at"), listOf("ASC")))
        val _infoLog: TableInfo = TableInfo("log", _columnsLog, _foreignKeysLog, _indicesLog)
        val _existingLog: TableInfo = read(connection, "log")
        if (!_infoLog.equals(_existingLog)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |log(com.quamevio.bastion.module.excheck.data.LogLine).
              | Expected:
              |""".trimMargin() + _infoLog + """

              | Found:
              |""".trimMargin() + _existingLog)
        }
        val _columnsLinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // Key positions 1, 2 and 3 mirror the declared order PRIMARY KEY(recordId, kind, hostId).
        // Swapping two positions is a mismatch even though the set of key columns is the same.
        _columnsLinks.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinks.put("kind", TableInfo.Column("kind", "TEXT", true, 2, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsLinks.put("hostId", TableInfo.Column("hostId", "TEXT", true, 3, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysLinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesLinks: MutableSet<TableInfo.Index> = mutableSetOf()
        _indicesLinks.add(TableInfo.Index("index_links_kind_hostId", false, listOf("kind", "hostId"),
            listOf("ASC", "ASC")))
        val _infoLinks: TableInfo = TableInfo("links", _columnsLinks, _foreignKeysLinks, _indicesLinks)
        val _existingLinks: TableInfo = read(connection, "links")
        if (!_infoLinks.equals(_existingLinks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |links(com.quamevio.bastion.module.excheck.data.LinkRow).
              | Expected:
              |""".trimMargin() + _infoLinks + """

              | Found:
              |""".trimMargin() + _existingLinks)
        }
        val _columnsPendingUnlinks: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // A single-column key at position 1, matching the pending_unlinks DDL, so each recordId
        // appears at most once.
        _columnsPendingUnlinks.put("recordId", TableInfo.Column("recordId", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysPendingUnlinks: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesPendingUnlinks: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoPendingUnlinks: TableInfo = TableInfo("pending_unlinks", _columnsPendingUnlinks,
            _foreignKeysPendingUnlinks, _indicesPendingUnlinks)
        val _existingPendingUnlinks: TableInfo = read(connection, "pending_unlinks")
        if (!_infoPendingUnlinks.equals(_existingPendingUnlinks)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |pending_unlinks(com.quamevio.bastion.module.excheck.data.PendingUnlink).
              | Expected:
              |""".trimMargin() + _infoPendingUnlinks + """

              | Found:
              |""".trimMargin() + _existingPendingUnlinks)
        }
        val _columnsTableRelease: MutableMap<String, TableInfo.Column> = mutableMapOf()
        // slot is the whole primary key of table_release, which is why the table holds one row per
        // slot value.
        _columnsTableRelease.put("slot", TableInfo.Column("slot", "TEXT", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("origin", TableInfo.Column("origin", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("dataId", TableInfo.Column("dataId", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("callsign", TableInfo.Column("callsign", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("role", TableInfo.Column("role", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("team", TableInfo.Column("team", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("releasedAt", TableInfo.Column("releasedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("fileName", TableInfo.Column("fileName", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("withdrawnAt", TableInfo.Column("withdrawnAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        // Both flag columns declare "0" as their default, matching DEFAULT 0 in the DDL. Without
        // that, rows written before these columns existed could not satisfy NOT NULL.
        _columnsTableRelease.put("changedHere", TableInfo.Column("changedHere", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        _columnsTableRelease.put("noticeSeen", TableInfo.Column("noticeSeen", "INTEGER", true, 0,
            "0", TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysTableRelease: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesTableRelease: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoTableRelease: TableInfo = TableInfo("table_release", _columnsTableRelease,
            _foreignKeysTableRelease, _indicesTableRelease)
        val _existingTableRelease: TableInfo = read(connection, "table_release")
        if (!_infoTableRelease.equals(_existingTableRelease)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |table_release(com.quamevio.bastion.module.excheck.data.ReleaseRow).
              | Expected:
              |""".trimMargin() + _infoTableRelease + """

              | Found:
              |""".trimMargin() + _existingTableRelease)
        }
        // held_table has no indices, so its only lookup path is the id key. A new index would need
        // matching entries in both the DDL and this set.
        val _columnsHeldTable: MutableMap<String, TableInfo.Column> = mutableMapOf()
        _columnsHeldTable.put("id", TableInfo.Column("id", "INTEGER", true, 1, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("dataId", TableInfo.Column("dataId", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("lane", TableInfo.Column("lane", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("callsign", TableInfo.Column("callsign", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("role", TableInfo.Column("role", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("team", TableInfo.Column("team", "TEXT", false, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("releasedAt", TableInfo.Column("releasedAt", "INTEGER", false, 0,
            null, TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("receivedAt", TableInfo.Column("receivedAt", "INTEGER", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("reason", TableInfo.Column("reason", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        _columnsHeldTable.put("content", TableInfo.Column("content", "TEXT", true, 0, null,
            TableInfo.CREATED_FROM_ENTITY))
        val _foreignKeysHeldTable: MutableSet<TableInfo.ForeignKey> = mutableSetOf()
        val _indicesHeldTable: MutableSet<TableInfo.Index> = mutableSetOf()
        val _infoHeldTable: TableInfo = TableInfo("held_table", _columnsHeldTable,
            _foreignKeysHeldTable, _indicesHeldTable)
        val _existingHeldTable: TableInfo = read(connection, "held_table")
        if (!_infoHeldTable.equals(_existingHeldTable)) {
          return RoomOpenDelegate.ValidationResult(false, """
              |held_table(com.quamevio.bastion.module.excheck.data.HeldRow).
              | Expected:
              |""".trimMargin() + _infoHeldTable + """

              | Found:
              |""".trimMargin() + _existingHeldTable)
        }
        // Reached only when all seven tables matched, so Room may go on to open the database.
        return RoomOpenDelegate.ValidationResult(true, null)
      }
    }
    return _openDelegate
  }

  /**
   * There are no FTS shadow tables or views, so both maps stay empty. Listing all seven tables
   * means a write to any of them notifies observers of that table.
   */
  protected override fun createInvalidationTracker(): InvalidationTracker {
    val _shadowTablesMap: MutableMap<String, String> = mutableMapOf()
    val _viewTables: MutableMap<String, Set<String>> = mutableMapOf()
    return InvalidationTracker(this, _shadowTablesMap, _viewTables, "mappings", "table_state", "log",
        "links", "pending_unlinks", "table_release", "held_table")
  }

  /**
   * Deletes every row from the seven tables but keeps the tables and the stored identity hash. The
   * false argument is consistent with the empty foreign-key sets, since no table references
   * another.
   */
  public override fun clearAllTables() {
    super.performClear(false, "mappings", "table_state", "log", "links", "pending_unlinks",
        "table_release", "held_table")
  }

  /**
   * Tells Room which converter classes TableDao_Impl needs, so missing converters are reported
   * when the database is built and not at query time.
   */
  protected override fun getRequiredTypeConverterClasses(): Map<KClass<*>, List<KClass<*>>> {
    val _typeConvertersMap: MutableMap<KClass<*>, List<KClass<*>>> = mutableMapOf()
    _typeConvertersMap.put(TableDao::class, TableDao_Impl.getRequiredConverters())
    return _typeConvertersMap
  }

  /**
   * None of the migration steps takes a spec object, so the set is empty and Room needs no spec
   * instances from the builder.
   */
  public override fun getRequiredAutoMigrationSpecClasses(): Set<KClass<out AutoMigrationSpec>> = mutableSetOf()

  /**
   * Returns one step per version jump. A file at version 1 runs all four steps in order up to 5.
   * Adding version 6 needs a 5-to-6 step here and a matching version and hash in
   * createOpenDelegate.
   */
  public override fun createAutoMigrations(autoMigrationSpecs: Map<KClass<out AutoMigrationSpec>,
      AutoMigrationSpec>): List<Migration> {
    val _autoMigrations: MutableList<Migration> = mutableListOf()
    _autoMigrations.add(ExcheckDatabase_AutoMigration_1_2_Impl())
    _autoMigrations.add(ExcheckDatabase_AutoMigration_2_3_Impl())
    _autoMigrations.add(ExcheckDatabase_AutoMigration_3_4_Impl())
    _autoMigrations.add(ExcheckDatabase_AutoMigration_4_5_Impl())
    return _autoMigrations
  }

  /**
   * Always returns the same lazily built TableDao, so callers share one DAO for the life of this
   * database instance.
   */
  public override fun table(): TableDao = _tableDao.value
}
