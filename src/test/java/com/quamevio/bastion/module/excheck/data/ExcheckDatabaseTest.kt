/*
 * Tests migrating a version 1 database file. Plain SQLite writes the old schema, one mapping row
 * and a settings row under the database's name, with user_version 1. TableEditor.own then opens it
 * through ExcheckDatabase, and the row must turn up in the own slot. The @After forget deletes the
 * file, so no other test opens it.
 */
package com.quamevio.bastion.module.excheck.data

import android.database.sqlite.SQLiteDatabase
import com.quamevio.bastion.module.excheck.MainScreenSetup
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ExcheckDatabaseTest {
    private val app = RuntimeEnvironment.getApplication()

    @After
    fun forget() = MainScreenSetup.forget()

    /** A version 1 file (no slots, no imported mark, no release flags) opens with its rows in the own table. */
    @Test
    fun aVersionOneFileIsMigrated() = runBlocking {
        // Creates the parent directory first, since the databases directory may not exist yet on a
        // fresh run.
        SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath(ExcheckDatabase.NAME).apply { parentFile?.mkdirs() }, null).use { db ->
            listOf(
                "CREATE TABLE `mappings` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `recordId` TEXT NOT NULL, `kind` TEXT NOT NULL, `keyText` TEXT NOT NULL, `meaning` TEXT NOT NULL, `meaningKey` TEXT NOT NULL, `position` INTEGER NOT NULL, `createdAt` INTEGER NOT NULL, `updatedAt` INTEGER NOT NULL)",
                "CREATE UNIQUE INDEX `index_mappings_recordId` ON `mappings` (`recordId`)",
                "CREATE TABLE `table_state` (`id` INTEGER NOT NULL, `delimiter` TEXT NOT NULL, `joinE` TEXT NOT NULL, `joinW` TEXT NOT NULL, `timeFormat` TEXT NOT NULL, `lastUpdated` INTEGER, PRIMARY KEY(`id`))",
                "CREATE TABLE `log` (`id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `at` INTEGER NOT NULL, `kind` TEXT NOT NULL, `recordId` TEXT, `keyText` TEXT, `oldKeyText` TEXT, `oldValue` TEXT, `newValue` TEXT, `setting` TEXT, `summary` TEXT, `message` TEXT, `meanings` TEXT, `via` TEXT, `targetApp` TEXT, `pieces` TEXT)",
                "CREATE INDEX `index_log_at` ON `log` (`at`)",
                "CREATE TABLE `links` (`recordId` TEXT NOT NULL, `kind` TEXT NOT NULL, `hostId` TEXT NOT NULL, PRIMARY KEY(`recordId`, `kind`, `hostId`))",
                "CREATE INDEX `index_links_kind_hostId` ON `links` (`kind`, `hostId`)",
                "CREATE TABLE `pending_unlinks` (`recordId` TEXT NOT NULL, PRIMARY KEY(`recordId`))",
                "CREATE TABLE `table_release` (`slot` TEXT NOT NULL, `origin` TEXT NOT NULL, `dataId` TEXT, `callsign` TEXT, `role` TEXT, `team` TEXT, `releasedAt` INTEGER, `receivedAt` INTEGER NOT NULL, `fileName` TEXT, `withdrawnAt` INTEGER, PRIMARY KEY(`slot`))",
                "CREATE TABLE `held_table` (`id` INTEGER NOT NULL, `dataId` TEXT NOT NULL, `lane` TEXT, `callsign` TEXT, `role` TEXT, `team` TEXT, `releasedAt` INTEGER, `receivedAt` INTEGER NOT NULL, `reason` TEXT NOT NULL, `content` TEXT NOT NULL, PRIMARY KEY(`id`))",
                "INSERT INTO mappings (recordId, kind, keyText, meaning, meaningKey, position, createdAt, updatedAt) VALUES ('word:moon', 'word', 'moon', 'Night', 'night', 1, 5, 5)",
                "INSERT INTO table_state VALUES (1, '::', '', '', 'zulu', 7)",
                "PRAGMA user_version = 1",
            ).forEach(db::execSQL)
        }
        // The first open through the editor is where the version 1 file is upgraded.
        val table = TableEditor.own(app).snapshot()
        assertEquals(listOf("moon"), table.rows.map { it.key.text })
        // The table_state row gave delimiter :: and lastUpdated 7. The old file had no imported
        // mark, so it reads as false.
        assertEquals(listOf("::", 7L, false), listOf(table.settings.delimiter, table.lastUpdated, table.lastUpdatedImported))
        // The migrated row is counted under the own slot.
        assertEquals(1, ExcheckDatabase.get(app).table().rowCount("own"))
    }
}
