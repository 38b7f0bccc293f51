/*
 * The steps ExcheckDatabase_Impl lists from each schema version to the next. Each step adds the
 * columns the schema gives a default, so rows already stored take that default; a new install
 * runs none of them.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.migration.Migration
import androidx.sqlite.SQLiteConnection
import androidx.sqlite.execSQL

/** 1 to 2: the imported flag of the last-updated mark. */
internal class ExcheckDatabase_AutoMigration_1_2_Impl : Migration(1, 2) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `table_state` ADD COLUMN `lastUpdatedImported` INTEGER NOT NULL DEFAULT 0")
    }
}

/** 2 to 3: rows and log lines belong to a table slot; those stored so far are the own table's. */
internal class ExcheckDatabase_AutoMigration_2_3_Impl : Migration(2, 3) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `mappings` ADD COLUMN `slot` TEXT NOT NULL DEFAULT 'own'")
        connection.execSQL("ALTER TABLE `log` ADD COLUMN `slot` TEXT NOT NULL DEFAULT 'own'")
        connection.execSQL("CREATE UNIQUE INDEX IF NOT EXISTS `index_mappings_slot_meaningKey` ON `mappings` (`slot`, `meaningKey`)")
        connection.execSQL("CREATE INDEX IF NOT EXISTS `index_mappings_slot_position` ON `mappings` (`slot`, `position`)")
    }
}

/** 3 to 4: whether a release was changed here. */
internal class ExcheckDatabase_AutoMigration_3_4_Impl : Migration(3, 4) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `table_release` ADD COLUMN `changedHere` INTEGER NOT NULL DEFAULT 0")
    }
}

/** 4 to 5: whether the release notice was seen. */
internal class ExcheckDatabase_AutoMigration_4_5_Impl : Migration(4, 5) {
    override fun migrate(connection: SQLiteConnection) {
        connection.execSQL("ALTER TABLE `table_release` ADD COLUMN `noticeSeen` INTEGER NOT NULL DEFAULT 0")
    }
}
