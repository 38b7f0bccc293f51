/*
 * Holds the decode screen's fixed text contents: two button labels and one plain text. Each is
 * built once as a keyed composable lambda and cast to a function type that takes the Composer and
 * an Int, so every use shares one instance.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The fields are set once, when the object is first accessed, and are never reassigned.
 */
internal object `ComposableSingletons$DecodeScreenKt` {

    /**
     * Content of the text button that goes back to the table.
     */
    internal val `lambda$-2101329663`: (RowScope, Composer, Int) -> Unit = (composableLambdaInstance(
            key = -2101329663,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(text = "\u2190 Table")
        }) as (RowScope, Composer, Int) -> Unit

    /**
     * Composable showing the "Paste a message" text.
     */
    internal val `lambda$646972520`: (Composer, Int) -> Unit = (composableLambdaInstance(
            key = 646972520,
            tracked = false
        ) @Composable {
            // Unlike the button labels, this lambda has no RowScope receiver, so its type is
            // (Composer, Int) -> Unit.
            Text(text = "Paste a message")
        }) as (Composer, Int) -> Unit

    /**
     * Content of the "Clear" text button.
     */
    internal val `lambda$820320618`: (RowScope, Composer, Int) -> Unit = (composableLambdaInstance(
            key = 820320618,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(text = "Clear")
        }) as (RowScope, Composer, Int) -> Unit
}
