/*
 * Builds text labels for keys. display passes words through and shows an emoji itself only when
 * the injected canDraw accepts it; otherwise it wraps name's label in double colons. name asks
 * EmojiSequences for a sequence at index 0 and labels it by its shape, calling the injected nameOf
 * only for single code points.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * Readable names for the emoji a key uses, so the table can describe an emoji without drawing it.
 * The name source is injected.
 */
object EmojiNames {

    /**
     * What to show for a key: a word as it is; an emoji when the phone can draw it, else its readable
     * name in double colons.
     */
    fun display(key: Key, canDraw: (String) -> Boolean, nameOf: (Int) -> String?): String = when (key) {
        is Key.Word -> key.text
        is Key.Emoji -> if (canDraw(key.text)) key.text else "::${name(key.text, nameOf)}::"
    }

    /**
     * A readable name for [emoji]. A recognised sequence is named by its kind (keycap, flag) or by its
     * elements joined with " + "; anything else names each code point in turn.
     */
    fun name(emoji: String, nameOf: (Int) -> String?): String {
        val cps = EmojiSequences.codePoints(emoji)
        // With no sequence at index 0, each code point is named separately. nameOrNumber
        // lowercases nameOf's answer and turns a null or blank one into a hex code padded to four
        // digits, e.g. 0x2A becomes U+002A.
        val found = EmojiSequences.at(cps, 0)
            ?: return cps.joinToString(" + ") { cp -> nameOrNumber(cp, nameOf) }

        // Regional indicators map to letters by their offset from 0x1F1E6, e.g. 0x1F1FA and
        // 0x1F1F8 give flag US. A keycap shows its base character, so a base of '1' gives keycap
        // 1.
        return when (val el = found.emoji) {
            is EmojiSequences.Emoji.Keycap -> "keycap ${Character.toChars(el.base).concatToString()}"
            is EmojiSequences.Emoji.Flag -> "flag ${letter(el.first)}${letter(el.second)}"
            is EmojiSequences.Emoji.Elements -> {
                // A tagged element is labelled from its tags alone and its base is left out, e.g.
                // tags spelling gbeng read as flag gb-eng.
                el.elements.joinToString(" + ") { sub: EmojiSequences.Element ->
                    when {
                        sub.tags.isEmpty() -> {
                            // A modifier missing from SKIN_TONES adds no tone, so the label is
                            // just the base name; 0x1F3FD appends ", medium skin tone".
                            val tone = sub.modifier?.let { SKIN_TONES[it] }
                            "${nameOrNumber(sub.base, nameOf)}${tone?.let { ", $it" } ?: ""}"
                        }
                        else -> {
                            // Tag characters map back to ASCII by subtracting the tag block offset.
                            val tagChars = sub.tags.joinToString("") { cp ->
                                Character.toChars(cp - 917504).concatToString()
                            }
                            "flag ${if (tagChars.length > 2) tagChars.take(2) + "-" + tagChars.drop(2) else tagChars}"
                        }
                    }
                }
            }
        }
    }

    /** The lowercased name of [cp], or its U+ code if the name source has none for it. */
    private fun nameOrNumber(cp: Int, nameOf: (Int) -> String?): String =
        nameOf(cp).takeUnless { it.isNullOrBlank() }?.lowercase() ?: String.format("U+%04X", cp)

    /** The letter for one element of a flag, given its regional-indicator code point. */
    private fun letter(regionalIndicator: Int): Char = (regionalIndicator - 0x1F1E6 + 'A'.code).toChar()

    /** The skin tone modifiers, by their standard names. */
    private val SKIN_TONES = mapOf(
        0x1F3FB to "light skin tone",
        0x1F3FC to "medium-light skin tone",
        0x1F3FD to "medium skin tone",
        0x1F3FE to "medium-dark skin tone",
        0x1F3FF to "dark skin tone",
    )
}
