/*
 * Drops keyboard focus whenever the window has lost focus, and otherwise leaves focus as it is.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.platform.WindowInfo

fun clearFocusIfWindowUnfocused(window: WindowInfo, focus: FocusManager) {
    if (!window.isWindowFocused) focus.clearFocus()
}
