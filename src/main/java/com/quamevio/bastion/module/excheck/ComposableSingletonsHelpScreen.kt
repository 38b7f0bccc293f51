/*
 * Holds the help screen's back-to-table button label as a single composable lambda, built once
 * with a fixed key.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * This label has the same text as the decode screen's back button, but it is a separate instance
 * with its own key.
 */
internal object `ComposableSingletons$HelpScreenKt` {

    /**
     * Content of the text button that goes back to the table.
     */
    internal val `lambda$-421909268`: (RowScope, Composer, Int) -> Unit = (composableLambdaInstance(
            key = -421909268,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(text = "\u2190 Table")
        }) as (RowScope, Composer, Int) -> Unit
}
