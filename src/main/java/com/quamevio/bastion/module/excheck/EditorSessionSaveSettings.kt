/*
 * Sends the edited settings to the session's editor with the host's access, then posts the result
 * to the session's main queue, which sets the shared refusal and outcome fields.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import com.quamevio.bastion.module.excheck.table.Outcome
import com.quamevio.bastion.module.excheck.table.TableSettings

/** Saves the edited settings, reporting the outcome on the outcome line. */
internal suspend fun saveSettings(context: Context, next: TableSettings) {
    val result = EditorSession.editor(context).changeSettings(HostFacts.access, next)
    EditorSession.main.post {
        // Any result other than Refused resets the stored refusal to null.
        EditorSession.settingsRefusal = (result as? Outcome.Refused)?.refusal
        // A refusal, or any other result, leaves the outcome line empty.
        EditorSession.outcome = when (result) {
            is Outcome.SettingsChanged -> "The table's settings are saved."
            Outcome.Unchanged -> "The settings are already so."
            else -> ""
        }
    }
}
