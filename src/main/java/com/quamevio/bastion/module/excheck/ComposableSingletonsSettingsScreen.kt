/*
 * Holds fixed composable content for the settings screen as fields of one object, so each lambda
 * is built once and every use shares that instance. The back label and the rest take RowScope as
 * receiver where they fill a row slot. The callsign value and the role line read shared state when
 * they compose.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.quamevio.bastion.module.excheck.message.MessageSession

/**
 * Composable pieces of EXCHECK's settings screen: the back button, the callsign field and the
 * about lines that state what the module is and may do.
 */
internal object ComposableSingletonsSettingsScreen {
    val backTextButtonContent: @Composable (RowScope.() -> Unit) = {
        Text("← Table")
    }

    val callsignLabelContent: @Composable () -> Unit = {
        Text("Callsign")
    }

    /**
     * Shows the session callsign, and falls back to "none" when it is null, empty or only
     * whitespace.
     */
    val bastionCallsignContent: @Composable () -> Unit = {
        Text(
            MessageSession.bastionCallsign?.takeIf { it.isNotBlank() } ?: "none",
        )
    }

    /**
     * Each Line pairs its text with a fixed tag. Trust lines are tagged by position, so the first
     * is "excheck_about_trust_0".
     */
    val aboutLinesContent: @Composable () -> Unit = {
        // About lines: version, module id, contract, provenance, role, storage and network.
        Line(About.version(BuildConfig.VERSION_NAME, BuildConfig.VERSION_CODE), "excheck_about_version")
        Line("Module id: excheck", "excheck_about_module")
        Line(About.contract(1, 2, 1, 1), "excheck_about_contract")
        About.trust("ba7e4a378fb071f29f72b58ee9c7bf35a2900acabf7b2d73630efa3b410671c4", false, "").forEachIndexed { i, line ->
            Line(line, "excheck_about_trust_$i")
        }
        val role = if (HostFacts.access.canEdit) {
            "BASTION says you may change the table."
        } else {
            // Used when editing is denied. If no reason is given, the generic sentence is shown
            // instead.
            HostFacts.access.reason ?: "The table cannot be changed here."
        }
        Line(role, "excheck_about_role")
        Line(
            "The table and the log are encrypted on this device (SQLCipher). The key is random, kept by Android's Keystore, never made from a PIN, and never backed up.",
            "excheck_about_database",
        )
        Line(
            "EXCHECK has no internet permission. A message leaves this device only through BASTION's share.",
            "excheck_about_network",
        )
    }
}
