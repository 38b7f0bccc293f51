/*
 * Builds the Kit's settings screen in Compose: a back row, a tables card, a device callsign card
 * and an about card, all in one scrolling column. SettingsScreen loads MessageSession for the
 * application context, then reads its typed and BASTION callsigns on each composition to fill the
 * field and choose a note. TablesSection collects a ReleaseView flow from TableAccess, which is
 * rebuilt whenever TableAccess.generation changes, and it calls Tables.refresh and Tables.choose
 * on the IO dispatcher. SettingsFocus holds one-shot requests that the effects here clear once
 * they read them. Section and Line give the cards and text lines a shared style and test tags.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.module.excheck.data.TableAccess
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.ReleaseView
import com.quamevio.bastion.module.excheck.table.ReleaseWords
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.SlotNames
import com.quamevio.bastion.module.excheck.table.Tables
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The Kit's own settings — the tables, and this device's callsign. */
@Composable
fun SettingsScreen(
    onBack: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val appContext = LocalContext.current.applicationContext
    // The effect is keyed on the application context, so the load runs again only if that context
    // changes, not on every recomposition.
    LaunchedEffect(appContext) { MessageSession.load(appContext) }
    /** Focuses the callsign field once when [SettingsFocus] asks for it. */
    val callsignRequester = remember { FocusRequester() }
    val callsignFocus = SettingsFocus.callsign
    // The effect restarts each time the read flag changes. Reading the live flag again inside
    // means the restart caused by clearing it does nothing. Clearing the flag before the request
    // is what makes the request one-shot.
    LaunchedEffect(callsignFocus) {
        if (!SettingsFocus.callsign) return@LaunchedEffect
        SettingsFocus.callsign = false
        // requestFocus can throw while the requester is not yet attached to the text field, so a
        // failed request is dropped rather than crashing the screen.
        runCatching { callsignRequester.requestFocus() }
    }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("excheck_device"),
        verticalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("excheck_device_back"), content = ComposableSingletonsSettingsScreen.backTextButtonContent)
            Text("Settings", color = MaterialTheme.colorScheme.primary, style = MaterialTheme.typography.titleLarge)
        }

        /** One-shot request for the tables section: cleared once this screen shows. */
        val tablesFocus = SettingsFocus.tables
        // Only clears the flag. The request counts as met once this screen is shown, because the
        // tables card sits directly under the header.
        LaunchedEffect(tablesFocus) { SettingsFocus.tables = false }
        TablesSection()

        /** This device's own callsign: blank unless one is typed. */
        Section("This device") {
            Text(
                "Kept on this device only — never in the table, never in a file.",
                style = MaterialTheme.typography.bodySmall,
            )
            // The field keeps no local state. Every keystroke goes straight to setTypedCallsign,
            // and the field shows MessageSession.typedCallsign, or "" when that is null.
            OutlinedTextField(
                value = MessageSession.typedCallsign ?: "",
                onValueChange = { MessageSession.setTypedCallsign(appContext, it) },
                label = ComposableSingletonsSettingsScreen.callsignLabelContent,
                placeholder = { Text("Blank to use BASTION's") },
                singleLine = true,
                modifier = Modifier
                    .widthIn(max = 360.dp)
                    .fillMaxWidth()
                    .focusRequester(callsignRequester)
                    .testTag("excheck_device_callsign"),
            )
            // A blank BASTION callsign is treated like null, so a value of only spaces leads to
            // the last note.
            val bastion = MessageSession.bastionCallsign?.takeIf { it.isNotBlank() }
            // A typed callsign takes priority over BASTION's. For example, with a typed callsign
            // and BASTION giving "B2", the first note is shown and ends " (B2).". With neither,
            // the third note is shown.
            val note = when {
                MessageSession.typedCallsign != null ->
                    "The Callsign piece writes ${MessageSession.callsign()}. Empty the field to use BASTION's" +
                        (bastion?.let { " ($it)." } ?: ".")
                bastion != null ->
                    "The Callsign piece writes BASTION's callsign, $bastion. Type one here to use another on this device."
                else ->
                    "BASTION gives no callsign, so the Callsign piece writes nothing. Type one here to use it on this device."
            }
            Text(note, style = MaterialTheme.typography.bodySmall, modifier = Modifier.testTag("excheck_device_callsign_note"))
        }

        Section("About") {
            Text(
                "BASTION's restraint: the app sends nothing, an incoming file is read only when YOU pick " +
                    "it, and a release is cached only after it verifies against the real Cluster key. " +
                    "The Kit is offline too — no network permission at all.",
                style = MaterialTheme.typography.bodySmall,
            )
            ComposableSingletonsSettingsScreen.aboutLinesContent()
        }
    }
}

/** Tables: which is active on the main screen, and what each slot holds.
 *
 *  Each slot shows its release written out (released / received / status, [ReleaseWords]).
 *  A held candidate shows here only as a notice; its choices stay on the main screen. */
@Composable
private fun TablesSection() {
    val appContext = LocalContext.current.applicationContext
    val scope = rememberCoroutineScope()
    val generation = TableAccess.generation
    // The flow is remembered per context and generation. A new generation builds a fresh releases
    // flow and collectAsState switches to it. Until that flow first emits, an empty ReleaseView()
    // is shown.
    val view by remember(appContext, generation) { TableAccess.releases(appContext) }
        .collectAsState(initial = ReleaseView())
    // The refresh runs off the main thread, once per context.
    LaunchedEffect(appContext) { withContext(Dispatchers.IO) { Tables.refresh(appContext) } }
    // The same frame is passed to every SlotNames call below, so the chip labels, badges and
    // ownership words all agree.
    val frame = Tables.shownRole
    val shownActive = Tables.shownActive

    Section("Tables") {
        Text(
            "The active table is the one the main screen, Decode, Copy, Share and the log use — in BASTION's frame too.",
            style = MaterialTheme.typography.bodySmall,
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            modifier = Modifier.testTag("excheck_switch"),
        ) {
            // There is one chip per Slot. The selection comes from Tables.shownActive and not from
            // the tap, so the highlight moves only after Tables reports the new choice.
            Slot.entries.forEach { slot ->
                FilterChip(
                    selected = shownActive == slot,
                    onClick = { scope.launch(Dispatchers.IO) { Tables.choose(appContext, slot) } },
                    label = { Text(SlotNames.label(slot, frame)) },
                    modifier = Modifier.testTag("excheck_switch_${slot.stored}"),
                )
            }
        }
        Slot.entries.forEach { slot ->
            val release = view.releases[slot]
            // OWN uses ownRows, and every other slot shares incomingRows.
            val rows = if (slot == Slot.OWN) view.ownRows else view.incomingRows
            Column(verticalArrangement = Arrangement.spacedBy(2.dp), modifier = Modifier.testTag("excheck_table_${slot.stored}")) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    TableBadge(SlotNames.label(slot, frame), "excheck_table_badge_${slot.stored}")
                    // The editable check comes first. A slot editable in this frame reads "Yours".
                    // Otherwise OWN reads "Your team's" and any other slot reads "Received".
                    val ownership = when {
                        SlotNames.editable(slot, frame) -> "Yours"
                        slot == Slot.OWN -> "Your team's"
                        else -> "Received"
                    }
                    val act = if (shownActive == slot) " — active" else ""
                    Text("$ownership — ${ModuleData.rowsDetail(rows)}$act", style = MaterialTheme.typography.bodyMedium, fontWeight = FontWeight.Bold)
                }
                // release is null when the view has no release for the slot. The released and status
                // lines are always drawn, but the received line appears only when
                // ReleaseWords.received returns non-null.
                Line(ReleaseWords.released(release), "excheck_release_released_${slot.stored}")
                ReleaseWords.received(release)?.let { Line(it, "excheck_release_received_${slot.stored}") }
                Line(ReleaseWords.status(release), "excheck_release_status_${slot.stored}")
            }
        }
        // A held candidate appears once, below all the slots, rather than under a particular slot.
        view.held?.let {
            Line(
                "Held for you: ${ReleaseWords.held(it)} (on the main screen: Replace mine, Merge…, Keep mine).",
                "excheck_release_held",
            )
        }
    }
}

/** A titled settings card. */
@Composable
private fun Section(title: String, content: @Composable () -> Unit) {
    // The card uses surfaceVariant at 45% alpha, so the cards stand apart from the screen
    // background.
    Surface(
        shape = RoundedCornerShape(12.dp),
        color = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.45f),
        modifier = Modifier.fillMaxWidth(),
    ) {
        Column(modifier = Modifier.padding(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            Text(title, fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
            content()
        }
    }
}

/**
 * Each release line gets its own tag, built from the slot's stored name, so a test can find any
 * one line by slot.
 */
@Composable
internal fun Line(text: String, tag: String) =
    Text(text, style = MaterialTheme.typography.bodyMedium, modifier = Modifier.testTag(tag))
