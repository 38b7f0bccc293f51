/*
 * Models an accepted key as either an emoji or a code word. Each kind gives its text, a stored
 * kind and the record id the table keys on. The "word:" prefix keeps word ids apart from emoji
 * ids, which are the bare fully-qualified emoji text.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * The only two things a buyer may write into the keying column.
 *
 * A key is exactly one emoji or exactly one word.
 */
sealed interface Key {

    /** The key's text. */
    val text: String
    val kind: Kind
    /** The identity the table keys on. */
    val recordId: String

    /**
     * One emoji; its text is its record id.
     */
    data class Emoji(override val text: String) : Key {
        override val kind: Kind get() = Kind.EMOJI
        override val recordId: String get() = text
    }

    /** A code word. "Sigma" and "sigma" are one key. */
    data class Word(override val text: String) : Key {
        override val kind: Kind get() = Kind.WORD
        override val recordId: String get() = recordIdOf(text)

        companion object {
            const val PREFIX = "word:"
            // lowercase() is locale-independent, so "Sigma" gives "word:sigma", while text keeps
            // the case as typed.
            fun recordIdOf(word: String): String = PREFIX + word.lowercase()
        }
    }

    /** The kind as stored; unknown values read as [EMOJI]. */
    enum class Kind(val stored: String) {
        EMOJI("emoji"), WORD("word");

        companion object {
            /**
             * Matching is exact and case-sensitive on the stored string.
             */
            fun of(stored: String): Kind = entries.firstOrNull { it.stored == stored } ?: EMOJI
        }
    }
}
