/*
 * Hands the session's export name and export JSON to the file picker's save, suspending until it
 * returns.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context

/**
 * Saves the session's export JSON through the file picker, under the session's export name.
 */
internal suspend fun exportSave(files: FilePickers, s: EditorSession, context: Context) {
    files.save(s.exportName(context), s.exportJson)
}
