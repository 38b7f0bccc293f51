/*
 * The screens every way into EXCHECK shares: the gate shown until BASTION lets content show, the
 * notice for a table that cannot be opened, and the recovery offered under it. The recovery reads
 * and drives RecoverySession; the labels of its buttons are the fixed lambdas of
 * [ComposableSingletonsExcheckScreens].
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp

/** What each gate says; CONTENT never shows a gate. */
private fun gateText(gate: Gate): String = when (gate) {
    Gate.CONNECTING -> "Connecting to BASTION…"
    Gate.NO_ANSWER -> "BASTION does not answer."
    Gate.HOST_MISSING -> "BASTION is not installed. EXCHECK works only inside BASTION."
    Gate.HOST_NOT_GENUINE -> "The BASTION on this phone is not genuine. EXCHECK does not talk to it."
    Gate.REFUSED -> "BASTION refused EXCHECK."
    Gate.UNEXPECTED -> "BASTION gave an answer EXCHECK does not understand."
    Gate.LOCKED -> "BASTION is locked. Unlock it to go on."
    Gate.NOT_LET_IN -> "BASTION has not let EXCHECK in yet."
    Gate.CONTENT -> ""
}

/**
 * Shown until BASTION lets content show. Try again is offered once BASTION has not answered; Ask
 * for access while BASTION has not let EXCHECK in, and only when [ask] is given.
 */
@Composable
internal fun GateScreen(
    gate: Gate,
    ask: (() -> Unit)?,
    tryAgain: () -> Unit,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier.fillMaxSize().padding(24.dp).testTag("excheck_gate"),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        if (gate == Gate.CONNECTING) CircularProgressIndicator()
        Text(
            gateText(gate),
            style = MaterialTheme.typography.bodyLarge,
            textAlign = TextAlign.Center,
            modifier = Modifier.testTag("excheck_gate_${gate.name.lowercase()}"),
        )
        if (gate == Gate.NO_ANSWER) {
            Button(onClick = tryAgain, modifier = Modifier.testTag("excheck_gate_try_again")) { Text("Try again") }
        }
        if (gate == Gate.NOT_LET_IN && ask != null) {
            Button(onClick = ask, modifier = Modifier.testTag("excheck_gate_ask")) { Text("Ask for access") }
        }
    }
}

/** The table cannot be opened: said plainly, in the error colour. */
@Composable
fun TableUnavailable() {
    Text(
        "The table cannot be opened.",
        color = MaterialTheme.colorScheme.error,
        style = MaterialTheme.typography.bodyLarge,
        modifier = Modifier.testTag("excheck_table_unavailable"),
    )
}

/**
 * Recovery for a table that cannot be opened: load a table file or start a new, empty table, each
 * confirmed before anything is removed. Where no file can be chosen (the panel), EXCHECK is
 * offered instead.
 */
@Composable
fun RecoveryOffer(recovery: Recovery) {
    val context = LocalContext.current.applicationContext
    Column(
        modifier = Modifier.fillMaxWidth().testTag("excheck_recovery"),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        val picked = RecoverySession.picked
        when (RecoverySession.asking) {
            RecoverySession.Asking.NOTHING -> FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                recovery.chooseFile?.let {
                    Button(onClick = it, modifier = Modifier.testTag("excheck_recovery_file"), content = ComposableSingletonsExcheckScreens.loadFileButtonContent)
                }
                recovery.openOwnApp?.let {
                    OutlinedButton(onClick = it, modifier = Modifier.testTag("excheck_recovery_open"), content = ComposableSingletonsExcheckScreens.openExcheckButtonContent)
                }
                OutlinedButton(
                    onClick = RecoverySession::askEmpty,
                    modifier = Modifier.testTag("excheck_recovery_empty"),
                    content = ComposableSingletonsExcheckScreens.startEmptyButtonContent,
                )
            }
            else -> {
                val refusal = picked?.plan?.refusal
                Text(
                    if (picked == null) "Start a new, empty table? The table that cannot be opened is removed, with its log."
                    else "Load the table from ${picked.name ?: "the file"}? ${picked.plan.coming} " +
                        (if (picked.plan.coming == 1) "row comes" else "rows come") +
                        ". The table that cannot be opened is removed, with its log. " + picked.plan.settingsLine,
                    style = MaterialTheme.typography.bodyMedium,
                    modifier = Modifier.testTag("excheck_recovery_question"),
                )
                picked?.file?.problems?.forEach { Text(it.toString(), color = MaterialTheme.colorScheme.error) }
                refusal?.let { Text(it.message, color = MaterialTheme.colorScheme.error) }
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Button(
                        onClick = { RecoverySession.confirm(context, recovery.route) },
                        enabled = refusal == null,
                        modifier = Modifier.testTag("excheck_recovery_confirm"),
                    ) { Text(if (picked == null) "Start empty" else "Load it") }
                    TextButton(
                        onClick = RecoverySession::cancel,
                        modifier = Modifier.testTag("excheck_recovery_cancel"),
                        content = ComposableSingletonsExcheckScreens.cancelTextButtonContent,
                    )
                }
            }
        }
        if (RecoverySession.outcome.isNotEmpty()) {
            Text(
                RecoverySession.outcome,
                style = MaterialTheme.typography.bodySmall,
                modifier = Modifier.testTag("excheck_recovery_outcome"),
            )
        }
    }
}
