/*
 * Holds the decode screen's fixed text contents: two button labels and one plain text. Each is
 * built once as a composable lambda, so every use shares one instance.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * The fields are set once, when the object is first accessed, and are never reassigned.
 */
internal object ComposableSingletonsDecodeScreen {

    /**
     * Content of the text button that goes back to the table.
     */
    internal val backTextButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "\u2190 Table")
    }

    /**
     * Composable showing the "Paste a message" text.
     */
    internal val inputPlaceholderContent: @Composable () -> Unit = {
        // Unlike the button labels, this lambda has no RowScope receiver, so its type is
        // @Composable () -> Unit.
        Text(text = "Paste a message")
    }

    /**
     * Content of the "Clear" text button.
     */
    internal val clearTextButtonContent: @Composable RowScope.() -> Unit = {
        Text(text = "Clear")
    }
}
