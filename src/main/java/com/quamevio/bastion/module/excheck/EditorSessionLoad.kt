/*
 * Fetches a stored row by id and, on the main thread, fills the editor in word or emoji mode, then
 * records the shown key and meaning as the loaded baseline.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.icu.lang.UCharacter

import com.quamevio.bastion.module.excheck.table.EmojiField
import com.quamevio.bastion.module.excheck.table.EmojiPicker
import com.quamevio.bastion.module.excheck.table.Key

/** Loads a stored row into the editor fields. */
internal suspend fun EditorSession.loadRecord(context: Context, recordId: String) {
    // An unknown id returns quietly, leaving every field and the outcome untouched.
    val row = editor(context).row(recordId) ?: return
    main.post {
        if (row.key is Key.Word) {
            mode = EditorSession.Mode.WORD
            word = row.key.text
        } else {
            mode = EditorSession.Mode.EMOJI
            emojiField =
                EmojiField().pick(
                    row.key.text,
                    EmojiPicker.shortName(row.key.text, UCharacter::getName),
                )
        }
        meaning = row.meaning
        // The baseline is read back from the fields after they are set, so it matches what the
        // editor now shows.
        loadedKey = key()
        loadedMeaning = meaning
        // Clears any earlier outcome message.
        outcome = ""
    }
}
