/*
 * Checks a key and meaning on the editor and publishes the verdict through EditorSession.main.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context

/** Check a row's key and meaning and publish the verdict. */
internal class EditorCheck(
    private val context: Context,
    private val k: String,
    private val m: String,
) {
    suspend fun run() {
        // k and m are fixed at construction, so the comparison below discards a verdict for values
        // the user has since edited.
        val v =
            EditorSession.editor(context).check(k, m)
        EditorSession.main.post {
            // Only publish if the form has not moved on.
            if (EditorSession.key() == k && EditorSession.meaning == m) EditorSession.verdict = v
        }
    }
}
