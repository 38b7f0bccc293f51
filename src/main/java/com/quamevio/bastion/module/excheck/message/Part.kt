/*
 * Models the message preview as a closed set of typed parts, so a renderer can join their text and
 * branch on the kind only where styling differs.
 */
package com.quamevio.bastion.module.excheck.message

/**
 * One part of the message preview, each carrying its own text.
 */
sealed interface Part {
    /**
     * Every part carries its text ready for display.
     */
    val text: String

    data class Time(override val text: String) : Part

    data class Emoji(override val text: String) : Part

    /** A checklist word. */
    data class Word(override val text: String) : Part

    data class Callsign(override val text: String) : Part

    /**
     * A structural delimiter between other parts.
     */
    data class Delimiter(override val text: String) : Part

    /** Free text. */
    data class FreeText(override val text: String) : Part
}
