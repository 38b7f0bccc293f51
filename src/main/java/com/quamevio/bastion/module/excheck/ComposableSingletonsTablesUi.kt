/*
 * Fixed button labels for the table screen, each built once and shared. All take RowScope as
 * receiver, the shape Material3 buttons use for their content slot.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/** Button labels used by the table screen. */
internal object ComposableSingletonsTablesUi {
    val closeTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("✕")
    }

    val cancelButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }

    val replaceMineButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Replace mine")
    }

    val replaceButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Replace")
    }

    val switchInSettingsButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Switch in Settings")
    }

    /**
     * The label ends in a single ellipsis glyph, not three dots.
     */
    val mergeButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Merge…")
    }

    val keepMineButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("Keep mine")
    }
}
