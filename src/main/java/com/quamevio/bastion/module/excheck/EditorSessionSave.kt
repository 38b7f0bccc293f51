/*
 * Sends the key and meaning inputs to the editor's save, using the host's access. Then, on main,
 * it turns the Outcome into a message.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context

import com.quamevio.bastion.module.excheck.table.EmojiField
import com.quamevio.bastion.module.excheck.table.Outcome

/** Saves the row and clears the editor once a row was added or changed. */
internal suspend fun EditorSession.saveRow(context: Context, keyInput: String, meaningInput: String) {
    val result = editor(context).save(HostFacts.access, keyInput, meaningInput)
    main.post {
        // Added and Changed name the key and append the warnings text. Refused shows its message,
        // and any other outcome shows an empty string.
        outcome =
            when (result) {
                is Outcome.Added ->
                    "Added ${result.row.key.text}.${warnings(result.warnings)}"
                is Outcome.Changed ->
                    "Changed ${result.row.key.text}.${warnings(result.warnings)}"
                Outcome.Unchanged -> "Nothing to change: the row is already so."
                is Outcome.Refused -> result.refusal.message
                else -> ""
            }
        // Only a write resets the fields, the verdict and the loaded baseline. Unchanged and
        // Refused keep the inputs as typed.
        if (result is Outcome.Added || result is Outcome.Changed) {
            loadedKey = ""
            loadedMeaning = ""
            emojiField = EmojiField()
            word = ""
            meaning = ""
            verdict = null
        }
    }
}
