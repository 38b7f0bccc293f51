/*
 * Lays out the key tables as a grid: fixed-width cells listed before and after a flexible key
 * column become GridCells, which both the rules drawn by gridLines and the header row follow. The
 * grid width comes from the window, and the key column's natural width comes from the widest key,
 * measured once per table and shared by all rows. Each KeyCell then asks TableGrid.fit for a size
 * and line count whose measured text fits its own pixel budget. If none fits, the text is cut off
 * with an ellipsis.
 */
package com.quamevio.bastion.module.excheck

import android.graphics.Paint
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalWindowInfo
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.TextMeasurer
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.TableRow

/** Horizontal page margin; the grid is sized to the content's width. */
private const val SCREEN_MARGIN_DP = 16f

/** The master table's cells: number and key before, links and menu after. */
internal fun TableGrid.Columns.mainCells() =
    GridCells(listOf(number, key), listOf(links, menu))

/** The decode result's cells: key before, links and menu after. */
internal fun TableGrid.Columns.decodeCells() =
    GridCells(listOf(key), listOf(links, menu))

/** The editor's cells: key next to a fixed 150dp value. */
internal fun TableGrid.Columns.editorCells() =
    GridCells(listOf(key), listOf(150f))

/** Rules between the cells plus a border along the bottom. */
internal fun Modifier.gridLines(cells: GridCells, color: Color): Modifier = drawBehind {
    // Stroke width in pixels; each rule is centred on its edge.
    val stroke = 1.dp.toPx()
    var edge = 0f
    // Before-cells build up from the left, so widths 40 and 120 put rules at 40dp and 160dp.
    cells.before.forEach { width ->
        edge += width.dp.toPx()
        drawLine(color, Offset(edge, 0f), Offset(edge, size.height), stroke)
    }
    edge = 0f
    // After-cells are reversed so the sum starts at the right edge: links 48 and menu 40 put rules
    // 40dp and 88dp in from the right, with menu at the far edge.
    cells.after.reversed().forEach { width ->
        edge += width.dp.toPx()
        val at = size.width - edge
        drawLine(color, Offset(at, 0f), Offset(at, size.height), stroke)
    }
    // Half a stroke up from the bottom, so the whole border stays inside the row's bounds.
    drawLine(color, Offset(0f, size.height - stroke / 2), Offset(size.width, size.height - stroke / 2), stroke)
}

/** A grid header row: faintly filled, underlined by a strong rule. */
@Composable
internal fun GridHeaderRow(
    cells: GridCells,
    tag: String,
    content: @Composable RowScope.() -> Unit,
) {
    // The background comes before gridLines in the chain, so the rules are drawn over the fill,
    // not hidden by it.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.6f))
            .gridLines(cells, MaterialTheme.colorScheme.outline)
            .heightIn(min = 32.dp)
            .testTag(tag),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/** One header label, aligned like the cells it heads. */
@Composable
internal fun HeaderCell(
    label: String,
    tag: String,
    modifier: Modifier,
    align: TextAlign = TextAlign.Start,
    padding: Float = 0f,
) {
    // The horizontal padding lets a label line up with the padded text of the cells below it.
    Text(
        label,
        modifier = modifier.testTag(tag).padding(horizontal = padding.dp, vertical = 6.dp),
        style = MaterialTheme.typography.labelMedium,
        fontWeight = FontWeight.Bold,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        textAlign = align,
        maxLines = 1,
    )
}

/** The grid's width in dp: the window's container width less the margin on each side. */
@Composable
internal fun gridWidthDp(): Float {
    // The container size is in pixels. At density 2.625, 1080px is about 411.4dp, and 379.4dp
    // after the two 16dp margins.
    val px = LocalWindowInfo.current.containerSize.width
    return LocalDensity.current.run { px.toDp() }.value - 2 * SCREEN_MARGIN_DP
}

/** How a key is shown: as a word, as its own text, or by name. */
internal fun keyKind(key: Key, shown: String) = when {
    // Words are checked first, so a word whose shown text equals its own text is still WORD.
    key is Key.Word -> TableGrid.KeyKind.WORD
    // A non-word key shown as its own text is EMOJI; any other shown text counts as a name.
    shown == key.text -> TableGrid.KeyKind.EMOJI
    else -> TableGrid.KeyKind.NAME
}

/** A cell's text style at the size [TableGrid.fit] settled on. */
internal fun keyStyle(base: TextStyle, fit: TableGrid.Fit): TextStyle = base.copy(
    fontSize = fit.sizeSp.sp,
    lineHeight = (fit.sizeSp * 1.25f).sp,
)

/** The widest key across the table at native size, in dp — shared by every row. */
@Composable
internal fun rememberWidestKeyDp(rows: List<TableRow>, paint: Paint, measurer: TextMeasurer): Float {
    val style = LocalTextStyle.current
    val density = LocalDensity.current
    // Recomputed only when the key list, text style or density changes. An empty table gives 0.
    return remember(rows.map { it.key }, style, density) {
        val widest = rows.maxOfOrNull { row ->
            val shown = keyShown(row.key, paint)
            measurer.measure(
                shown,
                keyStyle(style, TableGrid.natural(keyKind(row.key, shown))),
                softWrap = false,
                maxLines = 1,
            ).size.width
        } ?: 0
        // The measured width is in pixels; callers work in dp values.
        with(density) { widest.toDp().value }
    }
}

/** One key cell sized into [widthDp] by the shared grid: best collapse that fits, else elide. */
@Composable
internal fun KeyCell(
    key: Key,
    paint: Paint,
    widthDp: Float,
    measurer: TextMeasurer,
    cellTag: String,
    textTag: String,
) {
    val shown = keyShown(key, paint)
    val kind = keyKind(key, shown)
    val density = LocalDensity.current
    // The same px budget the measured text is constrained to — laid out exactly as measured.
    val cellPx = with(density) { (widthDp - 12f).dp.roundToPx() }
    val style = LocalTextStyle.current
    // Cached per text, kind, budget and style, so recomposition does not measure again.
    val fit = remember(shown, kind, cellPx, style) {
        // The predicate is true only when the text fits within the candidate's line limit and the
        // pixel width.
        TableGrid.fit(kind) {
            val result = measurer.measure(
                shown,
                keyStyle(style, it),
                maxLines = it.lines,
                constraints = Constraints(maxWidth = cellPx),
            )
            !result.multiParagraph.didExceedMaxLines && !result.didOverflowWidth
        }
    }
    // The Box takes the full column width; its padding leaves exactly the cellPx budget for the
    // text.
    Box(modifier = Modifier.width(widthDp.dp).testTag(cellTag).padding(horizontal = 6.dp, vertical = 4.dp)) {
        // The ellipsis only shows when the chosen fit still overflows.
        Text(
            text = shown,
            style = keyStyle(style, fit),
            maxLines = fit.lines,
            overflow = TextOverflow.Ellipsis,
            modifier = Modifier.testTag(textTag),
        )
    }
}
