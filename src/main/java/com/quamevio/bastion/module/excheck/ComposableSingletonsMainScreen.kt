/*
 * Defines fixed composable lambdas that the main screen reuses as slot content: button labels, the
 * search placeholder and clear control, padded wrappers around the free-text and search inputs,
 * and lazy-list rows for an empty table and for no matching rows. Because they are top-level vals,
 * each lambda is created once and the same instance is passed on every recomposition. Only the
 * search-clear content touches shared state, through MessageSession.search.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.quamevio.bastion.module.excheck.message.MessageSession

/**
 * softWrap = false with maxLines = 1 keeps the label on one line instead of wrapping when the
 * button has little width.
 */
internal val decodeButtonContent: @Composable RowScope.() -> Unit = {
    Text("Decode", softWrap = false, maxLines = 1)
}

internal val timeOutlinedButtonContent: @Composable RowScope.() -> Unit = {
    Text("Time")
}

internal val callsignOutlinedButtonContent: @Composable RowScope.() -> Unit = {
    Text("Callsign")
}

internal val addButtonContent: @Composable RowScope.() -> Unit = {
    Text("Add", softWrap = false, maxLines = 1)
}

internal val closeTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("✕")
}

internal val plusTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("+")
}

internal val copyButtonContent: @Composable RowScope.() -> Unit = {
    Text("Copy")
}

internal val shareButtonContent: @Composable RowScope.() -> Unit = {
    Text("Share")
}

internal val clearTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Clear")
}

internal val undoTextButtonContent: @Composable RowScope.() -> Unit = {
    Text("Undo")
}

/**
 * The Alt variants match the plain labels except that they force single-line text.
 */
internal val copyButtonAltContent: @Composable RowScope.() -> Unit = {
    Text("Copy", softWrap = false, maxLines = 1)
}

internal val shareButtonAltContent: @Composable RowScope.() -> Unit = {
    Text("Share", softWrap = false, maxLines = 1)
}

internal val undoTextButtonAltContent: @Composable RowScope.() -> Unit = {
    Text("Undo", softWrap = false, maxLines = 1)
}

internal val searchPlaceholderContent: @Composable () -> Unit = {
    Text("Search mappings…")
}

/**
 * The current query and a test tag go to SearchClear, and the callback writes an empty string back
 * into the shared MessageSession.search.
 */
internal val searchClearContent: @Composable () -> Unit = {
    SearchClear(MessageSession.search, "excheck_search_clear", {
        MessageSession.search = ""
    })
}

internal val sortByNameContent: @Composable () -> Unit = {
    Text("Sort by name")
}

/**
 * Bottom padding of ITEM_GAP separates the input from the next item, and TopStart pins it to the
 * box's top-left corner.
 */
internal val freeTextBoxContent: @Composable () -> Unit = {
    Box(Modifier.padding(bottom = ITEM_GAP), contentAlignment = Alignment.TopStart) {
        FreeText()
    }
}

internal val searchBoxContent: @Composable () -> Unit = {
    Box(Modifier.padding(bottom = ITEM_GAP), contentAlignment = Alignment.TopStart) {
        Search()
    }
}

/**
 * The test tag lets UI tests find this row, and the top padding of ITEM_GAP spaces it from the
 * item above.
 */
internal val emptyTableItemContent: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "The table is empty.",
        modifier = Modifier.padding(top = ITEM_GAP).testTag("excheck_mappings_empty"),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyLarge,
    )
}

/**
 * No color is set here, unlike the empty-table row, so the text uses the default content color in
 * the smaller bodyMedium style.
 */
internal val noMatchItemContent: @Composable LazyItemScope.() -> Unit = {
    Text(
        text = "No row matches.",
        modifier = Modifier.padding(top = ITEM_GAP).testTag("excheck_no_match"),
        style = MaterialTheme.typography.bodyMedium,
    )
}
