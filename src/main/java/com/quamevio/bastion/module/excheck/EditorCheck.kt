/*
 * Checks a key and meaning on the editor and publishes the verdict through EditorSession.main.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context

/** Check a row's key and meaning and publish the verdict. */
internal class EditorCheck(
    private val context: Context,
    private val key: String,
    private val meaning: String,
) {
    suspend fun run() {
        // key and meaning are fixed at construction, so the comparison below discards a verdict for values
        // the user has since edited.
        val verdict =
            EditorSession.editor(context).check(key, meaning)
        EditorSession.main.post {
            // Only publish if the form has not moved on.
            if (EditorSession.key() == key && EditorSession.meaning == meaning) EditorSession.verdict = verdict
        }
    }
}
