/*
 * Bundles everything one table row needs, so a lazy list can draw the row at an index by calling
 * this object with only that position. It passes the position, the row at that position and the
 * shared links, route, edit callback, paint, columns and measurer on to RowLine.
 */
package com.quamevio.bastion.module.excheck

import android.graphics.Paint
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.TextMeasurer
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.TableRow

class RowItemContent(
    private val items: List<TableRow>,
    private val links: Map<String, List<LinkRef>>,
    private val route: HostRoute,
    private val onEdit: (TableRow) -> Unit,
    private val paint: Paint,
    private val columns: TableGrid.Columns,
    private val measurer: TextMeasurer,
) {
    @Composable
    operator fun invoke(scope: LazyItemScope, position: Int) {
        // items[position] throws when position is outside the list, so callers must pass indices
        // below items.size.
        RowLine(
            position,
            items[position],
            links,
            route,
            onEdit,
            paint,
            columns,
            measurer,
        )
    }
}
