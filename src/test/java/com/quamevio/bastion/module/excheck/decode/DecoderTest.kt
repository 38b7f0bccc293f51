/*
 * Plain JVM tests for Decoder and DecodeHint. word() makes a word row whose record id comes from
 * Key.Word.recordIdOf and whose meaning is the text in lowercase. The fixtures include an emoji
 * row and the overlapping words AB and BC, which exercise the ambiguous case.
 */
package com.quamevio.bastion.module.excheck.decode

import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.TableRow
import com.quamevio.bastion.module.excheck.table.TableSettings
import org.junit.Assert.assertEquals
import org.junit.Test

class DecoderTest {
    private fun word(text: String) = TableRow(Key.Word.recordIdOf(text), Key.Word(text), text.lowercase(), 1)
    private val apple = TableRow("🍎", Key.Emoji("🍎"), "apple", 1)
    private val alpha = word("ALPHA")
    private val bravo = word("BRAVO")
    private val ab = word("AB")
    private val bc = word("BC")

    @Test
    fun aMessageDecodesIntoExactPartialAndAmbiguousPieces() {
        // The delimiter / gives three fields, and the trailing / adds no fourth. "🍎 AlphaBravo"
        // matches exactly, ignoring case. "alphax" matches ALPHA with the x left plain. "abc"
        // could be AB or BC, so it is ambiguous.
        val decoded = Decoder.decode("🍎 AlphaBravo/alphax/abc/", listOf(apple, alpha, bravo, ab, bc), TableSettings(delimiter = "/"))
        assertEquals(
            listOf(
                listOf(Found.Exact(apple, "🍎"), Found.Separator(" "), Found.Exact(alpha, "Alpha"), Found.Exact(bravo, "Bravo")),
                listOf(Found.NotExact(alpha, "alpha", "alphax"), Found.Plain("x")),
                listOf(Found.Ambiguous(listOf(ab, bc), "abc", "abc")),
            ),
            decoded.fields.map { it.pieces },
        )
        assertEquals(false, decoded.truncated)
        // Input one character over MAX_INPUT is marked truncated.
        assertEquals(true, Decoder.decode("a".repeat(Decoder.MAX_INPUT + 1), listOf(alpha), TableSettings()).truncated)
    }

    @Test
    fun keysOnlyTheOtherTableHoldsAreNamed() {
        val charlie = word("CHARLIE")
        // ALPHA is in both tables, and CHARLIE only in the other. CHARLIE appears twice in the
        // message but is named once, by its key text.
        val keys = DecodeHint.otherKeys("charlie alpha charlie", listOf(alpha), listOf(alpha, charlie), TableSettings())
        assertEquals(listOf("CHARLIE"), keys)
        assertEquals(
            "CHARLIE \u2014 not in this table, but in the Team table. Switch in Settings to read it.",
            DecodeHint.words(keys, "Team"),
        )
    }
}
