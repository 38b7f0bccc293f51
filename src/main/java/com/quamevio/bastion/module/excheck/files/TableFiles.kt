/*
 * Reads a table's file text in either the line-based exchange form or JSON, and writes it back in
 * either form. `read` strips a byte-order mark and routes by shape. Both readers push each
 * candidate row through `Rows`, which checks it with `KeyRule` and `MeaningRule` and drops
 * repeats. Setting values go through `SettingsBuilder`. Everything ends in a `TableFile` that
 * carries the problems met, so a bad row never stops the read. `fileName` and `timeInName` write
 * and read back the UTC minute stamp in a file's name.
 */
package com.quamevio.bastion.module.excheck.files

import android.content.Context
import android.net.Uri
import com.quamevio.bastion.module.excheck.table.Checked
import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.KeyRule
import com.quamevio.bastion.module.excheck.table.LinkKind
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.MeaningRule
import com.quamevio.bastion.module.excheck.table.SettingsRule
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.TableSettings
import com.quamevio.bastion.module.excheck.table.TableSnapshot
import com.quamevio.bastion.module.excheck.table.TimeFormat
import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeParseException
import java.util.Locale

/**
 * The file text of a table, read from and written to two forms.
 *
 * The **exchange form** (TXT) is a row per line, `key=meaning`, with
 * `setting.X="..."` lines in front:
 * ```
 * setting.delimiter="//"
 * setting.join_e="."
 * setting.join_w="_"
 * setting.time="zulu"
 * 👴=grandpa
 * 👵=grandma
 * heightened_identification=high risk of stroke
 * ```
 *
 * The **JSON form** is Bastion's own file -- key, meaning, links, and the
 * settings kept. A **plain JSON** (emoji to meaning, nothing else) is read, too.
 *
 * Reading a file is lenient: a row that is refused, or repeats a key or a
 * meaning, is left out and reported as a [FileProblem]; the first is kept.
 */
object TableFiles {

    const val MAX_BYTES = 1_000_000

    /**
     * Written as "schemaVersion" by `writeJson`; `readExcheckJson` reads any version back without
     * checking it.
     */
    const val SCHEMA_VERSION = 1

    /** The prefix of a setting line in the exchange form: `setting.name="value"`. */
    const val SETTING = "setting."

    /** How a file should be written. */
    enum class Kind { EXCHECK, PLAIN }

    /** The file, routed by shape: a JSON file is `{...}`, else the text form. */
    fun read(text: String): TableFile = text.removePrefix("\uFEFF").let {
        // Leading whitespace may come before the brace, so "  {" is read as JSON; anything else,
        // empty text included, goes to `readText`.
        if (it.trimStart().startsWith("{")) readJson(it) else readText(it)
    }

    /** The chosen file, read as a table; null when it could not be read or is too big. */
    fun read(context: Context, uri: Uri): TableFile? = PickedFile.read(context, uri).text?.let(::read)

    /**
     * Writes [snapshot] to the chosen file in the [kind] asked, as JSON or as text; the links go
     * only into Bastion's own JSON. Null when written, else why not.
     */
    suspend fun write(context: Context, uri: Uri, snapshot: TableSnapshot, kind: Kind, json: Boolean): String? {
        val editor = TableEditor.of(context, snapshot.slot)
        val rows = snapshot.rows.map {
            FileRow(it.key, it.meaning, if (kind == Kind.EXCHECK && json) editor.linksOf(it.recordId) else emptyList())
        }
        val text = if (json) writeJson(rows, snapshot.settings, snapshot.lastUpdated, kind)
        else writeText(rows, snapshot.settings, kind)
        val written = runCatching {
            context.contentResolver.openOutputStream(uri, "wt")?.use { it.write(text.toByteArray()); true } ?: false
        }.getOrDefault(false)
        return if (written) null else "The file could not be written."
    }

    // --- The exchange form (TXT) --------------------------------------------

    fun readText(text: String): TableFile {
        val rows = Rows()
        val settings = SettingsBuilder()
        // "\r\n" is tried before "\r" at the same position, so a Windows line break counts as one
        // break and line numbers match what an editor shows.
        text.split("\r\n", "\n", "\r").forEachIndexed { index, rawLine ->
            val number = index + 1
            val line = rawLine.trim()
            when {
                line.isEmpty() -> {}
                // A line beginning with the setting prefix is always taken as a setting, so no row
                // key can start with that prefix in this form.
                line.startsWith(SETTING) -> setting(line, number, settings)
                else -> {
                    // The cut is at the first "=", so the meaning may itself hold "=": "a=b=c"
                    // gives key "a" and meaning "b=c".
                    val cut = line.indexOf('=')
                    when {
                        cut > 0 -> rows.add(
                            line.substring(0, cut),
                            line.substring(cut + 1),
                            links = emptyList(),
                            line = number,
                            entryNumber = null,
                        )
                        cut == 0 -> rows.problems += FileProblem(number, "No key before the “=”.")
                        else -> rows.problems += FileProblem(number, "No “=” between a key and its meaning.")
                    }
                }
            }
        }
        // The text form carries no update time. Row problems are listed before setting problems,
        // whatever order the lines had.
        return TableFile(
            rows.rows,
            settings.build(),
            null,
            rows.problems + settings.problems,
            TableFile.Format.TEXT,
        )
    }

    private fun setting(line: String, number: Int, out: SettingsBuilder) {
        // The prefix holds no "=", so any cut found lies past it and the substring below is always
        // valid; "setting.=x" yields an empty name, later reported as an unknown setting.
        val cut = line.indexOf('=')
        if (cut < 0) {
            out.problems += FileProblem(number, "A setting without “=”.")
            return
        }
        val name = line.substring(SETTING.length, cut).trim()
        // A null means the value was not one well-formed quoted text; the line is then dropped and
        // the setting stays unset.
        val value = unquote(line.substring(cut + 1).trim())
        if (value == null) {
            out.problems += FileProblem(number, "The value of setting.$name is not in double quotes; the table keeps its own.")
            return
        }
        out.put(name, value, number)
    }

    /** `"..."` with `\"` and `\\` inside, and nothing else after the closing quote. */
    fun unquote(quoted: String): String? {
        // The length test stops a lone `"` from counting as both quotes. For example, `"a\"b"`
        // gives `a"b`, while `"a"b"` is refused at the bare quote inside.
        if (quoted.length < 2 || !quoted.startsWith('"') || !quoted.endsWith('"')) return null
        val inner = quoted.substring(1, quoted.length - 1)
        val out = StringBuilder()
        var i = 0
        while (i < inner.length) {
            when (val c = inner[i]) {
                '\\' -> {
                    // A backslash ending the inner text is refused: for `"a\"`, the inner text is
                    // `a\`. Any other escape, such as `\n`, is refused as well.
                    if (i + 1 >= inner.length) return null
                    out.append(
                        when (inner[i + 1]) {
                            '"' -> '"'
                            '\\' -> '\\'
                            else -> return null
                        },
                    )
                    i += 2
                }
                '"' -> return null
                else -> {
                    out.append(c)
                    i++
                }
            }
        }
        return out.toString()
    }

    /** A text the way the exchange form holds it, with the quotes and backslashes escaped. */
    fun quote(value: String): String =
        "\"" + value.replace("\\", "\\\\").replace("\"", "\\\"") + "\""

    // --- JSON (Bastion's own and a plain one) -------------------------------

    fun readJson(text: String): TableFile {
        val parsed = try {
            Json.read(text)
        } catch (e: Json.Malformed) {
            // Every JSON failure reports the plain JSON format with no rows and one problem
            // without a line.
            return TableFile(
                emptyList(), FileSettings(), null,
                listOf(FileProblem(null, "The file is not readable JSON (${e.message}).")),
                TableFile.Format.PLAIN_JSON,
            )
        }
        // Only a top-level object can be a table; an array or a bare value falls to the problem
        // below.
        @Suppress("UNCHECKED_CAST")
        val doc = parsed as? Map<String, Any?>
            ?: return TableFile(
                emptyList(), FileSettings(), null,
                listOf(FileProblem(null, "The file is JSON, but not a table.")),
                TableFile.Format.PLAIN_JSON,
            )
        // The reader for Bastion's own file is tried first, so any object holding a list under
        // "mappings" is never read as plain. An object whose "mappings" is plain text still passes
        // to the plain reader.
        readers.firstNotNullOfOrNull { it(doc) }?.let { return it }
        return TableFile(
            emptyList(), FileSettings(), null,
            listOf(FileProblem(null, "The file is JSON, but not a table.")),
            TableFile.Format.PLAIN_JSON,
        )
    }

    /**
     * The readers, offered the document in order; the first that recognizes
     * the shape reads it, or returns null to pass the document on.
     */
    private val readers: List<(Map<String, Any?>) -> TableFile?> =
        listOf(::readExcheckJson, ::readPlainJson)

    /** The `{ "mappings": [...] }` shape, whatever its version. */
    private fun readExcheckJson(doc: Map<String, Any?>): TableFile? {
        // The list under "mappings" is the only thing that marks this shape.
        val mappings = doc["mappings"] as? List<*> ?: return null
        val rows = Rows()
        val settings = SettingsBuilder()
        (doc["settings"] as? Map<*, *>)?.forEach { (key, raw) ->
            if (raw is String) settings.put(key.toString(), raw, line = null)
            else settings.problems += FileProblem(null, "The setting $key is not a text; the table keeps its own.")
        }
        // With no line numbers in JSON, the 1-based position in the list stands for the row in
        // every problem.
        mappings.forEachIndexed { index, entry ->
            val number = index + 1
            val mapping = entry as? Map<*, *>
            if (mapping == null) {
                rows.problems += FileProblem(null, "Mapping $number is not a mapping.")
                return@forEachIndexed
            }
            // The key may also stand under "word" or "key".
            val key = (mapping["emoji"] ?: mapping["word"] ?: mapping["key"]) as? String
            val meaning = mapping["meaning"] as? String
            if (key == null || meaning == null) {
                rows.problems += FileProblem(null, "Mapping $number has no key or no meaning.")
                return@forEachIndexed
            }
            // Links that are not objects, lack text "kind" or "id", have a kind `LinkKind.of` does
            // not know, or have a blank id are dropped without a problem; repeats equal by
            // `equals` are merged.
            val links = (mapping["links"] as? List<*>).orEmpty()
                .mapNotNull { it as? Map<*, *> }
                .mapNotNull { link ->
                    val linkKind = link["kind"] as? String ?: return@mapNotNull null
                    val id = link["id"] as? String ?: return@mapNotNull null
                    if (LinkKind.of(linkKind) == null || id.isBlank()) null
                    else LinkRef(linkKind, id)
                }
            rows.add(key, meaning, links.distinct(), line = null, entryNumber = number)
        }
        // An "updated" value that `Instant.parse` cannot read becomes null without a problem. A
        // whole-number version is clamped into the Int range, so -3 reads as 0 and 5000000000
        // reads as `Int.MAX_VALUE`.
        return TableFile(
            rows.rows,
            settings.build(),
            (doc["updated"] as? String)?.let(::parseInstant),
            rows.problems + settings.problems,
            TableFile.Format.EXCHECK_JSON,
            (doc["schemaVersion"] as? Number)
                ?.let { if (it is Long) it.coerceIn(0, Int.MAX_VALUE.toLong()).toInt() else Int.MAX_VALUE }, // a number not read as a whole one counts as the highest version
            doc["bastionModule"] as? String,
            (doc["table"] as? String),
        )
    }

    /** Any JSON object of plain text values -- emoji to meaning, nothing else. */
    private fun readPlainJson(doc: Map<String, Any?>): TableFile? {
        // An empty object, or one holding any value that is not text, is not taken as a table;
        // `readJson` then reports that.
        if (doc.isEmpty() || doc.values.any { it !is String }) return null
        val rows = Rows()
        // Entry numbers follow the object's iteration order and are used only in problem messages.
        doc.entries.forEachIndexed { index, (key, meaning) ->
            rows.add(key, meaning as String, links = emptyList(), line = null, entryNumber = index + 1)
        }
        return TableFile(rows.rows, FileSettings(), null, rows.problems, TableFile.Format.PLAIN_JSON)
    }

    // --- Writing -------------------------------------------------------------

    /** The exchange form; [Kind.PLAIN] adds no `setting.` lines. Links are not written. */
    fun writeText(rows: List<FileRow>, settings: TableSettings, kind: Kind): String = buildString {
        // The four settings are written in a fixed order and quoted, so `readText` reads them back
        // through `unquote`.
        if (kind == Kind.EXCHECK) {
            appendLine("${SETTING}delimiter=${quote(settings.delimiter)}")
            appendLine("${SETTING}join_e=${quote(settings.joinE)}")
            appendLine("${SETTING}join_w=${quote(settings.joinW)}")
            appendLine("${SETTING}time=${quote(settings.time.stored)}")
        }
        // Key and meaning are written raw. A meaning holding "=" still reads back whole, since
        // `readText` cuts at the first "=".
        rows.forEach { append(it.key.text).append('=').append(it.meaning).append('\n') }
    }

    /**
     * The JSON form. [Kind.PLAIN] is emoji to meaning and nothing else;
     * [Kind.EXCHECK] is Bastion's own file, with the settings and the links.
     * [table] is written as "table" when set; without it the key is left out.
     */
    fun writeJson(
        rows: List<FileRow>,
        settings: TableSettings,
        updated: Long?,
        kind: Kind,
        table: String? = null,
    ): String {
        if (kind == Kind.PLAIN) {
            // A `LinkedHashMap` keeps the rows' order in the written object.
            val plain = LinkedHashMap<String, String>()
            rows.forEach { plain[it.key.text] = it.meaning }
            return Json.write(plain) + "\n"
        }
        // Key order as the file reads: the mapping, then its links.
        fun link(ref: LinkRef): Map<String, Any?> = linkedMapOf("kind" to ref.kind, "id" to ref.id)
        fun mapping(row: FileRow): Map<String, Any?> = linkedMapOf<String, Any?>().also {
            // A `Key.Word` is written under "word" and any other key under "emoji";
            // `readExcheckJson` accepts both names.
            it[if (row.key is Key.Word) "word" else "emoji"] = row.key.text
            it["meaning"] = row.meaning
            // An empty link list is left out; the reader treats a missing "links" as empty.
            if (row.links.isNotEmpty()) it["links"] = row.links.map(::link)
        }
        return Json.write(
            linkedMapOf<String, Any?>().also {
                it["bastionModule"] = "excheck"
                it["schemaVersion"] = SCHEMA_VERSION
                // The table id, only when one is given.
                if (table != null) it["table"] = table
                // `Instant.toString` gives ISO-8601 in UTC, which `parseInstant` reads back.
                if (updated != null) it["updated"] = Instant.ofEpochMilli(updated).toString()
                it["settings"] = linkedMapOf(
                    "delimiter" to settings.delimiter,
                    "join_e" to settings.joinE,
                    "join_w" to settings.joinW,
                    "time" to settings.time.stored,
                )
                it["mappings"] = rows.map(::mapping)
            },
        ) + "\n"
    }

    /** The file name is `excheck-<yyyyMMdd-HHmm>Z[-plain].json` (or `.txt`), to the minute in UTC. */
    fun fileName(updated: Long, kind: Kind, json: Boolean): String {
        // Seconds are dropped, so reading the time back with `timeInName` gives the update time
        // truncated to the minute.
        val time = NAME_TIME.format(Instant.ofEpochMilli(updated))
        val mark = if (kind == Kind.PLAIN) "-plain" else ""
        return "excheck-$time$mark.${if (json) "json" else "txt"}"
    }

    /** The time a file's name carries, or null when the name carries none. */
    fun timeInName(name: String?): Long? {
        if (name == null) return null
        // `find` matches anywhere, so a name with text around the stamp, such as a copy prefix or
        // suffix, still yields its time.
        val match = NAME_PATTERN.find(name) ?: return null
        return try {
            // The two groups are joined into twelve digits; digits that form no real time, such as
            // hour 25, make the parse throw and yield null.
            LocalDateTime.parse("${match.groupValues[1]}${match.groupValues[2]}", DateTimeFormatter.ofPattern("yyyyMMddHHmm", Locale.ROOT))
                .toInstant(ZoneOffset.UTC).toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }
    }

    /**
     * A timestamp that cannot be read gives null, so the file still reads without an update time.
     */
    private fun parseInstant(text: String): Long? =
        try {
            Instant.parse(text).toEpochMilli()
        } catch (e: DateTimeParseException) {
            null
        }

    /**
     * An `Instant` has no calendar fields until a zone is given; without `withZone` the formatter
     * would throw when formatting one.
     */
    private val NAME_TIME = DateTimeFormatter.ofPattern("yyyyMMdd-HHmm'Z'", Locale.ROOT).withZone(ZoneOffset.UTC)
    /**
     * The pattern only checks digit counts; `timeInName` leaves validity to the parse.
     */
    private val NAME_PATTERN = Regex("excheck-(\\d{8})-(\\d{4})Z")

    // --- What a file carried, counted into a table ---------------------------

    /** The rows read from a file, with no key and no meaning twice, and the problems met. */
    private class Rows {
        val rows = mutableListOf<FileRow>()
        val problems = mutableListOf<FileProblem>()
        // Repeats are judged by `recordId`, not by the raw text, so two texts reading to the same
        // key id count as one key.
        private val keys = HashMap<String, Int>()     // record -> the entry that first carried it
        // Meanings are compared through `MeaningRule.compareKey`, not as written.
        private val meanings = HashMap<String, Int>() // a meaning's compare key -> its first entry

        // The checks run in order: key rule, meaning rule, repeated key, repeated meaning. Only
        // the first failure is reported for a row. A refused row records nothing, so a later row
        // with the same key can still be kept.
        fun add(keyText: String, meaningText: String, links: List<LinkRef>, line: Int?, entryNumber: Int? = null) {
            val key = when (val checked = KeyRule.read(keyText)) {
                is Checked.Ok -> checked.value
                is Checked.Refused -> return problem(line, entryNumber, checked.refusal.message)
            }
            val meaning = when (val checked = MeaningRule.read(meaningText)) {
                is Checked.Ok -> checked.value
                is Checked.Refused -> return problem(line, entryNumber, checked.refusal.message)
            }
            // This is the line in the text form or the entry number in JSON, stored so that a
            // later repeat can name where the first one was.
            val where = line ?: entryNumber ?: 0
            keys[key.recordId]?.let {
                // The current row's line decides between "line" and "mapping", which holds because
                // one `Rows` only ever reads one form.
                return problem(line, entryNumber, "${key.text} was already on ${placeName(it, line)}; the first is kept.")
            }
            val lower = MeaningRule.compareKey(meaning)
            meanings[lower]?.let {
                return problem(line, entryNumber, "The meaning “$meaning” was already on ${placeName(it, line)}; the first is kept.")
            }
            // Both maps are filled only after every check passes, so a row refused for a repeated
            // meaning does not claim its key.
            keys[key.recordId] = where
            meanings[lower] = where
            rows += FileRow(key, meaning, links)
        }

        private fun problem(line: Int?, entryNumber: Int?, message: String) {
            // With a line, the message stands as it is; without one, it is prefixed with the
            // mapping number.
            problems += line?.let { FileProblem(it, message) } ?: FileProblem(null, "Mapping $entryNumber: $message")
        }

        private fun placeName(at: Int, line: Int?) = if (line != null) "line $at" else "mapping $at"
    }

    /**
     * A null field means the file gave no acceptable value for that setting. A later valid line
     * replaces an earlier one, while a later bad line leaves the earlier value in place.
     */
    private class SettingsBuilder {
        var delimiter: String? = null
        var joinE: String? = null
        var joinW: String? = null
        var time: TimeFormat? = null
        val problems = mutableListOf<FileProblem>()

        fun put(name: String, value: String, line: Int?) {
            fun bad(why: String) {
                problems += FileProblem(line, "setting.$name: $why The table keeps its own.")
            }
            when (name) {
                "delimiter" -> SettingsRule.checkDelimiter(value)?.let { bad(it.message) } ?: run { delimiter = value }
                "join_e" -> SettingsRule.checkJoiner(value, "Emoji joiner")?.let { bad(it.message) } ?: run { joinE = value }
                "join_w" -> SettingsRule.checkJoiner(value, "Code-word joiner")?.let { bad(it.message) } ?: run { joinW = value }
                "time" -> TimeFormat.of(value)?.let { time = it } ?: bad("“$value” is not zulu or dtg.")
                else -> problems += FileProblem(line, "An unknown setting, setting.$name, is left out.")
            }
        }

        /**
         * Settings never given or refused stay null in the `FileSettings` passed on.
         */
        fun build() = FileSettings(delimiter, joinE, joinW, time)
    }
}
