/*
 * Wraps content in Material 3, and the color scheme is rebuilt from palette and dark each time
 * this composable runs.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable

/**
 * Applies the shell's theme to ExCheck: the color scheme is built by [ThemeTokens] from the shell's
 * [palette] and whether the window is [dark].
 */
@Composable
fun ExcheckTheme(palette: Map<String, Int>, dark: Boolean, content: @Composable () -> Unit) {
    MaterialTheme(
        colorScheme = ThemeTokens.schemeFrom(palette, dark),
        content = content,
    )
}
