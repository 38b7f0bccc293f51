/*
 * Holds the help screen's back-to-table button label as a single composable lambda, built once.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * This label has the same text as the decode screen's back button, but it is a separate instance.
 */
internal object ComposableSingletonsHelpScreen {

    /**
     * Content of the text button that goes back to the table.
     */
    internal val backTextButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "\u2190 Table")
    }
}
