/*
 * Keeps the panel state that Compose observes, and decides what the hardware back does. Screen
 * switches go through a setter so that side work happens only on a real change.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.quamevio.bastion.module.excheck.log.LogSession

/**
 * This panel's UI state. [gate] picks between the gate screens and the content; [palette] +
 * [dark] are the colours the host handed us. All of it is Compose-observable, so writing it
 * repaints the panel.
 */
class ExcheckPanelState {

    var gate: Gate by mutableStateOf(Gate.CONNECTING)
    var palette: Map<String, Int> by mutableStateOf(emptyMap())
    var dark: Boolean by mutableStateOf(true)

    /**
     * Null means the main screen. Writing the value it already holds leaves the status lines
     * untouched.
     */
    var screen: OwnScreen?
        get() = shownScreen
        set(next) {
            // Clear only on an actual switch.
            if (next != shownScreen) StatusLines.clearAll()
            shownScreen = next
        }

    private var shownScreen: OwnScreen? by mutableStateOf(null)

    /** The hardware back, processed: cancels a pending clear on the log screen, or returns
     *  from the screen we are on to the main one; otherwise closes one step of the link
     *  stack. Returns whether it was consumed. */
    fun back(): Boolean {
        // This check runs first, so a back press on the log screen while a clear is pending only
        // cancels the clear. A second press returns to the main screen.
        if (screen == OwnScreen.LOG && LogSession.confirmingClear) {
            LogSession.confirmingClear = false
            return true
        }
        if (screen != null) {
            screen = null
            return true
        }
        // Only the main screen hands back to the link stack, and closeOne's result decides whether
        // the press was consumed.
        return LinkSession.closeOne()
    }
}
