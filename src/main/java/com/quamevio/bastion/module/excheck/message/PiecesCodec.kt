/*
 * Turns a message draft into a versioned JSON map of its pieces through the shared Json writer,
 * and reads it back through Json.read. On reading, it rebuilds the draft, then keeps only the rows
 * the current table still holds.
 */
package com.quamevio.bastion.module.excheck.message

import com.quamevio.bastion.module.excheck.files.Json

/**
 * Saving a message is just its pieces in order.
 *
 * Built on the shared [Json] writer: the snapshot is a versioned map holding the
 * draft's saved pieces.
 *
 * [decode] drops rows the loaded table no longer has and reports how many were dropped.
 */
object PiecesCodec {

    /**
     * The envelope's integer version.
     */
    private const val VERSION = 1L

    /**
     * Encodes a draft's pieces, in order.
     */
    fun encode(draft: MessageDraft): String = Json.write(
        linkedMapOf(
            "v" to VERSION,
            "pieces" to draft.saved().toList(),
        ),
    )

    /**
     * Rebuilds a draft, or null if [encoded] is blank, unreadable, or has no piece list.
     */
    fun decode(encoded: String?, inTable: Set<String>): Restored? {
        // Null and blank input both give null before any parsing.
        if (encoded.isNullOrBlank()) return null
        // An exception from Json.read, or a root that is not a map, gives null instead of
        // propagating.
        val root = runCatching { Json.read(encoded) }.getOrNull() as? Map<*, *> ?: return null
        // A missing or non-list pieces entry gives null, while non-string elements inside the list
        // are dropped without error.
        val pieces = (root["pieces"] as? List<*>)?.filterIsInstance<String>() ?: return null
        val draft = MessageDraft.restored(pieces)
        val survived = draft.keepRows(inTable)
        // The count comes from the difference in row counts, so 5 restored rows with 3 kept gives
        // leftOut 2.
        return Restored(survived, draft.rows().size - survived.rows().size)
    }

    /**
     * A draft plus how many rows it shed.
     */
    class Restored(
        val draft: MessageDraft,

        /**
         * Rows dropped because the loaded table no longer has them.
         */
        val leftOut: Int,
    )
}
