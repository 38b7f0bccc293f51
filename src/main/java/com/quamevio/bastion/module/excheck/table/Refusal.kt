package com.quamevio.bastion.module.excheck.table

/**
 * Why a key, a meaning, the settings or a change was refused: a [code] to act on, the [message]
 * shown to the reader, and the setting labels or words it points at.
 */
data class Refusal(
    val code: Code,
    private val reason: String,
    /** Setting labels (see [SettingsRule]) or the keys and words the refusal names. */
    val fields: List<String> = emptyList(),
) {
    /** The words shown to the reader. */
    val message: String get() = reason

    enum class Code {
        // KeyRule
        KEY_EMPTY, KEY_TWO_EMOJIS, KEY_EMOJI_AND_TEXT, KEY_NOT_A_KEY,
        WORD_TOO_LONG, WORD_ONLY_HYPHENS, WORD_CHARACTERS,
        // MeaningRule
        MEANING_EMPTY, MEANING_LINE_BREAK,
        // SettingsRule
        DELIMITER_LENGTH, DELIMITER_CHARACTERS, JOINER_LENGTH, JOINER_CHARACTERS,
        JOINER_IN_DELIMITER, HYPHEN_JOINER_AND_HYPHEN_WORDS, DELIMITER_IN_WORDS,
        // TableEditor
        READ_ONLY, NO_SUCH_ROW, MEANING_TAKEN,
    }

}
