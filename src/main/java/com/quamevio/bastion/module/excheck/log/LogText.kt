/*
 * Turns the log's typed rows into the Log screen's words, with no side effects. shared builds the
 * text that Copy and share send: message rows only, newest first, each line made of time, route
 * tag and message. The text is capped by a character budget, and the cut marker counts inside that
 * budget. change, via and meanings word single rows for display, and change relies on settingName
 * and settingValue for setting edits. The Shared result carries the count and the cut flag that
 * LogSession turns into its outcome wording.
 */
package com.quamevio.bastion.module.excheck.log

import com.quamevio.bastion.module.excheck.data.LogLine
import java.time.Instant
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale

/*
 * Formatting for the Log screen — pure functions over the log's typed
 * rows. The MESSAGES tab's shared text and the CHANGES tab's wording
 * both come from here.
 */
object LogText {

    /**
     * Default budget for shared; the cut marker counts against it.
     */
    const val SHARE_MAX = 100_000

    /**
     * The line a capped share ends with — messages beyond the budget
     * are cut and that fact is plain.
     */
    const val CUT_LINE = "(older messages left out)"

    /** "Share sheet, no app" means no app was chosen — Copy inside the
        sheet is not reported. */
    const val SHEET_NO_APP =
        "Share sheet opened — no app chosen (Copy in the sheet is not reported)"

    /**
     * Locale.ROOT keeps the digits the same under any device locale. Hour and minute run together
     * before the Z, so no colon appears.
     */
    private val TIME: DateTimeFormatter =
        DateTimeFormatter.ofPattern("yyyy-MM-dd HHmm'Z'", Locale.ROOT)
            .withZone(ZoneOffset.UTC)

    /** The log pane's time column, in UTC. */
    fun time(at: Long): String = TIME.format(Instant.ofEpochMilli(at))

    /** The honestly-worded route. */
    fun via(line: LogLine): String = when (line.via) {
        "copied" -> "Copied"
        "shared" -> line.targetApp?.takeIf { it.isNotBlank() }
            ?.let { "Shared to $it" } ?: "Shared"
        "share_sheet" -> SHEET_NO_APP
        else -> line.via ?: ""
    }

    /** The stashed meanings, one per line; empty when there are none. */
    fun meanings(line: LogLine): List<String> =
        line.meanings?.split('\n')?.filter { it.isNotEmpty() } ?: emptyList()

    /**
     * The CHANGES tab's words — one receipt per edit, "from" to "to".
     */
    fun change(line: LogLine): String = when (line.kind) {
        "row_added" ->
            "Added ${line.keyText ?: ""} = ${line.newValue ?: ""}"

        "row_changed" -> {
            // With an old key, the rename is shown: old "A" and new "B" read "A → B". Without one,
            // only the current key is shown.
            val key = line.oldKeyText
                ?.let { "$it → ${line.keyText ?: ""}" } ?: (line.keyText ?: "")
            // Equal values, both null included, show only the key part with no value arrow.
            if (line.oldValue == line.newValue) "Changed $key"
            else "Changed $key: ${line.oldValue ?: ""} → ${line.newValue ?: ""}"
        }

        "row_deleted" ->
            "Deleted ${line.keyText ?: ""} = ${line.oldValue ?: ""}"

        "setting_changed" -> "${settingName(line.setting)}: " +
            "${settingValue(line.setting, line.oldValue)} → " +
            settingValue(line.setting, line.newValue)

        "links_changed" ->
            "Links of ${line.keyText ?: ""}: ${line.summary ?: ""}"

        "cleared" -> "Clear All: ${line.summary ?: ""}"

        "merged", "replaced" -> line.summary ?: ""

        else -> line.summary ?: line.kind
    }

    /**
     * Unknown keys show as stored; null shows as empty.
     */
    private fun settingName(setting: String?): String = when (setting) {
        "join_e" -> "Emoji joiner"
        "join_w" -> "Code-word joiner"
        "delimiter" -> "Delimiter"
        "time" -> "Time"
        else -> setting ?: ""
    }

    /** A setting's value, worded for the log. */
    private fun settingValue(setting: String?, value: String?): String =
        when {
            // Null and empty both read "blank".
            value.isNullOrEmpty() -> "blank"
            value == " " -> "space" // a space joiner must never read blank
            // Only the two known time styles get a sample appended; any other value passes through
            // unchanged.
            setting == "time" && value == "zulu" -> "zulu (1432Z)"
            setting == "time" && value == "dtg" -> "dtg (151432ZOCT26)"
            else -> value
        }

    /**
     * The MESSAGES tab's shareable text, newest first: one line per
     * message — when, route, words; meanings are left out. A log too big
     * for the budget names its own cut instead of truncating invisibly.
     */
    fun shared(lines: List<LogLine>, max: Int = SHARE_MAX): Shared {
        // Rows with the same time are ordered by descending id, so the order stays fixed.
        val messages = lines
            .filter { it.kind == "message" && it.message != null }
            .sortedWith(
                compareByDescending<LogLine> { it.at }.thenByDescending { it.id },
            )
        val out = StringBuilder()
        var count = 0
        messages.forEachIndexed { i, line ->
            val text = "${time(line.at)} ${way(line)}: ${line.message}"
            // Newline needed before this line; the first kept line needs none.
            val joiner = if (out.isEmpty()) 0 else 1
            // Reserve room for the cut marker and its newline unless this
            // is the last message: a capped text keeps the marker inside
            // the same budget.
            val budget = if (i == messages.lastIndex) max
            else max - CUT_LINE.length - 1
            // With max 100 the marker is 25 characters, so the budget for a line that is not last
            // is 74. If out holds 60 characters and the next text is 20, then 60+1+20=81 exceeds
            // 74, and the result becomes 60+1+25=86 characters with the marker. As the last
            // message the same line fits, because its budget is 100.
            if (out.length + joiner + text.length > budget) {
                // If even the first message is too long, the text is the marker alone with a count
                // of zero, which LogSession treats as nothing to send.
                if (out.isNotEmpty()) out.append('\n')
                out.append(CUT_LINE)
                return Shared(out.toString(), count, cut = true)
            }
            if (joiner == 1) out.append('\n')
            out.append(text)
            // Counts only lines actually written, never the marker.
            count++
        }
        // Every message fitted; empty input gives empty text and zero.
        return Shared(out.toString(), count, cut = false)
    }

    /** The words for a message line's short route tag. */
    private fun way(line: LogLine): String = when (line.via) {
        "shared" -> "Shared"
        "share_sheet" -> "Share sheet, no app"
        else -> "Copied"
    }

    /** What the share carried: the text, how many messages, and whether
        older ones were cut. */
    class Shared(val text: String, val messages: Int, val cut: Boolean)
}
