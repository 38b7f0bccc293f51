package com.quamevio.bastion.module.excheck

import android.icu.lang.UCharacter

/**
 * Names a code point by its Unicode character name, for the picker.
 */
private object CharacterName : (Int) -> String? { override fun invoke(codePoint: Int): String? = UCharacter.getName(codePoint) }
