/*
 * Tests Markdown.parse, which splits help text into headings, paragraphs, list items and fenced
 * blocks, and Markdown.spans, which marks bold and code inside a line.
 */
package com.quamevio.bastion.module.excheck.help

import com.quamevio.bastion.module.excheck.help.Markdown.Block.Fenced
import com.quamevio.bastion.module.excheck.help.Markdown.Block.Heading
import com.quamevio.bastion.module.excheck.help.Markdown.Block.Item
import com.quamevio.bastion.module.excheck.help.Markdown.Block.Paragraph
import com.quamevio.bastion.module.excheck.help.Markdown.Span
import org.junit.Assert.assertEquals
import org.junit.Test

class MarkdownTest {
    private fun plain(text: String) = listOf(Span(text))

    @Test
    fun blocksOfTheHelpSubset() {
        // CRLF is handled. Adjacent lines join into one paragraph with a space, and closing hashes
        // are trimmed. A two-space indent nests an item one level, and a four-space continuation
        // joins that item. "2)" becomes "2.", and "#no" without a space stays text. A fence keeps
        // inner spaces and marks, and an unclosed fence runs to the end.
        val text = "# Top\r\n\nOne line\nnext line.\n## Sub ##\n- a\n  - **b** and `c`\n    still b\n2) two\n#no heading\n\n```\n  raw **x**\n```\n```\nopen"
        assertEquals(
            listOf(
                Heading(1, plain("Top")),
                Paragraph(plain("One line next line.")),
                Heading(2, plain("Sub")),
                Item(0, "•", plain("a")),
                Item(1, "•", listOf(Span("b", bold = true), Span(" and "), Span("c", code = true), Span(" still b"))),
                Item(0, "2.", plain("two")),
                Paragraph(plain("#no heading")),
                Fenced("  raw **x**"),
                Fenced("open"),
            ),
            Markdown.parse(text),
        )
    }

    @Test
    fun unclosedOrEmptyMarksStayTextAndCodeHidesBold() {
        // Bold with no closing mark and an empty code pair are both left as literal text.
        assertEquals(plain("a **b `` c"), Markdown.spans("a **b `` c"))
        // Inside a code span the asterisks are not parsed, so bold cannot start there.
        assertEquals(listOf(Span("**x**", code = true), Span("!")), Markdown.spans("`**x**`!"))
    }
}
