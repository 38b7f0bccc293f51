/*
 * Holds the decode panel's state as a single process-wide object. change and received cap the text
 * at MAX_KEPT and reset the picks only when the text really differs, while clear empties both.
 * Because input and chosen are snapshot state, composables that read them are recomposed on every
 * write.
 */
package com.quamevio.bastion.module.excheck.decode

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap

/**
 * The decode panel's memory: what the user entered, and which matches within it
 * they chose. Held in snapshot-backed state, so the screen recomposes on change.
 */
object DecodeSession {

    /** The decode panel's action. */
    const val ACTION_DECODE = "com.quamevio.bastion.module.excheck.action.DECODE"

    /** The longest input kept. */
    const val MAX_KEPT = 20_000

    /**
     * The entered text, behind a private setter so it cannot be written around
     * [change]/[received].
     */
    var input: String by mutableStateOf("")
        private set

    /** The picks made within the current input. */
    val chosen: SnapshotStateMap<String, String> = mutableStateMapOf()

    /** The user typed or pasted. A changed input drops every stored pick. */
    fun change(text: String) {
        // Truncates before comparing. A 25,000-character paste keeps its first 20,000 characters,
        // and pasting the same long text again compares equal, so the picks survive.
        val kept = text.take(MAX_KEPT)
        // Identical text, such as the same share arriving twice through received, leaves the picks
        // in place.
        if (kept != input) chosen.clear()
        input = kept
    }

    /** Text arrived from outside; handled by the same rule as [change]. */
    fun received(text: String) = change(text)

    /** Drops the input and, with it, the picks. */
    fun clear() {
        // Unlike change, this resets the text and the picks together with no equality check, so it
        // empties the picks even when the text is already empty.
        input = ""
        chosen.clear()
    }
}
