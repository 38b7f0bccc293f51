/*
 * Draws the table header and the release notices for the excheck screen. TableLine shows when the
 * current table was last updated, a badge with its slot's name, and a withdrawn mark when its
 * release carries one. ReleaseBanners reads the held table and the per-slot releases from a
 * ReleaseView, and reads and writes the shared ReleaseSession, EditorSession and SettingsFocus
 * objects, so what it shows follows that state. The caller passes the onEdit and onOpen callbacks,
 * and leaving either one null hides the buttons that need it. Every element has a test tag, and
 * the per-slot tags include the slot's stored value so that each tag stays unique.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.quamevio.bastion.module.excheck.log.LogText
import com.quamevio.bastion.module.excheck.table.ReleaseView
import com.quamevio.bastion.module.excheck.table.ReleaseWords
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.SlotNames
import com.quamevio.bastion.module.excheck.table.TableSnapshot
import com.quamevio.bastion.module.excheck.table.Tables

/** The moment the table was last updated, in the log's UTC form; "never" before its first change. */
fun lastUpdatedText(lastUpdated: Long?, imported: Boolean): String =
    if (lastUpdated == null) "never"
    else LogText.time(lastUpdated) + if (imported) " (from an imported file)" else ""

/** A compact chip naming a table. The tag goes on the chip itself. */
@Composable
fun TableBadge(label: String, tag: String) = Text(
    text = label,
    modifier = Modifier
        .background(MaterialTheme.colorScheme.primary, RoundedCornerShape(6.dp))
        .padding(horizontal = 6.dp, vertical = 1.dp)
        .testTag(tag),
    color = MaterialTheme.colorScheme.onPrimary,
    style = MaterialTheme.typography.labelMedium,
    fontWeight = FontWeight.Bold,
)

/** The table's line: the last updated date, the table's name, and — only when the table is
 *  withdrawn — that fact. */
@Composable
fun TableLine(table: TableSnapshot, view: ReleaseView) {
    // The row scrolls sideways, so a long date together with the badge stays on one line.
    Row(
        modifier = Modifier.horizontalScroll(rememberScrollState()),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = "Last updated: " +
                lastUpdatedText(table.lastUpdated, table.lastUpdatedImported),
            modifier = Modifier.testTag("excheck_last_updated"),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        // The badge label depends on both the slot and Tables.shownRole, so the same slot can be
        // named differently under a different shown role.
        TableBadge(SlotNames.label(table.slot, Tables.shownRole), "excheck_table_badge")
    }
    // The map lookup gives null when this slot has no release, and withdrawnMark takes that
    // nullable value. The Text below is drawn only when a mark comes back.
    val mark = ReleaseWords.withdrawnMark(view.releases[table.slot])
    if (mark != null) {
        Text(
            text = mark,
            modifier = Modifier.testTag("excheck_withdrawn"),
            color = MaterialTheme.colorScheme.error,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelLarge,
        )
    }
}

/**
 * Notices about the tables' releases: the held table, if any, and one notice for each
 * release whose update has not been seen yet.
 */
@Composable
fun ReleaseBanners(
    table: TableSnapshot,
    view: ReleaseView,
    route: HostRoute?,
    onEdit: ((String?) -> Unit)?,
    onOpen: ((OwnScreen) -> Unit)?,
) {
    // The application context is passed to every ReleaseSession call and is also a remember key,
    // so the click lambdas are rebuilt only when it changes.
    val ctx = LocalContext.current.applicationContext
    val shown = Tables.shownRole
    // The held table, with the choice to replace, merge or keep.
    view.held?.let { held ->
        Banner("excheck_held") {
            Text(
                ReleaseWords.held(held),
                modifier = Modifier.testTag("excheck_held_text"),
                style = MaterialTheme.typography.bodyMedium,
                fontWeight = FontWeight.Bold,
            )
            Text(
                ReleaseWords.heldWhy(held, SlotNames.label(Slot.OWN, shown)),
                style = MaterialTheme.typography.bodySmall,
            )
            // The let block ends with a Row, which returns Unit and so is never null. The elvis
            // branch therefore runs only when confirming is null. Example: going = 1 and coming =
            // 3 reads "1 row goes, 3 rows come".
            ReleaseSession.confirming?.let { confirming ->
                Text(
                    "Replace your ${SlotNames.label(Slot.OWN, shown)} table? " +
                        "${confirming.going} ${if (confirming.going == 1) "row goes" else "rows go"}" +
                        ", ${confirming.coming} ${if (confirming.coming == 1) "row comes" else "rows come"}" +
                        ". " + confirming.settingsLine,
                    modifier = Modifier.testTag("excheck_held_question"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // A refusal disables only the confirm button. Cancel stays enabled so the
                    // question can still be closed.
                    val refused = confirming.refusal != null
                    Button(
                        onClick = remember(ctx, route) { { ReleaseSession.replace(ctx, route) } },
                        modifier = Modifier.testTag("excheck_held_replace_confirm"),
                        enabled = !refused,
                    ) { Text("Replace my table") }
                    // Clearing confirming takes this notice back to the three-button row on the
                    // next recomposition.
                    TextButton(
                        onClick = remember { { ReleaseSession.confirming = null } },
                        modifier = Modifier.testTag("excheck_held_cancel"),
                    ) { Text("Cancel") }
                }
            } ?: Row(
                modifier = Modifier.horizontalScroll(rememberScrollState()),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                OutlinedButton(
                    onClick = remember(ctx) { { ReleaseSession.askReplace(ctx) } },
                    modifier = Modifier.testTag("excheck_held_replace"),
                ) { Text("Replace my table…") }
                // Merging is offered only when the caller supplied onEdit and the host's access
                // allows editing.
                if (onEdit != null && HostFacts.access.canEdit) {
                    // The pending source is set to HELD before onEdit runs, so it is already in
                    // place when the editor is opened with a null argument.
                    OutlinedButton(
                        onClick = remember(onEdit) {
                            { EditorSession.pendingSource = EditorSession.Origin.HELD; onEdit(null) }
                        },
                        modifier = Modifier.testTag("excheck_held_merge"),
                    ) { Text("Open & merge…") }
                }
                TextButton(
                    onClick = remember(ctx) { { ReleaseSession.keepMine(ctx) } },
                    modifier = Modifier.testTag("excheck_held_keep"),
                ) { Text("Keep both") }
            }
        }
    }
    // One notice per table whose update has not been seen; updates that came from a file get none.
    for ((slot, release) in view.releases.toSortedMap()) {
        // A release whose notice was already seen gets no banner, and neither does one whose
        // origin is "file". The sorted map gives the banners a stable order by slot.
        if (release.noticeSeen || release.origin == "file") continue
        // Each banner's tag, and the tags inside it, carry slot.stored, so the banners for
        // different slots can be told apart.
        Banner("excheck_updated_${slot.stored}") {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    ReleaseWords.updated(SlotNames.label(slot, shown), release, shown),
                    modifier = Modifier.weight(1f).testTag("excheck_updated_text_${slot.stored}"),
                    style = MaterialTheme.typography.bodyMedium,
                )
                // The click lambda is keyed on both the context and the slot, so each banner's
                // Close marks only its own slot as seen.
                TextButton(
                    onClick = remember(ctx, slot) { { ReleaseSession.seen(ctx, slot) } },
                    modifier = Modifier.testTag("excheck_updated_close_${slot.stored}"),
                ) { Text("Close") }
            }
            // For a table other than the one shown, offer a way to the table settings.
            if (slot != table.slot && onOpen != null) {
                TextButton(
                    onClick = remember(onOpen) {
                        {
                            // The flag is set before onOpen is called, so it is already true when
                            // navigation to the settings screen begins.
                            SettingsFocus.tables = true
                            onOpen(OwnScreen.SETTINGS)
                        }
                    },
                    modifier = Modifier.testTag("excheck_updated_switch_${slot.stored}"),
                ) { Text("Switch table…") }
            }
        }
    }
}

/** The in-page notice's one plain box. */
@Composable
private fun Banner(tag: String, content: @Composable () -> Unit) = Surface(
    modifier = Modifier.fillMaxWidth().testTag(tag),
    shape = RoundedCornerShape(10.dp),
    color = MaterialTheme.colorScheme.secondaryContainer,
) {
    // The content lambda is a plain composable, not a ColumnScope one. It is called inside this
    // Column, so its children stack vertically with 4 dp between them but cannot use ColumnScope
    // modifiers.
    Column(
        modifier = Modifier.padding(horizontal = 10.dp, vertical = 6.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
        content = { content() },
    )
}
