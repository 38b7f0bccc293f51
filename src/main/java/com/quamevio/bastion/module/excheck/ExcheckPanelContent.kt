/*
 * Renders the panel from its state: colours come from the palette and dark flag, a gate screen is
 * shown until the gate reaches CONTENT, and after that the main screen or one of the panel's own
 * screens is shown, as chosen by state.screen. Every sub-screen gets back to the main screen by
 * setting screen to null.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.SideEffect
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag

import com.quamevio.bastion.module.excheck.message.MessageSession

/**
 * The panel as one composable, driven by [state].
 */
@Composable
fun ExcheckPanelContent(state: ExcheckPanelState) {
    ExcheckTheme(palette = state.palette, dark = state.dark) {
        Surface(
            modifier = Modifier.fillMaxSize().testTag("excheck_panel"),
            color = MaterialTheme.colorScheme.background,
        ) {
            // Reading the gate once means the side effect and the branch below always see the same
            // value in a composition.
            val gate = state.gate
            // Report each composed gate to the panel.
            SideEffect { ExcheckPanel.drew(gate) }
            if (gate != Gate.CONTENT) {
                // With ask set to null, the gate screen offers no Ask for access, and a retry goes
                // to ExcheckPanel.tryAgain.
                GateScreen(gate, ask = null, tryAgain = ExcheckPanel::tryAgain)
            } else {
                // Setting screen to null goes through the state's setter, so the status lines are
                // cleared whenever a sub-screen is left.
                val openMain = { state.screen = null }
                when (state.screen) {
                    null -> MainScreen(
                        ExcheckPanel.route,
                        ExcheckPanel::openDecode,
                        ExcheckPanel::openEditor,
                        { state.screen = it },
                        recovery = Recovery(chooseFile = null, openOwnApp = ExcheckPanel::openTable, route = ExcheckPanel.route),
                        list = MessageSession.panelList,
                        chips = MessageSession.panelChips,
                        compact = true,
                    )
                    // Both of the log screen's callbacks lead back to the main screen.
                    OwnScreen.LOG -> LogScreen(ExcheckPanel.route, openMain, openMain)
                    OwnScreen.SETTINGS -> SettingsScreen(onBack = openMain)
                    OwnScreen.HELP -> HelpScreen(onBack = openMain)
                }
            }
        }
    }
}
