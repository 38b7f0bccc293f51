/*
 * Plans and applies bringing a TableFile into a TableSnapshot, either by replacing all rows or by
 * merging. For a merge, candidates sorts file rows by how they clash with current rows, and
 * planMerge turns the chosen ones into new rows, an unchanged count and one numbered conflict list
 * covering rows, links and settings. merge then replays that list with the caller's answers, which
 * are keyed by conflict id. merge refuses the result if two rows would share a meaning or if the
 * settings rule fails. Both paths end in a notice text.
 */
package com.quamevio.bastion.module.excheck.files

import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.LinkRules
import com.quamevio.bastion.module.excheck.table.MeaningRule
import com.quamevio.bastion.module.excheck.table.Refusal
import com.quamevio.bastion.module.excheck.table.SettingsRule
import com.quamevio.bastion.module.excheck.table.TableSnapshot

/**
 * The rules of bringing a file in: replacing the current table as a whole, or merging the file's
 * rows into it. Both end as an [ImportResult] or a [Refusal].
 */
object ImportPlanner {

    // --- Replace all ---------------------

    /**
     * Fact gathering of the replace notice: what goes, what comes, with whose settings — and
     * whether the rules allow it at all.
     */
    fun planReplace(current: TableSnapshot, file: TableFile): ReplacePlan {
        // The settings are the file's settings combined with the current ones through over. Only
        // the file's Key.Word keys are checked, because every current row is leaving.
        val settings = file.settings over current.settings
        return ReplacePlan(
            going = current.rows.size,
            coming = file.rows.size,
            settings = settings,
            settingsFromFile = !file.settings.isEmpty,
            refusal = SettingsRule.check(settings, file.rows.mapNotNull { it.key as? Key.Word }),
        )
    }

    /**
     * Replace all: current rows out, file rows in, the result settings in. Links only travel
     * in a json file.
     */
    fun replace(current: TableSnapshot, file: TableFile): Pair<ImportResult?, Refusal?> {
        val plan = planReplace(current, file)
        // A refusal from the plan ends the replace at once, with no ImportResult.
        plan.refusal?.let { return null to it }
        // Rows from a file that is not EXCHECK_JSON always carry null links.
        val rows = file.rows.map {
            ImportedRow(
                key = it.key,
                meaning = it.meaning,
                links = if (file.format == TableFile.Format.EXCHECK_JSON) it.links else null,
            )
        }
        // For example, going 1 and coming 3 with empty file settings gives "Replaced: 1 row went,
        // 3 came. Settings kept." Only the going count gets rowsWord.
        val notice = buildString {
            append("Replaced: ")
            append(plan.going)
            append(" ")
            append(rowsWord(plan.going))
            append(" went, ")
            append(plan.coming)
            append(" came. ")
            append(if (plan.settingsFromFile) "Settings from the file." else "Settings kept.")
        }
        return ImportResult(rows, plan.settings, notice) to null
    }

    // --- Merge ---------------------

    /**
     * The candidates of a file: rows whose key is new, whose meaning (compared by
     * [MeaningRule.compareKey]) stands with another key, whose key holds a different meaning, or,
     * in a json file, whose links differ from the current row's.
     */
    fun candidates(
        current: TableSnapshot,
        file: TableFile,
        links: Map<String, List<LinkRef>> = emptyMap(),
    ): List<Candidate> {
        // associateBy keeps the last row when two current rows share a recordId. byMeaning
        // likewise keeps the last row when two share a compareKey.
        val byKey = current.rows.associateBy { it.key.recordId }
        val byMeaning = current.rows.associateBy { MeaningRule.compareKey(it.meaning) }
        val json = file.format == TableFile.Format.EXCHECK_JSON
        return file.rows.mapNotNull { row ->
            val sameKey = byKey[row.key.recordId]
            // The meaning only counts as held elsewhere when it sits with a different recordId, so
            // a row never clashes with itself.
            val sameMeaning = byMeaning[MeaningRule.compareKey(row.meaning)]
                ?.takeIf { it.recordId != row.key.recordId }
            // The branches are checked in order, so a row whose key exists with a different
            // meaning is SAME_KEY even if another key also holds that meaning. CHANGED applies
            // only to json rows with non-empty links whose sorted links differ from the current
            // row's. Rows with equal meaning and no link change are dropped.
            val badge = when {
                sameKey == null && sameMeaning == null -> Badge.NEW
                sameKey == null -> Badge.SAME_MEANING
                MeaningRule.compareKey(sameKey.meaning) != MeaningRule.compareKey(row.meaning) ->
                    Badge.SAME_KEY
                json && row.links.isNotEmpty() &&
                    LinkRules.sorted(row.links) != LinkRules.sorted(links[sameKey.recordId].orEmpty()) ->
                    Badge.CHANGED
                else -> return@mapNotNull null
            }
            Candidate(row, badge)
        }
    }

    /**
     * The merge plan: new rows, unchanged rows and the conflict list. [picked] is null when nobody
     * chose: every candidate is in play; otherwise candidates outside the pick stay out.
     */
    fun planMerge(
        current: TableSnapshot,
        file: TableFile,
        links: Map<String, List<LinkRef>> = emptyMap(),
        picked: Set<String>? = null,
    ): MergePlan {
        val byKey = current.rows.associateBy { it.key.recordId }
        val byMeaning = current.rows.associateBy { MeaningRule.compareKey(it.meaning) }
        // These ids are compared with row.key.recordId below.
        val candidateIds = candidates(current, file, links).map { it.id }.toSet()
        // a candidate outside the pick stays outside
        val takeIn = if (picked == null) {
            file.rows
        } else {
            // Non-candidates, which are identical rows, always pass. For example, with 5 file
            // rows, 3 candidates and 1 of them picked, takeIn holds 3 rows and notPicked is 2.
            file.rows.filter { it.key.recordId !in candidateIds || it.key.recordId in picked }
        }
        val notPicked = file.rows.size - takeIn.size

        val newRows = mutableListOf<FileRow>()
        val conflicts = mutableListOf<Conflict>()
        var unchanged = 0
        // Each conflict id is the list size at insertion time. Row, Links and Setting conflicts
        // therefore share one running 0-based sequence, which is what the choices map in merge is
        // keyed by.
        for (row in takeIn) {
            val sameKey = byKey[row.key.recordId]
            val holder = byMeaning[MeaningRule.compareKey(row.meaning)]
                ?.takeIf { it.recordId != row.key.recordId }
            when {
                // identical with a known row: conflict-free, nothing enters
                sameKey != null && MeaningRule.compareKey(sameKey.meaning) == MeaningRule.compareKey(row.meaning) -> ++unchanged
                // free key and free meaning: the row comes in on its own
                sameKey == null && holder == null -> newRows += row
                // same key with a different meaning, or the meaning stands with another key
                else -> conflicts += Conflict.Row(conflicts.size, row, sameKey, holder)
            }
        }

        // in a json file, differing links are taken silently where the current row has none
        val linksTaken = linkedSetOf<String>()
        if (file.format == TableFile.Format.EXCHECK_JSON) {
            for (row in takeIn) {
                // Only rows whose key already exists in the current table can have a link
                // conflict. New keys bring their links through newRows or the row conflict.
                val mineRow = byKey[row.key.recordId] ?: continue
                val filed = LinkRules.sorted(row.links)
                val mine = LinkRules.sorted(links[mineRow.recordId].orEmpty())
                if (filed.isNotEmpty() && filed != mine) {
                    // When the current row has no links, the file's links go into linksTaken
                    // without a question.
                    if (mine.isEmpty()) {
                        linksTaken += row.key.recordId
                        continue
                    }
                    conflicts += Conflict.Links(conflicts.size, row.key, mine, filed)
                }
            }
        }

        // settings of the file that differ from the current ones
        if (!file.settings.isEmpty) {
            // Each setting where the combined settings differ from the current ones becomes a
            // Setting conflict. Nothing is added when the file has no settings.
            SettingSamples.differing(current.settings, file.settings over current.settings)
                .forEach { (name, mine, theirs) -> conflicts += Conflict.Setting(conflicts.size, name, mine, theirs) }
        }

        return MergePlan(newRows, unchanged, conflicts, linksTaken, notPicked)
    }

    /**
     * The merge result: the current table with the plan applied according to [choices]; [picks]
     * hold the links kept for a link conflict answered with [Choice.PICK]. A meaning that would be
     * shared by two rows refuses the whole result.
     */
    fun merge(
        current: TableSnapshot,
        file: TableFile,
        plan: MergePlan,
        choices: Map<Int, Choice>,
        picks: Map<Int, Set<LinkRef>> = emptyMap(),
    ): Pair<ImportResult?, Refusal?> {
        // Current rows start with null links. Only recordIds later found in linksById get a links
        // value.
        val rows = current.rows.map { ImportedRow(it.key, it.meaning, null) }.toMutableList()
        val linksById = HashMap<String, List<LinkRef>>()
        // linksTaken is seeded from the first file row with that recordId.
        for (id in plan.linksTaken) {
            file.rows.find { it.key.recordId == id }?.let { linksById[id] = it.links }
        }
        val json = file.format == TableFile.Format.EXCHECK_JSON

        var settings = current.settings
        val linkAnswers = mutableMapOf<Choice, Int>()
        var replaced = 0
        var taken = 0
        var stayed = 0
        var settingTaken = 0
        for (conflict in plan.conflicts) {
            when (conflict) {
                is Conflict.Links -> {
                    // With no answer or KEEP_MINE, no entry is written here. PICK keeps only the
                    // union members found in picks for this conflict id, so a missing pick set
                    // yields an empty list.
                    when (choices[conflict.id]) {
                        Choice.TAKE_FILES -> linksById[conflict.key.recordId] = conflict.files
                        Choice.PICK -> linksById[conflict.key.recordId] = LinkRules.sorted(
                            (conflict.mine + conflict.files).distinct()
                                .filter { it in (picks[conflict.id] ?: emptySet()) })
                        Choice.BOTH -> linksById[conflict.key.recordId] = LinkRules.union(conflict.mine, conflict.files)
                        else -> Unit
                    }
                    // A missing answer is tallied as KEEP_MINE in the notice.
                    linkAnswers[choices[conflict.id] ?: Choice.KEEP_MINE] = (linkAnswers[choices[conflict.id] ?: Choice.KEEP_MINE] ?: 0) + 1
                }
                is Conflict.Setting -> if (choices[conflict.id] == Choice.TAKE_FILES) {
                    // Setting answers are applied in conflict-list order, each on top of the
                    // previous result.
                    settings = SettingSamples.with(settings, conflict.name, conflict.files)
                    ++settingTaken
                }
                // no answer means keep_mine: the current row, nothing enters here
                is Conflict.Row -> if (choices[conflict.id] == Choice.TAKE_FILES) {
                    ++taken
                    // a different key holds the meaning: the displaced row goes away
                    conflict.holder?.let { holder -> if (rows.removeAll { it.recordId == holder.key.recordId }) ++replaced }
                    val imported = ImportedRow(conflict.file.key, conflict.file.meaning,
                        // only a row without a current one takes the file's links
                        if (json && conflict.mine == null) conflict.file.links else null)
                    val at = rows.indexOfFirst { it.recordId == conflict.file.key.recordId }
                    // An existing key is overwritten in place, so row order is kept; a new key is
                    // appended.
                    if (at >= 0) rows[at] = imported else rows += imported
                } else {
                    ++stayed
                }
            }
        }
        // free rows are new: they go into the table without a question
        plan.newRows.forEach { rows += ImportedRow(it.key, it.meaning, links = if (json) it.links else null) }

        // apply the resolved links
        for (i in rows.indices) {
            // Resolved links replace a row's links by recordId.
            linksById[rows[i].recordId]?.let { rows[i] = rows[i].copy(links = it) }
        }

        // Any compareKey shared by two or more rows refuses the whole merge, listing the key
        // texts. For example, two file rows with one meaning that both arrive as new rows trigger
        // this, since planning only compares against current rows.
        rows.groupBy { MeaningRule.compareKey(it.meaning) }
            .filterValues { it.size > 1 }.takeIf { it.isNotEmpty() }?.let { meanings ->
                val shared = meanings.values.flatten().map { it.key.text }
                return null to Refusal(Refusal.Code.MEANING_TAKEN,
                    "These rows would share a meaning: ${shared.joinToString(", ")}.", shared)
            }

        // the merged rows must pass the settings rule, or the result is refused
        SettingsRule.check(settings, rows.mapNotNull { it.key as? Key.Word })?.let { return null to it }

        // For example, 2 new, 1 taken, 0 kept and 4 unchanged, with no picks, settings or links,
        // gives "Merged: 2 new, 1 taken from the file, 0 kept, 4 unchanged."
        val notice = buildString {
            append("Merged: ")
            append(plan.newRows.size)
            append(" new, ")
            append(taken)
            append(" taken from the file, ")
            append(stayed)
            append(" kept, ")
            append(plan.unchanged)
            append(" unchanged")
            if (plan.notPicked > 0) append(", ${plan.notPicked} not picked")
            if (settingTaken > 0) append(", $settingTaken ${if (settingTaken == 1) "setting" else "settings"} taken")
            append(linkWords(linkAnswers))
            // The sentence ends here with either the removed-rows clause or a plain period.
            if (replaced > 0) append("; $replaced ${rowsWord(replaced)} removed because the file gave ${if (replaced == 1) "its" else "their"} meaning to another key.")
            else append(".")
        }
        return ImportResult(rows, settings, notice) to null
    }

    private fun rowsWord(n: Int) = if (n == 1) "row" else "rows"

    /** The links part of the merge notice: how many link conflicts got each answer. */
    fun linkWords(answers: Map<Choice, Int>): String {
        // An empty map adds nothing to the notice.
        if (answers.isEmpty()) return ""
        // Parts follow this fixed order and skip absent answers. For example, {TAKE_FILES: 2,
        // KEEP_MINE: 1} gives "; links: 1 kept mine, 2 taken".
        val parts = listOf(
            Choice.KEEP_MINE to "kept mine",
            Choice.TAKE_FILES to "taken",
            Choice.BOTH to "kept both",
            Choice.PICK to "picked one by one",
        ).mapNotNull { (choice, word) -> answers[choice]?.let { "$it $word" } }
        return "; links: ${parts.joinToString(", ")}"
    }

}
