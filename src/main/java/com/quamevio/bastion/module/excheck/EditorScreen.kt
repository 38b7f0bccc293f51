/*
 * The editor screen: the card for one row (word or emoji key with the emoji picker, meaning, live
 * check, save), the table's settings, importing a table (from a file, the other table or the held
 * one; replace, or merge with picked rows and answered conflicts), exporting, and the table's rows
 * with edit, delete and clear all. Every value and action is EditorSession's; the screen only
 * draws it. The fixed labels are the lambdas of ComposableSingletonsEditorScreen, and the
 * session is handed down as [s], so every other composable lambda here captures something.
 */
package com.quamevio.bastion.module.excheck

import android.icu.lang.UCharacter
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.module.excheck.data.TableAccess
import com.quamevio.bastion.module.excheck.data.TableView
import com.quamevio.bastion.module.excheck.files.Choice
import com.quamevio.bastion.module.excheck.files.Conflict
import com.quamevio.bastion.module.excheck.files.TableFiles
import com.quamevio.bastion.module.excheck.message.TableSearch
import com.quamevio.bastion.module.excheck.table.EmojiPicker
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.ReleaseView
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.SlotNames
import com.quamevio.bastion.module.excheck.table.TableSnapshot
import com.quamevio.bastion.module.excheck.table.Tables
import com.quamevio.bastion.module.excheck.table.TimeFormat
import kotlinx.coroutines.launch

/** The fixed labels, drawn where the screen names them. */
private typealias L = ComposableSingletonsEditorScreen

/** What [EditorSession.confirming] holds while Clear All waits for its confirmation. */
private const val CLEAR_ALL = "clear all"

/**
 * Back goes through [onBack], which asks before leaving unsaved changes. [files] opens the file
 * pickers for import and export; [route] reaches the host for the links of deleted and imported
 * rows.
 */
@Composable
internal fun EditorScreen(route: HostRoute?, files: FilePickers, onBack: () -> Unit, modifier: Modifier = Modifier) {
    val context = LocalContext.current.applicationContext
    val s = EditorSession
    // The table this editor changes, read again whenever the table access is reopened.
    val generation = TableAccess.generation
    val view by remember(context, generation) { TableAccess.view { s.editor(context) } }.collectAsState(null)
    val releases by remember(context, generation) { TableAccess.releases(context) }.collectAsState(ReleaseView())
    val table = (view as? TableView.Shown)?.table
    // The stored settings become the edited ones unless edits are pending.
    LaunchedEffect(table?.settings) { table?.settings?.let { if (!s.settingsChanged) s.loadSettings(it) } }
    // The held notice's "Open & merge…" parks HELD here; the editor starts that merge once open.
    LaunchedEffect(Unit) { if (s.pendingSource == EditorSession.Origin.HELD) { s.pendingSource = null; s.fromHeld(context, true) } }

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)
            .verticalScroll(rememberScrollState()).testTag("excheck_editor"),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("excheck_editor_back"), content = L.backToTable)
            Text("Edit the table", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
        }
        if (view == TableView.Unavailable) TableUnavailable()
        HostFacts.access.reason?.let { if (!HostFacts.access.canEdit) Text(it, color = MaterialTheme.colorScheme.error) }
        if (s.outcome.isNotEmpty()) {
            Text(s.outcome, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag("excheck_editor_outcome"))
        }
        RowCard(s, context)
        HorizontalDivider()
        SettingsFields(s, context)
        HorizontalDivider()
        val now = s.`import`
        if (now == null) ImportChoices(s, context, files, releases) else ImportPanel(s, now, context, route)
        HorizontalDivider()
        ExportChoices(s, context, files)
        HorizontalDivider()
        if (table != null) Rows(s, table, context, route)
    }
    s.asking?.let { ask -> LeaveQuestion(s, ask, context, onBack) }
}

/** Asks what to do with unsaved changes before leaving or before opening another row. */
@Composable
private fun LeaveQuestion(s: EditorSession, ask: EditorSession.Ask, context: android.content.Context, onBack: () -> Unit) {
    AlertDialog(
        onDismissRequest = { s.asking = null },
        title = L.discardTitle,
        text = { Text(if (ask is EditorSession.Ask.Leave) "The changes here are not saved yet." else "The row on the card is changed and not saved.") },
        confirmButton = {
            TextButton(onClick = {
                if (ask is EditorSession.Ask.EditRow) { s.asking = null; s.load(context, ask.recordId) } else { s.left(); onBack() }
            }, modifier = Modifier.testTag("excheck_editor_discard"), content = L.discard)
        },
        dismissButton = {
            // Saving first is offered only on leaving, and only when everything unsaved can be saved.
            if (ask !is EditorSession.Ask.Leave || !s.canSaveUnsaved) {
                TextButton(onClick = { s.asking = null }, content = L.keepEditing)
            } else Row {
                TextButton(onClick = { s.saveUnsaved(context); s.left(); onBack() }, content = L.saveAndLeave)
                TextButton(onClick = { s.asking = null }, content = L.keepEditingBesideSave)
            }
        },
    )
}

/** The row being edited: key (emoji or code word), meaning, the live check and Save. */
@Composable
private fun RowCard(s: EditorSession, context: android.content.Context) {
    // Every edit is checked again; the verdict trails the typing.
    LaunchedEffect(s.key(), s.meaning) { s.check(context) }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = s.mode == EditorSession.Mode.EMOJI, onClick = { s.mode = EditorSession.Mode.EMOJI },
            label = L.emojiMode, modifier = Modifier.testTag("excheck_editor_mode_emoji"))
        FilterChip(selected = s.mode == EditorSession.Mode.WORD, onClick = { s.mode = EditorSession.Mode.WORD },
            label = L.wordMode, modifier = Modifier.testTag("excheck_editor_mode_word"))
    }
    if (s.mode == EditorSession.Mode.EMOJI) {
        EmojiKey(s)
    } else {
        OutlinedTextField(value = s.word, onValueChange = { s.word = it }, label = L.wordLabel, singleLine = true,
            modifier = Modifier.fillMaxWidth().testTag("excheck_editor_word"))
    }
    OutlinedTextField(value = s.meaning, onValueChange = { s.meaning = it }, label = L.meaningLabel, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("excheck_editor_meaning"))
    s.verdict?.let { verdict ->
        verdict.refusal?.let { Text(it.message, color = MaterialTheme.colorScheme.error, modifier = Modifier.testTag("excheck_editor_refusal")) }
        verdict.existing?.let { Text("In the table: ${it.key.text} = ${it.meaning}. Saving changes that row.") }
        verdict.warnings.forEach { Text(it.message, color = MaterialTheme.colorScheme.tertiary) }
    }
    Button(onClick = { s.save(context) }, enabled = s.`import` == null, modifier = Modifier.testTag("excheck_editor_save"),
        content = L.saveMapping)
}

/** The emoji field and the picker under it; a typed name searches every tab. */
@Composable
private fun EmojiKey(s: EditorSession) {
    OutlinedTextField(value = s.emojiField.text, onValueChange = { s.emojiField = s.emojiField.typed(it) },
        label = L.emojiLabel, placeholder = L.emojiPlaceholder, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("excheck_editor_emoji"))
    FlowRow(horizontalArrangement = Arrangement.spacedBy(4.dp)) {
        EmojiPicker.Tab.entries.forEach { tab ->
            FilterChip(selected = s.tab == tab, onClick = { s.tab = tab }, label = { Text(tab.label) })
        }
    }
    val (left, right) = EmojiPicker.halves(EmojiPicker.shown(s.tab, s.emojiField.filter, UCharacter::getName))
    Row(Modifier.fillMaxWidth()) {
        listOf(left, right).forEach { column ->
            Column(Modifier.weight(1f)) {
                column.forEach { emoji ->
                    TextButton(onClick = { s.pick(emoji) }) { Text("$emoji ${EmojiPicker.shortName(emoji, UCharacter::getName)}") }
                }
            }
        }
    }
}

/** The table's delimiter, joiners and time format, saved together. */
@Composable
private fun SettingsFields(s: EditorSession, context: android.content.Context) {
    OutlinedTextField(value = s.delimiter, onValueChange = { s.delimiter = it }, label = L.delimiterLabel, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("excheck_editor_delimiter"))
    OutlinedTextField(value = s.joinE, onValueChange = { s.joinE = it }, label = L.emojiJoinerLabel, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("excheck_editor_join_e"))
    OutlinedTextField(value = s.joinW, onValueChange = { s.joinW = it }, label = L.wordJoinerLabel, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("excheck_editor_join_w"))
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = s.time == TimeFormat.ZULU, onClick = { s.time = TimeFormat.ZULU }, label = L.zuluTime)
        FilterChip(selected = s.time == TimeFormat.DTG, onClick = { s.time = TimeFormat.DTG }, label = L.dtgTime)
    }
    s.settingsRefusal?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
    Button(onClick = { s.saveSettings(context) }, enabled = s.settingsChanged, modifier = Modifier.testTag("excheck_editor_save_settings"),
        content = L.saveSettings)
}

/** Where a table can be imported from: a file, the other table, the table held for us. */
@Composable
private fun ImportChoices(s: EditorSession, context: android.content.Context, files: FilePickers, releases: ReleaseView) {
    // Only an editor merges; anyone else replaces.
    val canMerge = HostFacts.access.canEdit
    if (canMerge) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Switch(checked = s.merge, onCheckedChange = { s.merge = it }, modifier = Modifier.testTag("excheck_editor_merge"))
            Text(if (s.merge) "  Merge a file into this table" else "  A file replaces this table")
        }
    }
    OutlinedButton(onClick = OpenFilePicker(files), modifier = Modifier.testTag("excheck_editor_choose_file"), content = L.chooseFile)
    if (releases.incomingRows > 0) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("The ${SlotNames.label(Slot.INCOMING, Tables.shownRole)} table: ")
            if (canMerge) TextButton(onClick = { s.fromOther(context, true) }, content = L.mergeOther)
            TextButton(onClick = { s.fromOther(context, false) }, content = L.replaceWithOther)
        }
    }
    if (releases.held != null) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text("The table held for you: ")
            if (canMerge) TextButton(onClick = { s.fromHeld(context, true) }, content = L.mergeHeld)
            TextButton(onClick = { s.fromHeld(context, false) }, content = L.replaceWithHeld)
        }
    }
}

/** A read table: rows to pick, then a replace to confirm or conflicts to answer, then apply. */
@Composable
private fun ImportPanel(s: EditorSession, now: EditorSession.Import, context: android.content.Context, route: HostRoute?) {
    Column(Modifier.testTag("excheck_editor_import"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        now.file.problems.forEach { Text(it.toString(), color = MaterialTheme.colorScheme.error) }
        val replace = now.replace
        val plan = now.mergePlan
        when {
            now.picking -> {
                Text("Pick the rows to merge from ${now.theirs.removeSuffix("'s")}:")
                now.candidates.forEach { candidate ->
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Checkbox(checked = candidate.id in s.picked, onCheckedChange = { s.togglePick(candidate.id) })
                        Text("${candidate.row.key.text} = ${candidate.row.meaning} (${candidate.badge.words})")
                    }
                }
                Row {
                    TextButton(onClick = { s.pickAll(true) }, content = L.selectAll)
                    TextButton(onClick = { s.pickAll(false) }, content = L.selectNone)
                }
                Row {
                    Button(onClick = { s.pickDone() }, modifier = Modifier.testTag("excheck_editor_pick_done")) { Text("Next (${s.picked.size} picked)") }
                    TextButton(onClick = { s.cancelImport() }, content = L.cancelPicking)
                }
            }
            replace != null -> {
                Text("${now.name ?: "The file"}: ${replace.going} rows go, ${replace.coming} come. ${replace.settingsLine}")
                replace.refusal?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
                s.replaceDifferences().forEach { Text("${it.name.label}: ${it.mine} (${it.mineSample}) becomes ${it.theirs} (${it.theirsSample})") }
                Row {
                    Button(onClick = { s.apply(context, route) }, enabled = replace.refusal == null,
                        modifier = Modifier.testTag("excheck_editor_replace"), content = L.replace)
                    TextButton(onClick = { s.cancelImport() }, content = L.cancelReplace)
                }
            }
            plan != null -> {
                val conflict = plan.conflicts.getOrNull(now.step)
                if (conflict != null) ConflictQuestion(s, now, conflict) else {
                    Text("${plan.newRows.size} rows to add, ${plan.unchanged} unchanged, ${plan.conflicts.size} conflicts answered, ${plan.notPicked} not picked.")
                    Row {
                        Button(onClick = { s.apply(context, route) }, modifier = Modifier.testTag("excheck_editor_apply"), content = L.merge)
                        TextButton(onClick = { s.stepBack() }, enabled = now.step > 0, content = L.back)
                        TextButton(onClick = { s.cancelImport() }, content = L.cancelMerge)
                    }
                }
            }
        }
    }
}

/** One conflict of a merge: keep ours, take theirs, for links keep both or tick the ones to keep. */
@Composable
private fun ConflictQuestion(s: EditorSession, now: EditorSession.Import, conflict: Conflict) {
    var toAll by remember(conflict.id) { mutableStateOf(false) }
    Text("${now.step + 1} of ${now.mergePlan?.conflicts?.size}: ${s.describe(conflict)}", modifier = Modifier.testTag("excheck_editor_conflict"))
    if (conflict is Conflict.Setting) {
        s.difference(conflict)?.let { Text("Yours: ${it.mineSample}   ${now.theirs.replaceFirstChar { c -> c.uppercase() }}: ${it.theirsSample}") }
    }
    Row(verticalAlignment = Alignment.CenterVertically) {
        Checkbox(checked = toAll, onCheckedChange = { toAll = it })
        Text("The same for all the rest")
    }
    FlowRow {
        TextButton(onClick = { s.answer(Choice.KEEP_MINE, toAll) }, modifier = Modifier.testTag("excheck_editor_keep_mine"), content = L.keepMine)
        TextButton(onClick = { s.answer(Choice.TAKE_FILES, toAll) }, modifier = Modifier.testTag("excheck_editor_take_theirs")) {
            Text("Take ${now.theirs.removeSuffix("'s")}'s")
        }
        if (conflict is Conflict.Links) TextButton(onClick = { s.answer(Choice.BOTH, toAll) }, content = L.keepBoth)
        TextButton(onClick = { s.stepBack() }, enabled = now.step > 0, content = L.back)
        TextButton(onClick = { s.cancelImport() }, content = L.cancelConflict)
    }
    if (conflict is Conflict.Links) LinkTicks(s, conflict)
}

/** The links of both sides of a link conflict, to tick the ones to keep. */
@Composable
private fun LinkTicks(s: EditorSession, conflict: Conflict.Links) {
    var ticked by remember(conflict.id) { mutableStateOf<Set<LinkRef>>(emptySet()) }
    (conflict.mine + conflict.files).distinct().forEach { ref ->
        Row(verticalAlignment = Alignment.CenterVertically) {
            Checkbox(checked = ref in ticked, onCheckedChange = { ticked = if (it) ticked + ref else ticked - ref })
            Text("${ref.kind} ${ref.id}")
        }
    }
    TextButton(onClick = { s.answerPicked(ticked) }, content = L.keepTicked)
}

/** Export as an EXCHECK file or a plain list, as text or JSON, through the save picker. */
@Composable
private fun ExportChoices(s: EditorSession, context: android.content.Context, files: FilePickers) {
    val scope = rememberCoroutineScope()
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = s.exportKind == TableFiles.Kind.EXCHECK, onClick = { s.exportKind = TableFiles.Kind.EXCHECK }, label = L.exportExcheck)
        FilterChip(selected = s.exportKind == TableFiles.Kind.PLAIN, onClick = { s.exportKind = TableFiles.Kind.PLAIN }, label = L.exportPlain)
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        FilterChip(selected = !s.exportJson, onClick = { s.exportJson = false }, label = L.exportText)
        FilterChip(selected = s.exportJson, onClick = { s.exportJson = true }, label = L.exportJson)
    }
    OutlinedButton(onClick = { scope.launch { exportSave(files, s, context) } }, modifier = Modifier.testTag("excheck_editor_export"),
        content = L.export)
}

/** The table's rows, searchable, each with Edit and Delete; Clear All under them. */
@Composable
private fun Rows(s: EditorSession, table: TableSnapshot, context: android.content.Context, route: HostRoute?) {
    OutlinedTextField(value = s.search, onValueChange = { s.search = it }, placeholder = L.searchPlaceholder, singleLine = true,
        modifier = Modifier.fillMaxWidth().testTag("excheck_editor_search"))
    TableSearch.find(table.rows, s.search, sortByName = false).forEach { row ->
        Row(verticalAlignment = Alignment.CenterVertically, modifier = Modifier.testTag("excheck_editor_row")) {
            Text("${row.key.text} = ${row.meaning}", modifier = Modifier.weight(1f))
            if (s.confirming == row.recordId) {
                TextButton(onClick = { s.delete(context, route, row.recordId) }, modifier = Modifier.testTag("excheck_editor_delete_confirm"),
                    content = L.deleteConfirm)
                TextButton(onClick = { s.confirming = null }, content = L.cancelDelete)
            } else {
                // A changed card is asked about before another row replaces it.
                TextButton(onClick = {
                    if (s.cardChanged) s.asking = EditorSession.Ask.EditRow(row.recordId) else s.load(context, row.recordId)
                }, content = L.edit)
                TextButton(onClick = { s.confirming = row.recordId }, content = L.delete)
            }
        }
    }
    if (s.confirming == CLEAR_ALL) {
        Text("Remove all ${table.rows.size} rows?")
        Row {
            Button(onClick = { s.clearAll(context, route) }, modifier = Modifier.testTag("excheck_editor_clear_confirm"), content = L.clearAllConfirm)
            TextButton(onClick = { s.confirming = null }, content = L.cancelClearAll)
        }
    } else {
        OutlinedButton(onClick = { s.confirming = CLEAR_ALL }, enabled = table.rows.isNotEmpty(), content = L.clearAll)
    }
}
