/*
 * Reads a picked URI as text and parses it as a table. For editors, it first stages the table in
 * the INCOMING slot. It then passes the table to look, tagged FILE. Any failure posts a message
 * and stops.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.net.Uri

import com.quamevio.bastion.module.excheck.files.PickedFile
import com.quamevio.bastion.module.excheck.files.TableFiles
import com.quamevio.bastion.module.excheck.table.Releases
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.Tables

/** Reads a picked file as a table and looks at it. */
internal suspend fun EditorSession.readFile(app: Context, uri: Uri, merging: Boolean) {
    val file = PickedFile.read(app, uri)
    val text = file.text
    // No text means the read failed: its problem is shown, or an empty message if none was given.
    if (text == null) {
        main.post { outcome = file.problem ?: "" }
        return
    }
    val named = file.name
    val table = TableFiles.read(text)
    // Only someone who may edit stages the file in the incoming slot first.
    if (HostFacts.access.canEdit) {
        // A non-null result is a refusal message, and the table is then not looked at.
        val refused = Releases.get(app).loadFile(Slot.INCOMING, table, named)
        if (refused != null) {
            main.post { outcome = refused }
            return
        }
        // Refreshes Tables only after a successful stage.
        Tables.refresh(app)
    }
    look(app, named, table, merging, EditorSession.Origin.FILE)
}
