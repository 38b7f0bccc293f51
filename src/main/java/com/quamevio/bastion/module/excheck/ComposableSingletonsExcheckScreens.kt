/*
 * Holds four fixed button labels used by the EXCHECK screens: opening the module, loading a table
 * file, starting an empty table and cancelling. Each is built once as a composable lambda with its
 * own integer key and tracked set to false. It is then cast to a function that takes RowScope, the
 * Composer and an Int, which is the shape a button's content slot receives.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

/**
 * The object is created on first access, so each label lambda is allocated once and the same
 * instance is passed on every recomposition.
 */
internal object ComposableSingletonsExcheckScreens {

    /**
     * Content of the "Open EXCHECK" outlined button.
     */
    internal val `lambda$-430029494`: (RowScope, Composer, Int) -> Unit = (composableLambdaInstance(
            key = -430029494,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(text = "Open EXCHECK")
        }) as (RowScope, Composer, Int) -> Unit

    /**
     * Content of the "Load table file" button.
     */
    internal val `lambda$444555637`: (RowScope, Composer, Int) -> Unit = (composableLambdaInstance(
            key = 444555637,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(text = "Load table file")
        }) as (RowScope, Composer, Int) -> Unit

    /**
     * Content of the outlined button that starts a new, empty table.
     */
    internal val `lambda$-256569672`: (RowScope, Composer, Int) -> Unit = (composableLambdaInstance(
            key = -256569672,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(text = "Start a new, empty table")
        }) as (RowScope, Composer, Int) -> Unit

    /**
     * Content of the "Cancel" text button.
     */
    internal val `lambda$-2081571681`: (RowScope, Composer, Int) -> Unit = (composableLambdaInstance(
            key = -2081571681,
            tracked = false
        ) @Composable { _: RowScope ->
            Text(text = "Cancel")
        }) as (RowScope, Composer, Int) -> Unit
}
