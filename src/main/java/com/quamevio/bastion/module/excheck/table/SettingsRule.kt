/*
 * Validates the table's delimiter and its two joiners, alone and against the code words. The first
 * problem found is reported as a Refusal that carries a code, a reason for the reader, and the
 * labels or words to point at. check runs the single-field checks first, then the cross checks,
 * and stops at the first refusal. checkWord applies the two word-level rules to one word before it
 * is saved. Both character tests share one rule, which the joiner test widens only for the plain
 * space.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * Checks the table settings: the delimiter, the emoji joiner and the code-word joiner, alone and against each other
 * and against the code words.
 */
object SettingsRule {

    /** The most code points a delimiter may have. */
    const val DELIMITER_MAX = 4

    /** The [Refusal.fields] label of the delimiter. */
    const val DELIMITER_LABEL = "Delimiter"

    /** The [Refusal.fields] label of the emoji joiner. */
    const val JOIN_E_LABEL = "Emoji joiner"

    /** The [Refusal.fields] label of the code-word joiner. */
    const val JOIN_W_LABEL = "Code-word joiner"

    /** Checks a prospective delimiter: 1..4 code points (see [DELIMITER_MAX]), all of them allowed by [allowedInDelimiter]. */
    fun checkDelimiter(value: String): Refusal? {
        // Counts code points, not UTF-16 chars, so a character outside the Basic Multilingual
        // Plane counts once; "::" gives 2, and an empty string gives 0 and is refused.
        val length = value.codePointCount(0, value.length)
        if (length !in 1..DELIMITER_MAX) {
            return Refusal(
                code = Refusal.Code.DELIMITER_LENGTH,
                reason = "The delimiter is 1 to $DELIMITER_MAX characters.",
                fields = listOf(DELIMITER_LABEL),
            )
        }
        // One disallowed code point, as in "-a", refuses the whole delimiter; because length is
        // checked first, an overlong delimiter that also holds letters is reported as a length
        // problem.
        if (value.codePoints().anyMatch { !allowedInDelimiter(it) }) {
            return Refusal(
                code = Refusal.Code.DELIMITER_CHARACTERS,
                reason = "The delimiter is made of punctuation marks — no letters, digits, emojis or spaces.",
                fields = listOf(DELIMITER_LABEL),
            )
        }
        return null
    }

    /** Checks a prospective joiner: blank, or exactly one code point allowed by [allowedAsJoiner]. */
    fun checkJoiner(value: String, label: String): Refusal? {
        // Only the empty string is exempt; a single space goes on to allowedAsJoiner and passes,
        // while two spaces fail the length check.
        if (value.isEmpty()) return null // a blank joiner is allowed
        val length = value.codePointCount(0, value.length)
        if (length != 1) {
            return Refusal(
                code = Refusal.Code.JOINER_LENGTH,
                reason = "A joiner is one character, or blank.",
                fields = listOf(label),
            )
        }
        // Length is already known to be one, so codePointAt(0) reads the whole character,
        // surrogate pair included.
        if (!allowedAsJoiner(value.codePointAt(0))) {
            return Refusal(
                code = Refusal.Code.JOINER_CHARACTERS,
                reason = "A joiner is a space or a punctuation mark — never a letter, a digit or an emoji.",
                fields = listOf(label),
            )
        }
        return null
    }

    /**
     * The full check of the settings against the code words: [checkDelimiter], [checkJoiner] for both joiners, no
     * joiner inside the delimiter ([joinerInDelimiter]), no hyphen joiner beside hyphenated code words
     * ([hyphenJoinerAgainst]), and no delimiter inside a code word ([delimiterInWords]). The first refusal wins.
     */
    fun check(settings: TableSettings, words: List<Key.Word>): Refusal? {
        // A delimiter that fails its own check is reported before any joiner, so each refusal
        // points at one faulty setting.
        checkDelimiter(settings.delimiter)?.let { return it }
        checkJoiner(settings.joinE, JOIN_E_LABEL)?.let { return it }
        checkJoiner(settings.joinW, JOIN_W_LABEL)?.let { return it }
        // With a one-character joiner this asks whether that character appears anywhere in the
        // delimiter: joiner "|" against delimiter "||" is refused.
        joinerInDelimiter(settings.joinE, JOIN_E_LABEL, settings.delimiter)?.let { return it }
        joinerInDelimiter(settings.joinW, JOIN_W_LABEL, settings.delimiter)?.let { return it }
        // Only the code-word joiner is compared with the words; the emoji joiner never is.
        hyphenJoinerAgainst(settings.joinW, words)?.let { return it }
        // With an empty word list both cross checks pass, so valid settings alone are accepted.
        return delimiterInWords(settings.delimiter, words)
    }

    /**
     * May [word] be saved under [settings]? Refused when it holds a hyphen while the code-word joiner is a hyphen,
     * or when it holds the delimiter.
     */
    fun checkWord(word: Key.Word, settings: TableSettings): Refusal? {
        // Only a joiner that is exactly "-" triggers this; any other dash character does not.
        if (settings.joinW == "-" && word.text.contains('-')) {
            return Refusal(
                code = Refusal.Code.HYPHEN_JOINER_AND_HYPHEN_WORDS,
                reason =
                    "This code word holds a hyphen, and the code-word joiner is a hyphen: in a " +
                        "message the two could not be told apart. Leave the hyphen out, or change " +
                        "the code-word joiner first.",
                fields = listOf(JOIN_W_LABEL),
            )
        }
        // Tests the whole delimiter as a substring: with delimiter "::" the word "a:b" passes,
        // while "a::b" is refused.
        if (word.text.contains(settings.delimiter)) {
            return Refusal(
                code = Refusal.Code.DELIMITER_IN_WORDS,
                reason =
                    "This code word holds the delimiter \"${settings.delimiter}\": a message would be cut there. " +
                        "Leave it out, or change the delimiter first.",
                fields = listOf(DELIMITER_LABEL),
            )
        }
        return null
    }

    /** A non-blank joiner must not occur inside the delimiter, or a message could not be cut into its fields. */
    private fun joinerInDelimiter(joiner: String, label: String, delimiter: String): Refusal? {
        // An empty joiner is skipped because the empty string is contained in every string and
        // would always be refused.
        if (joiner.isEmpty() || joiner !in delimiter) return null
        return Refusal(
            code = Refusal.Code.JOINER_IN_DELIMITER,
            reason =
                "The ${label.lowercase()} \"$joiner\" is a character of the delimiter \"$delimiter\": a message " +
                    "could not be cut into its fields. Change one of the two.",
            fields = listOf(label, DELIMITER_LABEL),
        )
    }

    /** Refuses a hyphen as code-word joiner while any code word holds a hyphen; the refusal lists those words. */
    private fun hyphenJoinerAgainst(joinW: String, words: List<Key.Word>): Refusal? {
        if (joinW != "-") return null
        // Unlike checkWord, whose refusal names the joiner field, this refusal lists the offending
        // word texts as its fields.
        val hyphened = words.filter { '-' in it.text }.map { it.text }
        if (hyphened.isEmpty()) return null
        return Refusal(
            code = Refusal.Code.HYPHEN_JOINER_AND_HYPHEN_WORDS,
            reason =
                "The code-word joiner cannot be a hyphen while code words hold one: ${hyphened.joinToString(", ")}.",
            fields = hyphened,
        )
    }

    /** Refuses the delimiter while any code word holds it; the refusal lists those words. */
    private fun delimiterInWords(delimiter: String, words: List<Key.Word>): Refusal? {
        val swallowed = words.filter { delimiter in it.text }.map { it.text }
        if (swallowed.isEmpty()) return null
        return Refusal(
            code = Refusal.Code.DELIMITER_IN_WORDS,
            reason =
                "The delimiter \"$delimiter\" is inside these code words, and a message would be cut there: ${swallowed.joinToString(", ")}.",
            fields = swallowed,
        )
    }

    /**
     * Whether [codePoint] may be part of a delimiter: no letter or digit, no emoji part, no whitespace or space
     * character, no control and no format character.
     */
    private fun allowedInDelimiter(codePoint: Int): Boolean {
        // Letters and digits of any script are refused, not only ASCII ones.
        if (Character.isLetterOrDigit(codePoint)) return false
        if (EmojiSequences.isEmojiPart(codePoint)) return false
        // Both tests are needed: isWhitespace misses no-break spaces, which isSpaceChar catches,
        // and isSpaceChar misses tabs and line breaks.
        if (Character.isWhitespace(codePoint)) return false
        if (Character.isSpaceChar(codePoint)) return false
        if (Character.isISOControl(codePoint)) return false
        // The format category holds invisible characters such as the zero-width space, which would
        // make a delimiter impossible to see.
        if (Character.getType(codePoint) == Character.FORMAT.toInt()) return false
        return true
    }

    /** Whether [codePoint] may be a joiner: the same rule as [allowedInDelimiter], except that a plain space is allowed. */
    private fun allowedAsJoiner(codePoint: Int): Boolean {
        // The plain space is tested first because the whitespace and space tests below would
        // refuse it; other spaces, such as the no-break space, are still refused.
        if (codePoint == ' '.code) return true
        if (Character.isLetterOrDigit(codePoint)) return false
        if (EmojiSequences.isEmojiPart(codePoint)) return false
        if (Character.isWhitespace(codePoint)) return false
        if (Character.isSpaceChar(codePoint)) return false
        if (Character.isISOControl(codePoint)) return false
        if (Character.getType(codePoint) == Character.FORMAT.toInt()) return false
        return true
    }
}
