/*
 * Gives a pointer handler that clears focus when the user taps inside the area it is attached to.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.ui.focus.FocusManager
import androidx.compose.ui.input.pointer.PointerInputEventHandler
import androidx.compose.ui.input.pointer.PointerInputScope

class TapClearFocus(private val focus: FocusManager) : PointerInputEventHandler {
    override suspend fun PointerInputScope.invoke() {
        // detectTapGestures keeps listening while the pointer coroutine runs, so every tap clears
        // focus, not only the first.
        detectTapGestures { focus.clearFocus() }
    }
}
