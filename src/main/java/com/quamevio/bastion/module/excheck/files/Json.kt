/*
 * Reads and writes the JSON that table files and saved message pieces use. `read` gives plain
 * Kotlin values: ordered maps, lists, strings, booleans, null, whole numbers as Long and any other
 * number as Double. `write` turns the same values back into text, keeping emoji and every other
 * non-ASCII character as they are.
 */
package com.quamevio.bastion.module.excheck.files

/**
 * The shared JSON reader and writer.
 */
object Json {

    /** The text is not JSON; the message says what was met where. */
    class Malformed(message: String) : Exception(message)

    /** One value, with nothing but whitespace around it. */
    fun read(text: String): Any? {
        val reader = Reader(text)
        val value = reader.value()
        reader.space()
        if (reader.at < text.length) reader.fail("more text after the end")
        return value
    }

    /** The text of [value]: a map, a list, a string, a number, a boolean or null. */
    fun write(value: Any?): String = StringBuilder().also { write(value, it) }.toString()

    private fun write(value: Any?, out: StringBuilder) {
        when (value) {
            null -> out.append("null")
            is String -> string(value, out)
            is Boolean, is Int, is Long -> out.append(value.toString())
            is Number -> out.append(value.toDouble().let { if (it.isFinite()) it.toString() else "null" })
            is Map<*, *> -> {
                out.append('{')
                value.entries.forEachIndexed { i, (k, v) ->
                    if (i > 0) out.append(',')
                    string(k.toString(), out)
                    out.append(':')
                    write(v, out)
                }
                out.append('}')
            }
            is Iterable<*> -> {
                out.append('[')
                value.forEachIndexed { i, v ->
                    if (i > 0) out.append(',')
                    write(v, out)
                }
                out.append(']')
            }
            else -> string(value.toString(), out)
        }
    }

    /** Only the quote, the backslash and control characters are escaped. */
    private fun string(s: String, out: StringBuilder) {
        out.append('"')
        for (c in s) when {
            c == '"' -> out.append("\\\"")
            c == '\\' -> out.append("\\\\")
            c == '\n' -> out.append("\\n")
            c == '\r' -> out.append("\\r")
            c == '\t' -> out.append("\\t")
            c < ' ' -> out.append("\\u%04x".format(c.code))
            else -> out.append(c)
        }
        out.append('"')
    }

    private class Reader(val text: String) {
        var at = 0

        fun fail(why: String): Nothing = throw Malformed("$why at character ${at + 1}")

        fun space() {
            while (at < text.length && text[at] in " \t\r\n") at++
        }

        fun value(): Any? {
            space()
            if (at >= text.length) fail("the text ends where a value should be")
            return when (text[at]) {
                '{' -> obj()
                '[' -> list()
                '"' -> string()
                't' -> word("true", true)
                'f' -> word("false", false)
                'n' -> word("null", null)
                else -> number()
            }
        }

        private fun word(word: String, value: Any?): Any? {
            if (!text.startsWith(word, at)) fail("an unknown word")
            at += word.length
            return value
        }

        private fun obj(): Map<String, Any?> {
            val map = LinkedHashMap<String, Any?>()
            at++
            space()
            if (text.getOrNull(at) == '}') return map.also { at++ }
            while (true) {
                space()
                if (text.getOrNull(at) != '"') fail("a name in quotes was expected")
                val name = string()
                space()
                if (text.getOrNull(at) != ':') fail("“:” was expected")
                at++
                map[name] = value()
                space()
                when (text.getOrNull(at)) {
                    ',' -> at++
                    '}' -> return map.also { at++ }
                    else -> fail("“,” or “}” was expected")
                }
            }
        }

        private fun list(): List<Any?> {
            val list = ArrayList<Any?>()
            at++
            space()
            if (text.getOrNull(at) == ']') return list.also { at++ }
            while (true) {
                list += value()
                space()
                when (text.getOrNull(at)) {
                    ',' -> at++
                    ']' -> return list.also { at++ }
                    else -> fail("“,” or “]” was expected")
                }
            }
        }

        // Escaped surrogate halves are appended one by one, so an escaped emoji comes out whole.
        private fun string(): String {
            val out = StringBuilder()
            at++
            while (true) {
                if (at >= text.length) fail("a text without its closing quote")
                val c = text[at++]
                when {
                    c == '"' -> return out.toString()
                    c < ' ' -> fail("a control character inside a text")
                    c != '\\' -> out.append(c)
                    else -> when (text.getOrNull(at++)) {
                        '"' -> out.append('"')
                        '\\' -> out.append('\\')
                        '/' -> out.append('/')
                        'b' -> out.append('\b')
                        'f' -> out.append('\u000C')
                        'n' -> out.append('\n')
                        'r' -> out.append('\r')
                        't' -> out.append('\t')
                        'u' -> {
                            val hex = text.substring(at, minOf(at + 4, text.length))
                            if (hex.length < 4 || hex.any { Character.digit(it, 16) < 0 }) fail("a bad \\u escape")
                            out.append(hex.toInt(16).toChar())
                            at += 4
                        }
                        else -> fail("a bad escape")
                    }
                }
            }
        }

        // A whole number too large for a Long is read as a Double.
        private fun number(): Number {
            val match = NUMBER.matchAt(text, at) ?: fail("a value was expected")
            at += match.value.length
            val whole = match.groups[1] == null && match.groups[2] == null
            return (if (whole) match.value.toLongOrNull() else null) ?: match.value.toDouble()
        }
    }

    private val NUMBER = Regex("-?(?:0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")
}
