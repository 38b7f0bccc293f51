/*
 * Turns the buyer's raw keying text into a Checked<Key>. The trimmed text is tried first as a code
 * word, then as exactly one emoji that spans the whole input. Anything else is refused with a code
 * chosen by why and a message from messageFor. An accepted emoji is stored in its fullyQualified
 * spelling, so spellings that differ only in selectors give one key.
 */
package com.quamevio.bastion.module.excheck.table

import kotlin.text.Regex

/**
 * Reads what a buyer wrote in the keying column and says whether it is a key.
 *
 * A row is an emoji or a code word, never both: two of either is one too many, a mixture
 * is not a key, and a word of hyphens alone is refused.
 */
object KeyRule {

    /** Longest code word accepted. */
    const val WORD_MAX = 24

    private val WORD_CHARACTERS = Regex("[A-Za-z0-9-]+")

    /**
     * Reads [input] as one emoji or one code word.
     */
    fun read(input: String): Checked<Key> {
        val typed = input.trim()
        if (typed.isEmpty()) return refuse(Refusal.Code.KEY_EMPTY,
            "Type or pick an emoji, or type a code word.")

        // A word is ASCII letters, digits and hyphens.
        if (WORD_CHARACTERS.matches(typed)) return word(typed)

        val cps = EmojiSequences.codePoints(typed)
        // The emoji must end at the last code point; an emoji followed by anything, even another
        // emoji, fails here and falls through to why.
        val whole = EmojiSequences.at(cps, 0)?.takeIf { it.end == cps.size }
        if (whole != null) return Checked.Ok(Key.Emoji(EmojiSequences.fullyQualified(whole.emoji)))
        val reason = why(cps)
        return refuse(reason, messageFor(reason))
    }

    private fun word(typed: String): Checked<Key> =
        when {
            // length counts UTF-16 chars, which for this ASCII-only pattern equals the characters
            // typed.
            typed.length > WORD_MAX -> refuse(Refusal.Code.WORD_TOO_LONG,
                "A code word is at most $WORD_MAX characters; this one has ${typed.length}.")
            typed.all { it == '-' } -> refuse(Refusal.Code.WORD_ONLY_HYPHENS,
                "A code word needs at least one letter or digit.")
            else -> Checked.Ok(Key.Word(typed))
        }

    /** Says *why* something is not a key, so the buyer is told rather than left guessing. */
    private fun why(cps: IntArray): Refusal.Code {
        var emojis = 0
        var strayText = false
        var i = 0
        // Jumps over each parsed emoji by its end, and counts any non-whitespace code point that
        // starts no emoji as text.
        while (i < cps.size) {
            val emoji = EmojiSequences.at(cps, i)
            if (emoji != null) { emojis += 1; i = emoji.end; continue }
            if (!Character.isWhitespace(cps[i])) strayText = true
            i += 1
        }
        // Two flags with a space between give emojis 2 and strayText false, so KEY_TWO_EMOJIS; one
        // or more emojis with any stray text give KEY_EMOJI_AND_TEXT.
        return when {
            emojis >= 2 && !strayText -> Refusal.Code.KEY_TWO_EMOJIS
            emojis >= 1 -> Refusal.Code.KEY_EMOJI_AND_TEXT
            // With no emoji, accented or Greek letters or inner spaces land here, because
            // isLetterOrDigit accepts them while the word pattern did not.
            cps.all { Character.isLetterOrDigit(it) || it == '-'.code || Character.isWhitespace(it) } ->
                Refusal.Code.WORD_CHARACTERS
            else -> Refusal.Code.KEY_NOT_A_KEY
        }
    }

    /**
     * KEY_NOT_A_KEY and any other code share the last message.
     */
    private fun messageFor(code: Refusal.Code): String = when (code) {
        Refusal.Code.KEY_TWO_EMOJIS -> "One emoji per row. Save each emoji as a row of its own."
        Refusal.Code.KEY_EMOJI_AND_TEXT -> "A row is one emoji or one code word, not both."
        Refusal.Code.WORD_CHARACTERS ->
            "A code word holds only the letters A to Z, digits and hyphens — no spaces, no other letters, no punctuation."
        else -> "This is neither an emoji nor a code word. A code word holds only the letters A to Z, digits and hyphens."
    }

    private fun refuse(code: Refusal.Code, message: String) = Checked.Refused(Refusal(code, message))
}
