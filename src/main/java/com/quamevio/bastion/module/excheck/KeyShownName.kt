/*
 * Maps a Unicode code point to its ICU character name, for example 65 to LATIN CAPITAL LETTER A.
 */
package com.quamevio.bastion.module.excheck

import android.icu.lang.UCharacter

val keyShownName: (Int) -> String = UCharacter::getName
