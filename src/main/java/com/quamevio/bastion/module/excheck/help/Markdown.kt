/*
 * Reads the small Markdown subset the bundled help is written in: ATX headings, paragraphs, bullet
 * and numbered items (nested by indent), fenced blocks, and inline **bold** and `code`. Anything
 * else is kept as plain text, so an unknown construct shows as written rather than being lost.
 */
package com.quamevio.bastion.module.excheck.help

/** The help's Markdown, parsed into blocks that HelpScreen lays out. */
object Markdown {

    /** One run of inline text; [bold] and [code] come from `**…**` and `` `…` ``. */
    data class Span(val text: String, val bold: Boolean = false, val code: Boolean = false)

    sealed interface Block {
        /** `#` to `######`: [level] is the number of hashes. */
        data class Heading(val level: Int, val spans: List<Span>) : Block

        /** Consecutive text lines, joined by single spaces. */
        data class Paragraph(val spans: List<Span>) : Block

        /** A list item; [depth] counts two-space indents from 0, [marker] is "•" or the number as written ("2."). */
        data class Item(val depth: Int, val marker: String, val spans: List<Span>) : Block

        /** The lines between two ``` fences, as they are. */
        data class Fenced(val text: String) : Block
    }

    private val HEADING = Regex("""^(#{1,6})\s+(.*?)\s*#*\s*$""")
    private val ITEM = Regex("""^(\s*)([-*+]|\d+[.)])\s+(.*)$""")

    /** The blocks of [text], in order. Line endings may be \n or \r\n; an unclosed fence runs to the end. */
    fun parse(text: String): List<Block> {
        val blocks = mutableListOf<Block>()
        val para = mutableListOf<String>()
        var fence: MutableList<String>? = null
        // Lines of the item being read; a following indented line continues it.
        var item: Triple<Int, String, MutableList<String>>? = null

        fun flush() {
            if (para.isNotEmpty()) blocks += Block.Paragraph(spans(para.joinToString(" ")))
            para.clear()
            item?.let { (depth, marker, lines) -> blocks += Block.Item(depth, marker, spans(lines.joinToString(" "))) }
            item = null
        }

        for (line in text.lines().map { it.trimEnd('\r') }) {
            val open = fence
            if (open != null) {
                if (line.trimStart().startsWith("```")) { blocks += Block.Fenced(open.joinToString("\n")); fence = null }
                else open += line
                continue
            }
            val heading = HEADING.find(line)
            val listed = ITEM.find(line)
            when {
                line.trimStart().startsWith("```") -> { flush(); fence = mutableListOf() }
                line.isBlank() -> flush()
                heading != null -> { flush(); blocks += Block.Heading(heading.groupValues[1].length, spans(heading.groupValues[2])) }
                listed != null -> {
                    flush()
                    val (indent, marker, rest) = listed.destructured
                    val shown = if (marker[0].isDigit()) marker.replace(')', '.') else "•"
                    item = Triple(indent.replace("\t", "    ").length / 2, shown, mutableListOf(rest.trim()))
                }
                item != null && line[0].isWhitespace() -> item!!.third += line.trim()
                else -> { if (item != null) flush(); para += line.trim() }
            }
        }
        fence?.let { blocks += Block.Fenced(it.joinToString("\n")) }
        flush()
        return blocks
    }

    /** Inline spans: `code` first (nothing inside it is read), then **bold**; an unclosed mark is plain text. */
    fun spans(text: String): List<Span> {
        val out = mutableListOf<Span>()
        val plain = StringBuilder()
        var i = 0
        while (i < text.length) {
            val mark = when {
                text.startsWith("`", i) -> "`"
                text.startsWith("**", i) -> "**"
                else -> null
            }
            val end = if (mark == null) -1 else text.indexOf(mark, i + mark.length)
            if (mark == null || end <= i + mark.length) { plain.append(text[i]); i++; continue }
            if (plain.isNotEmpty()) { out += Span(plain.toString()); plain.clear() }
            val inner = text.substring(i + mark.length, end)
            out += if (mark == "`") Span(inner, code = true) else Span(inner, bold = true)
            i = end + mark.length
        }
        if (plain.isNotEmpty()) out += Span(plain.toString())
        return out
    }
}
