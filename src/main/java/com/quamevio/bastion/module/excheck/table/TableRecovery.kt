/*
 * Starts the table again when its database cannot be opened: the database file goes, with the log
 * in it, and a fresh one is opened, either empty or holding the rows and settings of a file.
 */
package com.quamevio.bastion.module.excheck.table

import android.content.Context
import com.quamevio.bastion.module.excheck.data.ExcheckDatabase
import com.quamevio.bastion.module.excheck.files.TableFile
import com.quamevio.bastion.module.excheck.files.TableFiles

/** Recovery of a table that will not open; only someone who may edit may start it. */
object TableRecovery {

    /** Removes the unreadable table and starts an empty one. */
    suspend fun startEmpty(context: Context, access: Access): Outcome {
        if (!access.canEdit) return Outcome.Refused(AccessRule.readOnlyRefusal(access))
        afresh(context)
        TableEditor.own(context).startedAfresh("Started a new, empty table.")
        return Outcome.Cleared(0)
    }

    /**
     * Removes the unreadable table and starts again from [file]: its rows, its settings and its
     * last-updated time (from the file, else from its [name], else now). A file the rules refuse
     * leaves the old table where it is.
     */
    suspend fun loadFile(context: Context, access: Access, file: TableFile, name: String?): Outcome {
        if (!access.canEdit) return Outcome.Refused(AccessRule.readOnlyRefusal(access))
        val (result, refusal) = RecoveryRule.result(file)
        if (result == null) return Outcome.Refused(refusal!!)
        afresh(context)
        val editor = TableEditor.own(context)
        editor.startedAfresh(RecoveryRule.startedFromFile(name))
        val updated = file.updated ?: TableFiles.timeInName(name)
        return editor.importTable(access, result, merge = false, updated ?: System.currentTimeMillis(), updated == null)
    }

    /** Closes and deletes the database file, so the next open makes a new one. */
    private fun afresh(context: Context) {
        ExcheckDatabase.forget()
        TableEditor.forget()
        context.applicationContext.deleteDatabase(ExcheckDatabase.NAME)
    }
}
