/*
 * Lets the user paste a message and shows how each of its fields breaks down into rows of the
 * currently loaded table. TableAccess supplies the table view and a link map as flows, and both
 * are fetched again whenever the generation changes. Once the input is non-blank, Decoder.decode
 * splits it into fields of Found pieces, and DecodeHint checks whether any keys belong to the
 * other slot's table. Each field becomes a heading plus one lazy-list item per non-separator
 * piece. FoundPiece sends each piece to FoundRow, to Ambiguous or to plain italic text. The id
 * "field:position" ties an ambiguous choice in DecodeSession.chosen and a row menu key to one
 * piece.
 */
package com.quamevio.bastion.module.excheck

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.text.contextmenu.data.TextContextMenuKeys
import androidx.compose.foundation.text.contextmenu.modifier.filterTextContextMenuComponents
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.rememberTextMeasurer
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import com.quamevio.bastion.module.excheck.data.TableAccess
import com.quamevio.bastion.module.excheck.data.TableView
import com.quamevio.bastion.module.excheck.decode.DecodeHint
import com.quamevio.bastion.module.excheck.decode.DecodeSession
import com.quamevio.bastion.module.excheck.decode.DecodedField
import com.quamevio.bastion.module.excheck.decode.Decoder
import com.quamevio.bastion.module.excheck.decode.Found
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.SlotNames
import com.quamevio.bastion.module.excheck.table.TableRow
import com.quamevio.bastion.module.excheck.table.Tables

/**
 * Decode screen: paste a message and each field is broken into rows of the
 * current table, with their meanings shown.
 */
@Composable
fun DecodeScreen(route: HostRoute, onBack: () -> Unit, modifier: Modifier = Modifier) {
    // The application context is used rather than the activity, so this remember key keeps the
    // same object across configuration changes.
    val context = LocalContext.current.applicationContext
    // TableAccess.generation is a remember key below, so a new generation rebuilds the view and
    // links flows and the table is read again.
    val generation = TableAccess.generation
    // The initial null means "not loaded yet", and the when block below draws nothing for it.
    val viewState = remember(context, generation) { TableAccess.view(context) }
        .collectAsState(initial = null)
    // The map is looked up by row record id in FoundRow. Until it arrives, the empty initial map
    // means no row shows link icons.
    val links by remember(context, generation) { TableAccess.links(context) }
        .collectAsState(initial = emptyMap())

    // Children are stacked with 6dp gaps. The result Box further down takes weight(1f), so the
    // title, input and buttons stay fixed at the top.
    Column(
        modifier = modifier
            .fillMaxSize()
            .padding(horizontal = 16.dp, vertical = 8.dp)
            .testTag("excheck_decode"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(onClick = onBack, modifier = Modifier.testTag("excheck_decode_back")) {
                ComposableSingletonsDecodeScreen.backTextButtonContent(this)
            }
            Text(
                "Decode",
                style = MaterialTheme.typography.titleLarge,
                color = MaterialTheme.colorScheme.primary,
            )
        }

        // The field shows DecodeSession.input and sends every edit through DecodeSession.change,
        // so the decoded result follows the session rather than local state.
        OutlinedTextField(
            value = DecodeSession.input,
            onValueChange = DecodeSession::change,
            label = { Text("Message to decode") },
            placeholder = ComposableSingletonsDecodeScreen.inputPlaceholderContent,
            maxLines = 4,
            modifier = Modifier
                .fillMaxWidth()
                // Paste only: copy and cut are removed from the context menu.
                .filterTextContextMenuComponents { component ->
                    component.key != TextContextMenuKeys.CopyKey &&
                        component.key != TextContextMenuKeys.CutKey
                }
                .testTag("excheck_decode_input"),
        )
        // Holds the Clear button and, beside it, any outcome message left by MessageSession.
        Row(verticalAlignment = Alignment.CenterVertically) {
            // Clear is disabled while the input is empty, so it is only tappable when there is
            // something to remove.
            TextButton(
                onClick = DecodeSession::clear,
                enabled = DecodeSession.input.isNotEmpty(),
                modifier = Modifier.testTag("excheck_decode_clear"),
            ) { ComposableSingletonsDecodeScreen.clearTextButtonContent(this) }
            // The outcome line is only drawn when MessageSession.outcome is non-empty, so an empty
            // outcome takes no space.
            if (MessageSession.outcome.isNotEmpty()) {
                Text(MessageSession.outcome, style = MaterialTheme.typography.bodySmall)
            }
        }

        // Three states: null while loading draws nothing, Unavailable shows TableUnavailable, and
        // Shown decodes against view.table.
        when (val view = viewState.value) {
            null -> Unit
            TableView.Unavailable -> TableUnavailable()
            is TableView.Shown -> {
                val table = view.table
                // isBlank treats whitespace-only input like empty input, so it shows the prompt
                // instead of decoding.
                if (DecodeSession.input.isBlank()) {
                    Text(
                        "Paste a message, or share one to EXCHECK from another app.",
                        style = MaterialTheme.typography.bodyMedium,
                    )
                } else {
                    // Decode against the current table only.
                    val decoded = remember(DecodeSession.input, table) {
                        // Remembered on input and table, so decoding reruns only when one of them
                        // changes. Taps on candidates or menus do not trigger it.
                        Decoder.decode(DecodeSession.input, table.rows, table.settings)
                    }
                    // Keys the message needs from the other table: name them
                    // and that table. Nothing is decoded against it.
                    val generation = TableAccess.generation
                    // table.slot is also a key, so switching the current slot fetches the view of
                    // the new slot's other.
                    val otherState = remember(context, generation, table.slot) {
                        TableAccess.viewOf(context, table.slot.other)
                    }.collectAsState(initial = null)
                    // Only a Shown other table counts. While it is loading or unavailable this is
                    // null, otherNeeded stays empty, and no hint appears.
                    val otherTable = (otherState.value as? TableView.Shown)?.table
                    // The hint is recomputed only when the input, the current table or the other
                    // table changes. Nothing here feeds into the decoded rows.
                    val otherNeeded = remember(DecodeSession.input, table, otherTable) {
                        otherTable?.let {
                            DecodeHint.otherKeys(
                                DecodeSession.input, table.rows, it.rows, it.settings,
                            )
                        } ?: emptyList()
                    }
                    // The hint names the other slot with SlotNames.label and is shown only when at
                    // least one key was found.
                    if (otherNeeded.isNotEmpty()) {
                        Text(
                            DecodeHint.words(
                                otherNeeded,
                                SlotNames.label(table.slot.other, Tables.shownRole),
                            ),
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("excheck_decode_other_table"),
                        )
                    }
                    // The warning depends only on the truncated flag that Decoder reports; the
                    // rows below still show whatever was decoded.
                    if (decoded.truncated) {
                        Text(
                            "Only the first 2000 characters were read.",
                            color = MaterialTheme.colorScheme.error,
                            style = MaterialTheme.typography.bodySmall,
                            modifier = Modifier.testTag("excheck_decode_truncated"),
                        )
                    }
                    // Decoded rows use the same column layout as the table
                    // viewer; the header row shows only when some field has a
                    // matched or ambiguous piece.
                    val paint = remember { Paint() }
                    // The measurer and the remembered Paint are shared by every key cell in the
                    // list, rather than each row creating its own.
                    val measurer = rememberTextMeasurer()
                    // Measured over all table.rows, not only the matched ones, so the key column
                    // width does not change as the message changes.
                    val keyIndent = rememberWidestKeyDp(table.rows, paint, measurer)
                    // The header appears only if some piece is Exact, NotExact or Ambiguous.
                    // Example: a message decoding to just Plain and Separator pieces shows no
                    // header.
                    val showGridHeader = decoded.fields.any { it.pieces.any { piece -> piece is Found.Exact || piece is Found.NotExact || piece is Found.Ambiguous } }
                    // The result takes the remaining height and scrolls on
                    // its own below the input.
                    Box(modifier = Modifier.weight(1f).fillMaxWidth()) {
                    // One set of column widths for the whole result.
                    val columns = TableGrid.columns(gridWidthDp(), keyIndent)
                    // The lazy list fills the weighted Box and scrolls independently of the input
                    // above it.
                    LazyColumn(
                        modifier = Modifier
                            .fillMaxSize()
                            .testTag("excheck_decode_result"),
                    ) {
                        // The header shares the same columns value as every row, so its cell
                        // borders line up with the grid lines below.
                        if (showGridHeader) item(key = "grid-header") { DecodeHeader(columns) }
                        // Keys are "field-$index", and pieces use their raw position including
                        // separators. Example: pieces [Exact, Separator, Plain] give keys
                        // piece-0-0 and piece-0-2.
                        decoded.fields.forEachIndexed { index, field ->
                            item(key = "field-$index") { FieldHeading(index, field) }
                            field.pieces.forEachIndexed { position, piece ->
                                if (piece !is Found.Separator) {
                                    // Separators get no item at all, so they never add an empty
                                    // row to the list.
                                    item(key = "piece-$index-$position") {
                                        // "$index:$position" keys the ambiguous choice in
                                        // DecodeSession.chosen. After a re-decode, a stored choice
                                        // applies to whatever piece now sits at that position.
                                        FoundPiece(
                                            "$index:$position", piece, links, route,
                                            paint, columns, measurer,
                                        )
                                    }
                                }
                            }
                        }
                    }
                    }
                }
            }
        }
    }
}

/** Header row of the decode grid; its cells use the same widths as the
 *  decoded rows below it. */
@Composable
private fun DecodeHeader(columns: TableGrid.Columns) {
    // The header draws its borders from columns.decodeCells(), the same cell list FoundRow and
    // Ambiguous pass to gridLines.
    GridHeaderRow(columns.decodeCells(), "excheck_decode_header") {
        // The Key header takes exactly columns.key, matching the width KeyCell receives in each
        // row.
        HeaderCell(
            "Key", "excheck_decode_head_key",
            Modifier.width(columns.key.dp),
            padding = TableGrid.KEY_PADDING_DP,
        )
        // Meaning takes whatever width the fixed key, links and menu columns leave.
        HeaderCell("Meaning", "excheck_decode_head_meaning", Modifier.weight(1f), padding = TableGrid.MEANING_PADDING_DP)
        HeaderCell(
            "Links", "excheck_decode_head_links",
            Modifier.width(columns.links.dp), TextAlign.Center,
        )
        // The empty header cell only reserves the menu column width, so the header and rows line
        // up.
        HeaderCell(
            "", "excheck_decode_head_menu",
            Modifier.width(columns.menu.dp), TextAlign.Center,
        )
    }
}

/**
 * Labels fields from one, so index 0 shows "Field 1". Fields whose isEmpty is true get "— empty"
 * appended.
 */
@Composable
private fun FieldHeading(index: Int, field: DecodedField) {
    Text(
        "Field ${index + 1}" + if (field.isEmpty) " — empty" else "",
        style = MaterialTheme.typography.labelLarge,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        modifier = Modifier.padding(top = 10.dp).testTag("excheck_decode_field"),
    )
}

/**
 * Chooses how a single decoded piece is drawn, based on its Found subtype.
 */
@Composable
private fun FoundPiece(
    id: String,
    piece: Found,
    links: Map<String, List<LinkRef>>,
    route: HostRoute,
    paint: Paint,
    columns: TableGrid.Columns,
    measurer: TextMeasurer,
) {
    // Exact and NotExact both become a FoundRow; only NotExact passes a mark naming the text it
    // was found inside.
    when (piece) {
        is Found.Exact -> FoundRow(
            id, piece.row, links, route, paint, columns, measurer, mark = null,
        )
        is Found.NotExact -> FoundRow(
            id, piece.row, links, route, paint, columns, measurer,
            mark = "NOT EXACT — found inside “${piece.within}”",
        )
        is Found.Ambiguous -> Ambiguous(id, piece, paint, columns, measurer)
        is Found.Plain -> Text(
            piece.text,
            style = MaterialTheme.typography.bodyLarge,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontStyle = FontStyle.Italic,
            modifier = Modifier
                .padding(horizontal = 4.dp, vertical = 4.dp)
                .testTag("excheck_decode_plain"),
        )
        // Separators show nothing.
        is Found.Separator -> Unit
    }
}

/**
 * One matched row in the decode grid. [mark], when set, is shown under the
 * row in the error colour.
 */
@Composable
private fun FoundRow(
    id: String,
    row: TableRow,
    links: Map<String, List<LinkRef>>,
    route: HostRoute,
    paint: Paint,
    columns: TableGrid.Columns,
    measurer: TextMeasurer,
    mark: String?,
) {
    // A row with no entry in the link map gets an empty list, so its links cell is blank rather
    // than missing.
    val rowLinks = links[row.recordId] ?: emptyList()
    // The same key goes to RowMenu and RowMenuLines, tying this row's menu button to its lines,
    // and the "decode:" prefix sets it apart from other menu keys.
    val menuKey = "decode:$id"
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .testTag(
                if (mark == null) "excheck_decode_exact"
                else "excheck_decode_not_exact",
            ),
    ) {
        // At least 44dp tall, with grid lines from the same columns.decodeCells() as the header.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .gridLines(columns.decodeCells(), MaterialTheme.colorScheme.outlineVariant)
                .heightIn(min = 44.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The key cell is drawn at columns.key width using the shared Paint and measurer.
            KeyCell(
                row.key, paint, columns.key, measurer,
                "excheck_decode_cell_key", "excheck_decode_key",
            )
            Box(
                modifier = Modifier
                    .weight(1f)
                    .testTag("excheck_decode_cell_meaning")
                    .padding(horizontal = 8.dp, vertical = 6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    row.meaning,
                    style = MaterialTheme.typography.bodyLarge,
                    textAlign = TextAlign.Start,
                    modifier = Modifier.testTag("excheck_decode_meaning"),
                )
            }
            // The links column has a fixed width. LinkIcons wraps icons at columns.iconsPerLine
            // per line, each columns.iconSize across.
            Box(
                modifier = Modifier
                    .width(columns.links.dp)
                    .testTag("excheck_decode_cell_links")
                    .padding(horizontal = 4.dp),
                contentAlignment = Alignment.Center,
            ) { LinkIcons(rowLinks, columns.iconsPerLine, columns.iconSize.dp) }
            // The menu cell width is columns.menu, and that same width is passed into RowMenu.
            Box(
                modifier = Modifier.width(columns.menu.dp).testTag("excheck_decode_cell_menu"),
                contentAlignment = Alignment.Center,
            ) { RowMenu(row, columns.menu.dp, menuKey) }
        }
        // Only NotExact pieces carry a mark, so exact rows have no line under them.
        if (mark != null) {
            Text(
                mark,
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelMedium,
                fontWeight = FontWeight.Bold,
                modifier = Modifier
                    .padding(start = 4.dp, top = 2.dp, bottom = 4.dp)
                    .testTag("excheck_decode_mark"),
            )
        }
        // Drawn below the row and its mark, and keyed by menuKey so it belongs to this row's menu.
        RowMenuLines(row, rowLinks, route, true, menuKey = menuKey)
    }
}

/** A piece that more than one row could match: list the candidates and
 *  mark the one the user taps. */
@Composable
private fun Ambiguous(
    id: String,
    ambiguous: Found.Ambiguous,
    paint: Paint,
    columns: TableGrid.Columns,
    measurer: TextMeasurer,
) {
    // The record id picked for this piece, or null until a candidate is tapped.
    val chosen = DecodeSession.chosen[id]
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .padding(vertical = 4.dp)
            .testTag("excheck_decode_ambiguous"),
    ) {
        // Quotes both the ambiguous text and the text it sits inside, so the user can see where
        // the match came from.
        Text(
            "“${ambiguous.text}” in “${ambiguous.within}” can be read more than one way. " +
                "Tap the one that fits best:",
            color = MaterialTheme.colorScheme.error,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(start = 4.dp, bottom = 2.dp),
        )
        // A row is highlighted when its recordId equals the stored choice. Two candidates that
        // share a recordId would both highlight.
        ambiguous.candidates.forEachIndexed { index, candidate ->
            val isChosen = chosen == candidate.recordId
            // Tapping writes this candidate's recordId under the piece id, replacing any earlier
            // choice for the same piece.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .background(
                        if (isChosen) MaterialTheme.colorScheme.primary.copy(alpha = 0.20f)
                        else MaterialTheme.colorScheme.background,
                    )
                    .gridLines(columns.decodeCells(), MaterialTheme.colorScheme.outlineVariant)
                    .clickable { DecodeSession.chosen[id] = candidate.recordId }
                    .heightIn(min = 44.dp)
                    .testTag("excheck_decode_candidate_$index"),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Candidate keys use the same key cell and width as matched rows, so the columns
                // stay aligned.
                KeyCell(
                    candidate.key, paint, columns.key, measurer,
                    "excheck_decode_candidate_cell_key", "excheck_decode_candidate_key",
                )
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .padding(horizontal = 8.dp, vertical = 6.dp),
                    contentAlignment = Alignment.TopStart,
                ) {
                    Text(
                        candidate.meaning,
                        style = MaterialTheme.typography.bodyLarge,
                    )
                }
                // The links and menu widths are combined into one box, so the row spans the same
                // total width as a FoundRow without drawing either control.
                Box(
                    modifier = Modifier.width((columns.links + columns.menu).dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only the chosen candidate shows "closest"; the others leave this box empty.
                    if (isChosen) {
                        Text(
                            "closest",
                            color = MaterialTheme.colorScheme.primary,
                            style = MaterialTheme.typography.labelMedium,
                            modifier = Modifier.testTag("excheck_decode_chosen"),
                        )
                    }
                }
            }
        }
    }
}
