/*
 * Maps a Unicode code point to its ICU character name, for example 65 to LATIN CAPITAL LETTER A;
 * null for one that has none, such as a control character.
 */
package com.quamevio.bastion.module.excheck

import android.graphics.Paint
import android.icu.lang.UCharacter
import com.quamevio.bastion.module.excheck.table.EmojiNames
import com.quamevio.bastion.module.excheck.table.Key

val keyShownName: (Int) -> String? = UCharacter::getName

/** How a key is shown: a word as it is, an emoji itself when [paint] can draw it, else by name. */
fun keyShown(key: Key, paint: Paint): String = EmojiNames.display(key, paint::hasGlyph, keyShownName)
