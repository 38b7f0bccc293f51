/*
 * Shows a log split into two tabs, messages and table changes, and lets the user copy, share or
 * clear it. LogScreen gets a log view from TableAccess, keyed on the table generation. It splits
 * the lines by kind, then hands the shared LogSession state to the helper composables: the action
 * row, the clear confirmation and the per-line entries. Tab choice, the pending clear confirmation
 * and the last outcome text all live on LogSession, so every helper reads and writes the same
 * state.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.module.excheck.data.LogLine
import com.quamevio.bastion.module.excheck.data.LogView
import com.quamevio.bastion.module.excheck.data.TableAccess
import com.quamevio.bastion.module.excheck.log.LogSession
import com.quamevio.bastion.module.excheck.log.LogText
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.SlotNames
import com.quamevio.bastion.module.excheck.table.Tables

/**
 * A null route hides the Share button. onUseAgain is passed down to each message entry's "use
 * again" action.
 */
@Composable
fun LogScreen(
    route: HostRoute?,
    onBack: () -> Unit,
    onUseAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    val context = LocalContext.current.applicationContext
    // The generation is read here so it can key the remember below; when it changes, a fresh log
    // source is requested and collected.
    val generation = TableAccess.generation
    // The collected value starts as null, so the screen draws only the header until the first view
    // arrives.
    val view by remember(context, generation) { TableAccess.log(context) }.collectAsState(null)

    Column(
        modifier = modifier.fillMaxSize().padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("excheck_log"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("excheck_log_back")) { Text("Back") }
            Text("Log", style = MaterialTheme.typography.titleLarge, color = MaterialTheme.colorScheme.primary)
            Text("  ")
            TableBadge(SlotNames.label(Tables.shownActive, Tables.shownRole), "excheck_log_table")
        }

        when (val v = view) {
            // Nothing is drawn for null, not even the unavailable notice, so a slow load and a
            // missing table look different.
            null -> {}

            LogView.Unavailable -> TableUnavailable()

            is LogView.Shown -> {
                val lines = v.lines
                // Any kind other than "message" counts as a table change, so the two chip counts
                // always add up to lines.size; kinds message, message, other give 2 and 1.
                val messages = lines.filter { it.kind == "message" }
                val changes = lines.filter { it.kind != "message" }

                Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
                    FilterChip(
                        selected = LogSession.tab == LogSession.Tab.MESSAGES,
                        onClick = { LogSession.tab = LogSession.Tab.MESSAGES },
                        label = { Text("Messages (${messages.size})") },
                        modifier = Modifier.testTag("excheck_log_tab_messages"),
                    )
                    FilterChip(
                        selected = LogSession.tab == LogSession.Tab.CHANGES,
                        onClick = { LogSession.tab = LogSession.Tab.CHANGES },
                        label = { Text("Table changes (${changes.size})") },
                        modifier = Modifier.testTag("excheck_log_tab_changes"),
                    )
                }

                // Actions needs all lines to enable Clear and only the messages to enable Copy and
                // Share.
                Actions(lines, messages, route)

                // The count covers both tabs, because clearing removes the whole log and not just
                // the visible tab.
                if (LogSession.confirmingClear) ClearConfirmation(lines.size)
                if (LogSession.outcome.isNotEmpty()) {
                    Text(
                        LogSession.outcome,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.testTag("excheck_log_outcome"),
                    )
                }

                // The empty notice below depends on the current tab, so a log with only changes
                // still says there are no messages on the Messages tab.
                val shown = if (LogSession.tab == LogSession.Tab.MESSAGES) messages else changes
                if (shown.isEmpty()) {
                    Text(
                        if (LogSession.tab == LogSession.Tab.MESSAGES) "No messages in the log."
                        else "No table changes in the log.",
                        style = MaterialTheme.typography.bodyLarge,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        modifier = Modifier.testTag("excheck_log_empty"),
                    )
                } else {
                    // weight(1f) lets the list fill the height left under the controls, so it
                    // scrolls inside the column instead of pushing them off screen.
                    LazyColumn(
                        modifier = Modifier.weight(1f).fillMaxWidth().testTag("excheck_log_list"),
                    ) {
                        // LazyColumn requires keys to be unique, so line ids must not repeat
                        // within a tab. The index counts within the filtered list, so
                        // excheck_log_line_0 is the first entry of whichever tab is shown.
                        itemsIndexed(items = shown, key = { _, l -> l.id }) { i, line ->
                            if (line.kind == "message") MessageEntry(i, line, onUseAgain)
                            else ChangeEntry(i, line)
                            HorizontalDivider()
                        }
                    }
                }
            }
        }
    }
}

/**
 * Lays out the controls for the current tab: Copy and Share on Messages, and Clear on both tabs.
 */
@Composable
private fun Actions(lines: List<LogLine>, messages: List<LogLine>, route: HostRoute?) {
    val context = LocalContext.current.applicationContext
    // The note appears only on the Messages tab, beside the buttons it describes.
    if (LogSession.tab == LogSession.Tab.MESSAGES) {
        Text(
            "Copy and Share give the times and the messages as they went out — never the meanings.",
            style = MaterialTheme.typography.bodySmall,
        )
    }
    Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.CenterVertically) {
        if (LogSession.tab == LogSession.Tab.MESSAGES) {
            Button(
                onClick = { LogSession.copy(context, messages) },
                modifier = Modifier.testTag("excheck_log_copy"),
                enabled = messages.isNotEmpty(),
            ) { Text("Copy") }
            // Share needs a route to send to, so it is left out entirely rather than disabled.
            if (route != null) {
                Button(
                    onClick = { LogSession.share(context, messages, route) },
                    modifier = Modifier.testTag("excheck_log_share"),
                    enabled = messages.isNotEmpty(),
                ) { Text("Share…") }
            }
        }
        // The table is never touched by this — clearing confirms first.
        TextButton(
            onClick = { LogSession.confirmingClear = true },
            modifier = Modifier.testTag("excheck_log_clear"),
            enabled = lines.isNotEmpty() && !LogSession.confirmingClear,
        ) { Text("Clear this log…") }
    }
}

/**
 * Lists the clear action inline under the controls instead of in a dialog. "Clear it" calls
 * LogSession.clear and "Keep it" only drops the flag.
 */
@Composable
private fun ClearConfirmation(count: Int) {
    val context = LocalContext.current.applicationContext
    Column(modifier = Modifier.testTag("excheck_log_clear_confirm"), verticalArrangement = Arrangement.spacedBy(4.dp)) {
        // The wording switches to singular only for a count of exactly 1, so 0 reads as "0 lines".
        Text(
            "Clear the whole log — ${if (count == 1) "1 line" else "$count lines"}, messages and table changes? " +
                "It cannot be undone. The table stays as it is.",
            style = MaterialTheme.typography.bodyMedium,
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
            Button(
                onClick = { LogSession.clear(context) },
                modifier = Modifier.testTag("excheck_log_clear_yes"),
            ) { Text("Clear it") }
            TextButton(
                onClick = { LogSession.confirmingClear = false },
                modifier = Modifier.testTag("excheck_log_clear_no"),
            ) { Text("Keep it") }
        }
    }
}

/**
 * Merging descendants makes each entry read as one accessibility node. The index tag gives every
 * row its own test handle.
 */
private fun Modifier.logEntry(index: Int): Modifier =
    fillMaxWidth().semantics(mergeDescendants = true) {}.padding(vertical = 6.dp).testTag("excheck_log_line_$index")

@Composable
private fun MessageEntry(index: Int, line: LogLine, onUseAgain: () -> Unit) {
    val context = LocalContext.current.applicationContext
    Column(modifier = Modifier.logEntry(index), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        // The header line joins the formatted time with how the message went out, for example
        // "time · via".
        Text(
            "${LogText.time(line.at)} · ${LogText.via(line)}",
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.testTag("excheck_log_line_when"),
        )
        // A null message shows as an empty line, so the row keeps its layout.
        Text(
            line.message ?: "",
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.testTag("excheck_log_line_message"),
        )
        // Meanings appear only on screen, one per line. They are not part of what Copy and Share
        // are given here, which receive only the message lines.
        val meanings = LogText.meanings(line)
        if (meanings.isNotEmpty()) {
            Text(
                meanings.joinToString("\n"),
                style = MaterialTheme.typography.bodyMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.testTag("excheck_log_line_meanings"),
            )
        }
        // Copying the value into a local lets the null check smart-cast it, so the click lambda
        // gets non-null pieces. Lines without pieces get no "use again" button.
        val pieces = line.pieces
        if (pieces != null) {
            TextButton(
                onClick = { MessageSession.useAgain(context, pieces, onUseAgain) },
                modifier = Modifier.testTag("excheck_log_use_again"),
            ) { Text("Use this message again") }
        }
    }
}

/**
 * Change entries show only the time and the change text, with no actions, since they cannot be
 * reused.
 */
@Composable
private fun ChangeEntry(index: Int, line: LogLine) {
    Column(modifier = Modifier.logEntry(index), verticalArrangement = Arrangement.spacedBy(2.dp)) {
        Text(
            LogText.time(line.at),
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.primary,
            modifier = Modifier.testTag("excheck_log_line_when"),
        )
        Text(
            LogText.change(line),
            style = MaterialTheme.typography.bodyLarge,
            modifier = Modifier.testTag("excheck_log_line_text"),
        )
    }
}
