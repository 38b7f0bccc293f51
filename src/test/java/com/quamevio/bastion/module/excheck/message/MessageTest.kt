/*
 * Tests rendering a draft of pieces through MessageSession.outgoing against a table snapshot, and
 * decoding the logged pieces back into a draft with PiecesCodec. The callsign and draft live in
 * MessageSession, which is reset after each test.
 */
package com.quamevio.bastion.module.excheck.message

import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.TableRow
import com.quamevio.bastion.module.excheck.table.TableSettings
import com.quamevio.bastion.module.excheck.table.TableSnapshot
import com.quamevio.bastion.module.excheck.table.TimeFormat
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class MessageTest {

    @After
    fun reset() = MessageSession.reset()

    @Test
    fun aDraftRendersWithItsJoinersAndComesBackFromTheLog() {
        val rows = listOf(
            TableRow("🍎", Key.Emoji("🍎"), "apple", 1), TableRow("🍌", Key.Emoji("🍌"), "banana", 2),
            TableRow("word:alpha", Key.Word("ALPHA"), "first", 3), TableRow("word:bravo", Key.Word("BRAVO"), "second", 4),
        )
        // Delimiter "/", emoji joiner ".", word joiner "_", and DTG time, which the expected text
        // below relies on.
        val table = TableSnapshot(rows, TableSettings("/", ".", "_", TimeFormat.DTG), null, false, Slot.OWN)
        // The surrounding spaces are trimmed in the output, which starts "K1/".
        MessageSession.bastionCallsign = " K1 "
        // The draft is built one piece at a time through add, as the composer would.
        val draft = listOf(
            Piece.Callsign, Piece.Delimiter, Piece.Row("🍎"), Piece.Row("🍌"), Piece.Delimiter, Piece.Delimiter,
            Piece.Row("word:alpha"), Piece.Row("word:bravo"), Piece.Row("gone"), Piece.FreeText("ok"), Piece.Time,
        ).fold(MessageDraft()) { d, piece -> d.add(piece) }
        MessageSession.change(draft)
        // Emoji join with ".", words with "_", two delimiters with a space; a missing row drops out.
        val out = MessageSession.outgoing(table, 1_792_247_520_000L)
        // Free text and the time follow the last row with no delimiter or joiner between them.
        assertEquals("K1/🍎.🍌/ /ALPHA_BRAVOok171432ZOCT26", out.text)
        // Meanings are listed in row order, and the row missing from the table contributes none.
        assertEquals(listOf("apple", "banana", "first", "second"), out.meanings)
        // The logged pieces come back as a draft; a row gone from the table since is left out.
        val back = PiecesCodec.decode(out.pieces, setOf("🍎", "word:alpha", "word:bravo"))!!
        // Of the logged rows only 🍌 is absent from the known set, so it alone is counted as left
        // out.
        assertEquals(1, back.leftOut)
        assertEquals(listOf("🍎", "word:alpha", "word:bravo"), back.draft.rows())
        // Two entries fewer than the draft: the 🍌 row, left out on decode, and the "gone" row,
        // which was dropped when rendering.
        assertEquals(draft.entries.size - 2, back.draft.entries.size)
        // A payload with a version but no pieces decodes to null rather than an empty draft.
        assertNull(PiecesCodec.decode("{\"v\":1}", emptySet()))
    }
}
