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
    val lambda431039303: @Composable (RowScope.() -> Unit) = {
        Text("✕")
    }

    val lambda581050566: @Composable (RowScope.() -> Unit) = {
        Text("Cancel")
    }

    val lambda2143630472: @Composable (RowScope.() -> Unit) = {
        Text("Replace mine")
    }

    val lambda418615923: @Composable (RowScope.() -> Unit) = {
        Text("Replace")
    }

    val lambda584137352: @Composable (RowScope.() -> Unit) = {
        Text("Switch in Settings")
    }

    /**
     * The label ends in a single ellipsis glyph, not three dots.
     */
    val lambdaNeg1607400115: @Composable (RowScope.() -> Unit) = {
        Text("Merge…")
    }

    val lambdaNeg359104419: @Composable (RowScope.() -> Unit) = {
        Text("Keep mine")
    }
}
