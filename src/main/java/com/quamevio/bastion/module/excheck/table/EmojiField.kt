/*
 * Keeps the alias form's emoji box as immutable state: typed and pick return new copies, and key
 * and filter are recomputed on every read. A pick survives later typing, because typed leaves
 * picked and pickedName alone. Editing the name therefore voids the key, but retyping the exact
 * name brings the pick back.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * The emoji field in the "add an alias" form.
 *
 * The free-text box and the emoji palette fill the SAME field. Typing replaces the text; a palette pick
 * puts the emoji's readable name in the box and remembers the emoji together with that name, so the pick
 * holds only while the box still shows exactly that name.
 */
data class EmojiField(
    /** What the free-text box shows. */
    val text: String = "",
    /** The emoji the palette picked; "" when none. */
    val picked: String = "",
    /** The name the palette put in the box along with [picked]; "" when none. */
    val pickedName: String = "",
) {
    /** The user edited the field by hand: the free-text box takes over. */
    fun typed(next: String): EmojiField = copy(text = next)

    /** A palette emoji was tapped: the box shows its [name], and the pick is remembered with that name. */
    fun pick(emoji: String, name: String): EmojiField =
        EmojiField(text = name, picked = emoji, pickedName = name)

    /**
     * The emoji the alias will key on; "" when none.
     *
     * Text that reads as an emoji on its own is the key. Otherwise the palette pick is, provided the box
     * still holds exactly the name the pick set.
     */
    val key: String
        get() = typedEmoji() ?: picked.takeIf { it.isNotEmpty() && text == pickedName } ?: ""

    /** The trimmed text to filter by, or "" once the field holds an emoji key. */
    val filter: String
        get() = if (key.isNotEmpty()) "" else text.trim()

    /** The trimmed text, when it reads as an emoji key on its own; else null. */
    private fun typedEmoji(): String? {
        // Reads the untrimmed text. Only an Ok holding a Key.Emoji counts, so a refusal or a Word
        // returns null and key tries the pick next.
        val derived = KeyRule.read(text)
        // The trimmed text is returned, not the value held inside the result.
        return if (derived is Checked.Ok && derived.value is Key.Emoji) text.trim() else null
    }
}
