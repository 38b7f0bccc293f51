/*
 * Wraps one emoji in a new EmojiField, together with the short name that EmojiPicker derives from
 * UCharacter.getName.
 */
package com.quamevio.bastion.module.excheck

import android.icu.lang.UCharacter

import com.quamevio.bastion.module.excheck.table.EmojiField
import com.quamevio.bastion.module.excheck.table.EmojiPicker

/** Builds the emoji field for a picked emoji, named by its Unicode character name. */
internal fun EditorSession.pick(emoji: String): EmojiField {
    return EmojiField().pick(emoji, EmojiPicker.shortName(emoji, UCharacter::getName))
}
