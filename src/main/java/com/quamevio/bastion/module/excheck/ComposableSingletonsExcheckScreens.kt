/*
 * Holds four fixed button labels used by the EXCHECK screens: opening the module, loading a table
 * file, starting an empty table and cancelling. Each is built once as a composable lambda that
 * takes RowScope as receiver, which is the shape a button's content slot receives.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The object is created on first access, so each label lambda is allocated once and the same
 * instance is passed on every recomposition.
 */
internal object ComposableSingletonsExcheckScreens {

    /**
     * Content of the "Open EXCHECK" outlined button.
     */
    internal val openExcheckButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Open EXCHECK")
    }

    /**
     * Content of the "Load table file" button.
     */
    internal val loadFileButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Load table file")
    }

    /**
     * Content of the outlined button that starts a new, empty table.
     */
    internal val startEmptyButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Start a new, empty table")
    }

    /**
     * Content of the "Cancel" text button.
     */
    internal val cancelTextButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Cancel")
    }
}
