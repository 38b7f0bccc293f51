/*
 * Draws a table row's link controls in Compose: the link icons, the ⋮ toggle, the menu lines under
 * the row, the links editor and the delete confirmation. The pieces coordinate only through
 * LinkSession's shared fields. RowMenu toggles menuRow by key, and RowMenuLines draws only while
 * menuRow equals that key. The Links and Delete menu lines hand over to linksRow or deleteRow,
 * which the editor's Done and the confirmation's Keep it clear again. Each ref's state comes from
 * LinkSession.state and goes, with HostFacts.linksGranted, to LinkRules, which picks the icons and
 * menu items. Every action that changes a link or a row goes through LinkSession and runs only
 * when a route is present.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.relocation.BringIntoViewRequester
import androidx.compose.foundation.relocation.bringIntoViewRequester
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.LinkKind
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.LinkRules
import com.quamevio.bastion.module.excheck.table.MenuItem
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.TableRow

/**
 * Row links: a row's link icons, its ⋮ menu and the lines printed under
 * it, the links editor and the delete confirmation.
 *
 * Everything here renders from [LinkSession] + [LinkRules]; the
 * composables only lay out what the rules decided.
 */

/** Scrolls its element into view once, when it first shows, so a menu or panel opened low in a list is seen. */
@Composable
internal fun Modifier.broughtIntoViewWhenOpened(): Modifier {
    val requester = remember { BringIntoViewRequester() }
    LaunchedEffect(requester) { requester.bringIntoView() }
    return bringIntoViewRequester(requester)
}

// The access used when the menu is opened for reading only.
private val READING = Access(canEdit = false)

/**
 * The when is an expression over LinkKind, so it must cover every kind; a new kind will not
 * compile until it gets a drawable here.
 */
private fun iconOf(kind: LinkKind): Int = when (kind) {
    LinkKind.DOCUMENT -> R.drawable.ic_link_document
    LinkKind.WAYPOINT -> R.drawable.ic_link_waypoint
    LinkKind.TOOL -> R.drawable.ic_link_tool
}

/**
 * One row's links as small icons, wrapping at `perLine` per line.
 * Dim = not on this device. Every icon is described.
 */
@Composable
fun LinkIcons(refs: List<LinkRef>, perLine: Int = 3, size: Dp = 20.dp) {
    // The rules turn each ref's session state plus the grant flag into display items that carry a
    // kind and an onDevice flag. The icons below read only those two values.
    val icons = LinkRules.icons(refs.map(LinkSession::state), HostFacts.linksGranted)
    FlowRow(
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalArrangement = Arrangement.spacedBy(2.dp),
        maxItemsInEachRow = perLine,
    ) {
        // A link that is not on the device gets a longer description and a dimmer tint. For a
        // document that is only elsewhere, the description reads "document, not on this device"
        // and alpha drops from 1 to 0.35.
        icons.forEach { link ->
            Icon(
                painter = painterResource(iconOf(link.kind)),
                contentDescription = link.kind.noun +
                    if (link.onDevice) "" else ", not on this device",
                tint = MaterialTheme.colorScheme.onSurfaceVariant
                    .copy(alpha = if (link.onDevice) 1f else 0.35f),
                modifier = Modifier
                    .size(size)
                    .testTag("excheck_icon_${link.kind.stored}"),
            )
        }
    }
}

/**
 * The ⋮ on every row; a tap toggles that row's menu.
 */
@Composable
fun RowMenu(
    row: TableRow,
    width: Dp = 44.dp,
    // Defaults to the row's own record ID.
    menuKey: String = row.recordId,
) {
    // The clickable comes before width and padding, so the whole 44dp cell, vertical padding
    // included, takes the tap. The key decides which menu opens, so a caller can pass its own
    // menuKey to keep two menus for the same record apart.
    Text(
        "⋮",
        fontSize = 22.sp,
        textAlign = TextAlign.Center,
        modifier = Modifier
            .clickable { LinkSession.toggleMenu(menuKey) }
            .width(width)
            .padding(vertical = 10.dp)
            .testTag("excheck_row_menu"),
    )
}

/**
 * The menu's lines, printed under the row in the flow. It opens by
 * bringing itself into view ([broughtIntoViewWhenOpened]), so a menu
 * near the bottom still opens on screen.
 */
@Composable
fun RowMenuLines(
    row: TableRow,
    refs: List<LinkRef>,
    route: HostRoute?,
    readingOnly: Boolean = false,
    onEdit: ((String) -> Unit)? = null,
    menuKey: String = row.recordId,
) {
    // This return comes before the effect, so the refresh runs only while this menu is open.
    // Closing the menu removes the effect from composition, and reopening it launches a new
    // refresh.
    if (LinkSession.menuRow != menuKey) return

    // The effect restarts when the key or the route changes. A changed refs list alone does not
    // restart it.
    LaunchedEffect(menuKey, route) {
        if (route != null && HostFacts.linksGranted) LinkSession.refresh(route, refs)
    }

    // A reading-only menu always uses canEdit false; otherwise the access depends on the slot
    // derived from the record ID.
    val access = if (readingOnly) READING
                 else HostFacts.accessFor(Slot.ofRecordId(row.recordId))
    // Edit is dropped when there is no onEdit callback, so the menu never shows an Edit line that
    // does nothing.
    val menu = LinkRules.menu(refs.map(LinkSession::state), HostFacts.linksGranted, access)
        .filterNot { it is MenuItem.Edit && onEdit == null }

    Column(
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .broughtIntoViewWhenOpened()
            .padding(start = 36.dp, end = 0.dp, top = 2.dp, bottom = 6.dp)
            .border(1.dp, MaterialTheme.colorScheme.outline, RoundedCornerShape(8.dp))
            .background(
                MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.35f),
                RoundedCornerShape(8.dp),
            )
            .testTag("excheck_menu"),
    ) {
        // Dividers go between items only, never above the first one.
        menu.forEachIndexed { index, item ->
            if (index > 0) HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
            // access.canEdit is passed down so that a tap on a missing link tells
            // LinkSession.missing whether this user may edit.
            MenuLine(row, item, route, onEdit, editable = access.canEdit)
        }
    }
}

/**
 * Draws one menu item and maps it to its action. Panel items close the menu first, so only one
 * panel appears under the row.
 */
@Composable
private fun MenuLine(
    row: TableRow,
    item: MenuItem,
    route: HostRoute?,
    onEdit: ((String) -> Unit)?,
    editable: Boolean,
) {
    val context = LocalContext.current.applicationContext
    when (item) {
        is MenuItem.Open -> {
            // A link that can't be opened stays tappable when the host
            // handles the link lifecycle; the tap then goes to
            // [LinkSession.missing].
            val openable = (item.enabled || HostFacts.linkLifecycle) && route != null
            // Example: with enabled false, linkLifecycle true and a route, the line is tappable
            // and the tap goes to missing. With no route the line is always disabled, whatever the
            // flags say.
            Line(
                label = item.label,
                tag = "excheck_menu_open_${item.ref.kind}",
                enabled = openable,
            ) {
                // The lambda captures the nullable route, so it checks the route again before
                // using it.
                if (route != null) {
                    if (item.enabled) LinkSession.open(route, item.ref)
                    else LinkSession.missing(context, route, row.recordId, item.ref, editable)
                }
            }
        }
        MenuItem.FindInTable -> Line("Find in table", "excheck_menu_find") {
            LinkSession.findInTable(row.recordId)
        }
        // Clears the menu and any pending delete prompt, then names this row as the one whose
        // links are being edited.
        MenuItem.Links -> Line("Links…", "excheck_menu_links") {
            LinkSession.menuRow = null
            LinkSession.deleteRow = null
            LinkSession.linksRow = row.recordId
        }
        // The menu closes before the callback runs. The ?. never skips the call here, because Edit
        // is filtered out whenever onEdit is null.
        MenuItem.Edit -> Line("Edit", "excheck_menu_edit") {
            LinkSession.menuRow = null
            onEdit?.invoke(row.recordId)
        }
        // Mirrors Links: it clears the menu and any open links editor, then puts this row up for
        // the delete confirmation.
        MenuItem.Delete -> Line("Delete", "excheck_menu_delete") {
            LinkSession.menuRow = null
            LinkSession.linksRow = null
            LinkSession.deleteRow = row.recordId
        }
        is MenuItem.Note -> Line(item.text, "excheck_menu_note", enabled = false, small = true) { }
    }
}

/**
 * Draws a full-width line at least 48dp tall. A disabled line ignores taps and dims its text to
 * alpha 0.45; small switches the text to bodySmall.
 */
@Composable
fun Line(
    label: String,
    tag: String,
    enabled: Boolean = true,
    small: Boolean = false,
    onClick: () -> Unit,
) {
    // Padding comes after clickable, so the padded area around the text is tappable too.
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 48.dp)
            .clickable(enabled = enabled, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag(tag),
        contentAlignment = Alignment.CenterStart,
    ) {
        Text(
            text = label,
            style = if (small) MaterialTheme.typography.bodySmall
                    else MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurface
                .copy(alpha = if (enabled) 1f else 0.45f),
        )
    }
}

/**
 * The links editor: lists the row's links, each with a remove button,
 * and offers one add button per link kind.
 */
@Composable
fun LinksEditor(row: TableRow, refs: List<LinkRef>, route: HostRoute?) {
    val context = LocalContext.current.applicationContext
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .broughtIntoViewWhenOpened()
            .padding(start = 36.dp, end = 0.dp, top = 4.dp, bottom = 8.dp)
            .testTag("excheck_links_editor"),
    ) {
        Text("Links of ${row.key.text}", style = MaterialTheme.typography.labelLarge)
        if (refs.isEmpty()) {
            Text("No links yet.", style = MaterialTheme.typography.bodyMedium)
        }
        refs.forEachIndexed { index, ref ->
            val state = LinkSession.state(ref)
            // The title can be null, and then the line shows "…" instead.
            val label = state.title
            // The stored kind string is looked up as a LinkKind. A known kind shows its noun
            // capitalised, so "tool" becomes "Tool". An unknown kind shows the raw stored string.
            val kindName = LinkKind.of(ref.kind)?.noun
                ?.replaceFirstChar { it.uppercase() } ?: ref.kind
            Row(
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.testTag("excheck_links_item"),
            ) {
                // onDevice is compared with false, so a null (unknown) state adds no suffix.
                Text(
                    text = kindName + ": " + (label ?: "…") +
                        if (state.onDevice == false) " (not on this device)" else "",
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.weight(1f),
                )
                // The test tag uses each link's position in refs, so the tags shift when an
                // earlier link is removed.
                TextButton(
                    onClick = {
                        if (route != null) {
                            LinkSession.remove(context, route, row.recordId, ref)
                        }
                    },
                    modifier = Modifier.testTag("excheck_links_remove_$index"),
                    enabled = route != null,
                ) { Text("Remove") }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // There is one add button per LinkKind entry, in declaration order. Every add button
            // is disabled while there is no route.
            LinkKind.entries.forEach { kind ->
                OutlinedButton(
                    onClick = {
                        if (route != null) {
                            LinkSession.pick(context, route, row.recordId, kind)
                        }
                    },
                    modifier = Modifier.testTag("excheck_links_add_${kind.stored}"),
                    enabled = route != null,
                ) { Text("Add ${kind.noun}") }
            }
            // Done clears only linksRow; it leaves menuRow and deleteRow untouched.
            TextButton(
                onClick = { LinkSession.linksRow = null },
                modifier = Modifier.testTag("excheck_links_done"),
            ) { Text("Done") }
        }
    }
}

/**
 * Asks the user to confirm deleting the row, telling them its links will be deleted too. Delete is
 * disabled without a route.
 */
@Composable
fun DeleteConfirmation(row: TableRow, route: HostRoute?) {
    val context = LocalContext.current.applicationContext
    Column(
        verticalArrangement = Arrangement.spacedBy(4.dp),
        horizontalAlignment = Alignment.Start,
        modifier = Modifier
            .fillMaxWidth()
            .broughtIntoViewWhenOpened()
            .padding(start = 36.dp, end = 0.dp, top = 4.dp, bottom = 8.dp)
            .testTag("excheck_delete_confirm"),
    ) {
        Text(
            "Delete ${row.key.text} — ${row.meaning}? Its links go too.",
            style = MaterialTheme.typography.bodyMedium,
            modifier = Modifier.testTag("excheck_delete_question"),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
        ) {
            Button(
                onClick = {
                    if (route != null) {
                        // Only this button deletes. It passes the record ID, not the row, to
                        // LinkSession.
                        LinkSession.delete(context, route, row.recordId)
                    }
                },
                modifier = Modifier.testTag("excheck_delete_yes"),
                enabled = route != null,
            ) { Text("Delete") }
            // Keep it closes the prompt by clearing deleteRow and changes nothing else.
            TextButton(
                onClick = { LinkSession.deleteRow = null },
                modifier = Modifier.testTag("excheck_delete_no"),
            ) { Text("Keep it") }
        }
    }
}
