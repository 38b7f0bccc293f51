/*
 * Parses an array of code points into the one emoji that starts at a given index, and writes a
 * parsed emoji back out in one set spelling. Callers turn text into code points with codePoints,
 * ask at for the emoji at an index, and use Found.end to move past it. fullyQualified rebuilds the
 * text from the parsed structure rather than from the input, so selectors in the input are dropped
 * and then added again by rule. Every membership test rests on inRanges over the EmojiData tables.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * A standard emoji sequence.
 *
 * Every character is a Unicode code point. A single glyph may be several: a modifier, a
 * variation selector, a zero-width join, a tag letter, a keycap, or a flag's two
 * indicators. The pieces must be kept together.
 *
 * The sequence grammar covers flags, keycaps, modifiers, ZWJ sequences, emoji tag
 * sequences, and variation selectors.
 */
object EmojiSequences {

    const val EMOJI_SELECTOR = 0xFE0F
    const val KEYCAP_MARK = 0x20E3
    const val TAG_END = 0xE007F
    const val TEXT_SELECTOR = 0xFE0E
    const val ZWJ = 0x200D

    /**
     * True when cp lies in either the EMOJI or the RESERVED range table; elementAt accepts a base
     * only if it passes this.
     */
    fun isEmojiCodePoint(cp: Int): Boolean =
        inRanges(EmojiData.EMOJI, cp) || inRanges(EmojiData.RESERVED, cp)

    fun isTextDefault(cp: Int): Boolean = inRanges(EmojiData.TEXT_DEFAULT, cp)

    /** Whether [cp] can be any part of an emoji sequence. */
    fun isEmojiPart(cp: Int): Boolean =
        isEmojiCodePoint(cp) || isRegionalIndicator(cp) || isModifier(cp) || isSelector(cp) ||
            cp == ZWJ || cp == KEYCAP_MARK || isTagLetter(cp) || cp == TAG_END

    /**
     * Stops at the first code point that isEmojiPart accepts; an empty string gives false.
     */
    fun hasEmojiPart(text: String): Boolean = text.codePoints().anyMatch { isEmojiPart(it) }

    /** U+1F3FB–1F3FF: the skin-tone modifiers. */
    fun isModifier(cp: Int): Boolean = cp in 0x1F3FB..0x1F3FF

    fun isRegionalIndicator(cp: Int) = cp in 0x1F1E6..0x1F1FF
    fun isKeycapBase(cp: Int) = cp == '#'.code || cp == '*'.code || cp in '0'.code..'9'.code

    fun isTagLetter(cp: Int) = cp in 0xE0020..0xE007E

    fun isSelector(cp: Int) = cp == TEXT_SELECTOR || cp == EMOJI_SELECTOR

    /**
     * One element of an emoji sequence.
     *
     * [modifier] is a skin tone (U+1F3FB–U+1F3FF); [tags] is a regional-flag tag
     * sequence (U+E0020–U+E007E), ended by U+E007F. Either way the noun is [base].
     */
    data class Element(val base: Int, val modifier: Int? = null, val tags: List<Int> = emptyList())

    /** The emoji starting at some position. [end] is the index just past it. */
    data class Found(val emoji: Emoji, val end: Int)

    /** An emoji. A combination is several [Element]s joined by ZWJs. */
    sealed interface Emoji {
        data class Keycap(val base: Int) : Emoji
        data class Flag(val first: Int, val second: Int) : Emoji
        data class Elements(val elements: List<Element>) : Emoji
    }

    /**
     * The emoji beginning at [start], or null.
     */
    fun at(cps: IntArray, start: Int): Found? {
        // An out-of-range start gives null rather than throwing, so why in KeyRule can probe any
        // index.
        if (start < 0 || start >= cps.size) return null
        val cp = cps[start]

        // Keycap: base [FE0F] 20E3.
        if (isKeycapBase(cp)) {
            var i = start + 1
            // Either selector may come before the mark, but Keycap keeps only the base, so
            // fullyQualified always writes FE0F. A keycap base not followed by 20E3 gives null, so
            // a bare digit or '#' never reaches elementAt.
            if (i < cps.size && isSelector(cps[i])) i++
            if (i < cps.size && cps[i] == KEYCAP_MARK) return Found(Emoji.Keycap(cp), i + 1)
            return null
        }

        if (isRegionalIndicator(cp)) {
            var i = start + 1
            // Only a pair of indicators makes a Flag, ending at start + 2; a lone indicator gives
            // null, and a third is left for the next call.
            if (i < cps.size && isRegionalIndicator(cps[i])) {
                return Found(Emoji.Flag(cp, cps[i]), start + 2)
            }
            return null
        }

        val elements = mutableListOf<Element>()
        // elementAt returns the element and the index just past its selector and skin tone; a base
        // outside the emoji tables ends the parse with null.
        val startElement = elementAt(cps, start) ?: return null
        val element = startElement.first
        var i = startElement.second
        // A flag's tag sequence is base + tag letters + U+E007F, with no leading ZWJ.
        // Handle the whole sequence here to avoid consuming the following letters as a
        // separate element.
        if (i < cps.size && isTagLetter(cps[i])) {
            var end = i
            while (end < cps.size && isTagLetter(cps[end])) end++
            if (end < cps.size && cps[end] == TAG_END) {
                // The letters between i and end become the element's tags, and end + 1 steps past
                // E007F; no ZWJ element may follow a tag sequence.
                return Found(
                    Emoji.Elements(listOf(element.copy(tags = cps.copyOfRange(i, end).toList()))),
                    end + 1,
                )
            }
        }
        elements += element
        // Further elements joined by ZWJs.
        while (i + 1 < cps.size && cps[i] == ZWJ) {
            val next = elementAt(cps, i + 1) ?: break
            elements += next.first
            i = next.second
        }
        return Found(Emoji.Elements(elements), i)
    }

    private fun elementAt(
        cps: IntArray, start: Int,
    ): Pair<Element, Int>? {
        val cp = cps[start]
        if (!isEmojiCodePoint(cp)) return null
        var i = start + 1
        // Skip a variation selector; fullyQualified adds FE0F back where needed.
        if (i < cps.size && isSelector(cps[i])) i++
        // A noun takes at most one skin tone, and a modifier takes none.
        var modifier: Int? = null
        // A skin tone that is itself the base takes no modifier, so a second tone after it is left
        // unconsumed and ends this emoji there.
        if (i < cps.size && isModifier(cps[i]) && !isModifier(cp)) {
            modifier = cps[i]; i++
        }
        return Element(cp, modifier) to i
    }

    /** The fully-qualified spelling a sender's device emits, for tables, not display. */
    fun fullyQualified(emoji: Emoji): String = buildString {
        // Output depends only on the parsed structure, so inputs that differ only in selectors
        // give one string; ZWJs are written only between elements.
        when (emoji) {
            is Emoji.Keycap -> appendCodePoint(emoji.base)
                .appendCodePoint(EMOJI_SELECTOR).appendCodePoint(KEYCAP_MARK)
            is Emoji.Flag -> appendCodePoint(emoji.first).appendCodePoint(emoji.second)
            is Emoji.Elements -> emoji.elements.forEachIndexed { i, element ->
                if (i > 0) appendCodePoint(ZWJ)
                appendCodePoint(element.base)
                // An explicit skin tone; else FE0F for text-default bases only.
                if (element.modifier != null) appendCodePoint(element.modifier)
                else if (isTextDefault(element.base)) appendCodePoint(EMOJI_SELECTOR)
                // The E007F that parsing stripped is appended again after the tags, which follow
                // any modifier or FE0F.
                if (element.tags.isNotEmpty()) {
                    element.tags.forEach(::appendCodePoint)
                    appendCodePoint(TAG_END)
                }
            }
        }
    }

    /** The code points of [text], for [at]. */
    fun codePoints(text: String): IntArray = text.codePoints().toArray()

    /** Binary search over sorted pairs of inclusive [first, last] ranges. */
    private fun inRanges(ranges: IntArray, cp: Int): Boolean {
        // ranges holds [first, last] pairs, so the search runs over pair indexes 0 to size/2 − 1;
        // an empty array gives high = −1 and returns false at once.
        var high = ranges.size / 2 - 1
        var low = 0
        while (low <= high) {
            // ushr keeps the midpoint non-negative even if low + high overflows.
            val mid = (low + high) ushr 1
            when {
                cp < ranges[mid * 2] -> high = mid - 1
                // Reached only when cp is at least the pair's first value. With ranges [0x30,
                // 0x39, 0x41, 0x5A] and cp 0x45, mid 0 moves low to 1, then mid 1 returns true.
                cp <= ranges[mid * 2 + 1] -> return true
                else -> low = mid + 1
            }
        }
        return false
    }
}
