/*
 * The module's own Room database: the table rows, their links, the log, the releases and the held
 * table, in one file on this device. Room finds ExcheckDatabase_Impl by name; one instance is
 * opened on the application context and shared.
 */
package com.quamevio.bastion.module.excheck.data

import android.content.Context
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.withTransaction

/** The table database; [get] hands out the one shared instance. */
abstract class ExcheckDatabase : RoomDatabase() {

    abstract fun table(): TableDao

    /** Runs [block] in one transaction: every write in it lands, or none does. */
    suspend fun <R> inTransaction(block: suspend () -> R): R = withTransaction { block() }

    companion object {
        /** The database file's name. */
        const val NAME = "excheck.db"

        @Volatile
        private var instance: ExcheckDatabase? = null

        fun get(context: Context): ExcheckDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(context.applicationContext, ExcheckDatabase::class.java, NAME)
                .build().also { instance = it }
        }

        /** Closes the shared instance; the next [get] opens the file again. */
        @Synchronized
        fun forget() { instance?.close(); instance = null }
    }
}
