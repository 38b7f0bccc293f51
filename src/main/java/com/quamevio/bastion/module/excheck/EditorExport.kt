/*
 * Builds file rows from an editor snapshot and renders them as JSON or text for the given table
 * kind. It writes the bytes to the chosen Uri and posts a saved or failed message to
 * EditorSession.main.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.net.Uri
import com.quamevio.bastion.module.excheck.files.FileRow
import com.quamevio.bastion.module.excheck.files.TableFiles

/** Export the table to the location the user chose, as JSON or text. */
internal class EditorExport(
    private val app: Context?,
    private val json: Boolean,
    private val kind: TableFiles.Kind,
    private val uri: Uri,
) {
    suspend fun run() {
        val editor = EditorSession.editor(app!!)
        val snapshot = editor.snapshot()
        val rows =
            snapshot.rows.map {
                    row ->
                // Links are written only for EXCHECK tables exported as JSON.
                val links =
                    if (kind == TableFiles.Kind.EXCHECK && json) {
                        // Links are looked up row by row by record id, so an export makes one
                        // linksOf call for each row.
                        editor.linksOf(row.recordId)
                    } else {
                        emptyList()
                    }
                FileRow(row.key, row.meaning, links)
            }
        val text =
            if (json) {
                TableFiles.writeJson(
                    rows,
                    snapshot.settings,
                    snapshot.lastUpdated,
                    kind,
                )
            } else {
                // Unlike the JSON form, the text form is written without the snapshot's
                // lastUpdated.
                TableFiles.writeText(rows, snapshot.settings, kind)
            }
        val saved =
            runCatching {
                // A null stream gives false, and runCatching turns any exception thrown while
                // opening or writing into false as well.
                app!!.contentResolver.openOutputStream(uri, "wt")?.use { out ->
                    out.write(text.toByteArray())
                    true
                }
                    ?: false
            }.getOrDefault(false)
        EditorSession.main.post {
            EditorSession.outcome =
                if (saved) {
                    "Saved ${rows.size} ${if (rows.size == 1) "row" else "rows"}."
                } else {
                    "The file could not be written."
                }
        }
    }
}
