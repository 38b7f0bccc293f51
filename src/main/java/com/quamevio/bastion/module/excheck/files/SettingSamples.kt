/*
 * Renders short sample messages that show what each of four table message settings does, so two
 * settings rows can be compared by their output. The flow starts with differing, which reads each
 * setting as a string through value. Next, differences renders a sample under the current settings
 * and another under a copy changed only by with. The sample method builds its parts from the
 * tracked keys when they hold enough distinct terms, and from the fixed examples otherwise.
 * MessageText.render then turns those parts into text.
 */
package com.quamevio.bastion.module.excheck.files

import com.quamevio.bastion.module.excheck.message.MessageText
import com.quamevio.bastion.module.excheck.message.MessageTime
import com.quamevio.bastion.module.excheck.message.Part
import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.TableSettings
import com.quamevio.bastion.module.excheck.table.TimeFormat

/**
 * Reads, changes and compares the message settings of a table, and renders a
 * short sample message for each setting so a difference can be shown as the
 * output it produces rather than as the raw stored value.
 *
 * Samples are drawn from the tracked [Key]s where there are enough of them, and
 * from built-in example terms otherwise.
 */
object SettingSamples {

    /** Example emoji used when the keys hold fewer than two distinct ones. */
    private val EXAMPLE_EMOJIS = listOf("🎃", "🔦")

    /** Example words used when the keys hold fewer than two distinct ones. */
    private val EXAMPLE_WORDS = listOf("TRUCK", "BRAVO")

    /** A setting's value in a settings row -- its persisted form for the time one. */
    fun value(settings: TableSettings, name: SettingName): String = when (name) {
        SettingName.DELIMITER -> settings.delimiter
        SettingName.JOIN_E -> settings.joinE
        SettingName.JOIN_W -> settings.joinW
        // Because the stored string is returned, with can read it back through TimeFormat.of, and
        // a value taken from one row can be applied to another.
        SettingName.TIME -> settings.time.stored
    }

    /** [settings] with the named setting set to [value]; an unknown time format keeps the current one. */
    fun with(settings: TableSettings, name: SettingName, value: String): TableSettings = when (name) {
        SettingName.DELIMITER -> settings.copy(delimiter = value)
        SettingName.JOIN_E -> settings.copy(joinE = value)
        SettingName.JOIN_W -> settings.copy(joinW = value)
        // Because a null parse falls back to settings.time, a rejected time string leaves the row
        // unchanged rather than failing.
        SettingName.TIME -> settings.copy(time = TimeFormat.of(value) ?: settings.time)
    }

    /** Which settings differ, as name/mine/theirs -- in [SettingName] order. */
    fun differing(mine: TableSettings, theirs: TableSettings): List<Triple<SettingName, String, String>> =
        SettingName.entries.mapNotNull { name ->
            val here = value(mine, name)
            val there = value(theirs, name)
            // Comparison is exact string equality, so two values that differ only in letter case
            // or spacing are reported as differing.
            if (there == here) null else Triple(name, here, there)
        }

    /** What a value looks like on screen -- blank and a single space are spelled out. */
    fun shown(name: SettingName, value: String): String = when {
        // The time checks come before the blank checks, so the two stored time strings always get
        // their named labels.
        name == SettingName.TIME && value == TimeFormat.ZULU.stored -> "zulu (1432Z)"
        name == SettingName.TIME && value == TimeFormat.DTG.stored -> "dtg (171432ZOCT26)"
        value.isEmpty() -> "blank (nothing)"
        value == " " -> "a space"
        else -> "“$value”"
    }

    /**
     * Each differing setting with a sample rendered under [mine] and one rendered
     * under [mine] with that setting changed to the value from [theirs]. The flag
     * tells whether the sample was drawn from [keys] rather than the examples.
     */
    fun differences(
        mine: TableSettings,
        theirs: TableSettings,
        keys: List<Key>,
        now: Long,
    ): List<SettingDifference> =
        differing(mine, theirs).map { (name, here, there) ->
            val (leftSample, real) = sample(mine, name, keys, now)
            // The right sample is mine with only this one setting swapped, so any change between
            // the two samples comes from that setting alone. The flag depends only on keys and
            // name, so it matches on both sides.
            val rightSample = sample(with(mine, name, there), name, keys, now).first
            SettingDifference(name, here, there, leftSample, rightSample, real)
        }

    /**
     * A sample message showing the effect of the named setting under [settings],
     * paired with whether it was built from [keys] (true) or from the examples.
     */
    fun sample(
        settings: TableSettings,
        name: SettingName,
        keys: List<Key>,
        now: Long,
    ): Pair<String, Boolean> {
        // Emoji are deduplicated by exact text, and words ignore case, keeping the first spelling
        // seen. For example, "Bravo" and "BRAVO" count as one word.
        val pool = keys.filterIsInstance<Key.Emoji>().map { it.text }.distinct()
        val words = keys.filterIsInstance<Key.Word>().map { it.text }
            .distinctBy { it.lowercase() }
        val delimiter = Part.Delimiter(settings.delimiter)

        return when (name) {
            SettingName.DELIMITER -> {
                // Two distinct records with the delimiter between them.
                val actual = keys.distinctBy { it.recordId }.take(2)
                val parts = if (actual.size == 2) {
                    actual.map { it.part() }
                } else {
                    listOf(Part.Emoji(EXAMPLE_EMOJIS[0]), Part.Word(EXAMPLE_WORDS[0]))
                }
                // With fewer than two distinct records, the sample uses one example emoji and one
                // example word, and the flag is false.
                MessageText.render(listOf(parts[0], delimiter, parts[1]), settings) to (actual.size == 2)
            }
            SettingName.JOIN_E -> {
                val texts = if (pool.size >= 2) pool.take(2) else EXAMPLE_EMOJIS
                // The sample is two adjacent emoji parts followed by the delimiter, so any
                // difference between the samples comes from how joinE renders adjacent emoji.
                MessageText.render(texts.map { Part.Emoji(it) } + delimiter, settings) to (pool.size >= 2)
            }
            SettingName.JOIN_W -> {
                val texts = if (words.size >= 2) words.take(2) else EXAMPLE_WORDS
                MessageText.render(texts.map { Part.Word(it) } + delimiter, settings) to (words.size >= 2)
            }
            // The time sample uses only the now argument and no key, so it is always reported as
            // drawn from real data.
            SettingName.TIME -> MessageText.render(
                listOf(Part.Time(MessageTime.format(now, settings.time)), delimiter),
                settings,
            ) to true
        }
    }

    /** A record's part, as a sample draws it. */
    private fun Key.part(): Part = when (this) {
        is Key.Emoji -> Part.Emoji(text)
        is Key.Word -> Part.Word(text)
    }
}
