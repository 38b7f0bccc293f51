/*
 * Runs the table-release dialog actions. Each entry point keeps the application context, does its
 * Releases work on one shared IO scope, and hands results back to the main thread through a
 * Handler. Only askReplace sets confirming to a plan, so it must run before the confirmation
 * dialog can show. replace and keepMine clear confirming at once on the caller's thread, so the
 * dialog closes before their background work ends. The SupervisorJob keeps one failed launch from
 * cancelling the others.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quamevio.bastion.module.excheck.files.ImportPlanner
import com.quamevio.bastion.module.excheck.files.ReplacePlan
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.ReleaseWords
import com.quamevio.bastion.module.excheck.table.Releases
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.Tables
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The table-release dialogs.
 *
 * The replace plan is built here, in the [Dispatchers.IO] scope, since it reads the OWN table. [confirming] is main-thread state — the Compose dialog reads it — and is only set from the main thread.
 */
object ReleaseSession {

    /** The replacement whose dialog is showing; drives the confirmation dialog. */
    var confirming by mutableStateOf<ReplacePlan?>(null)

    /**
     * Background results reach confirming and MessageSession only by posting through this Handler.
     */
    private val main = Handler(Looper.getMainLooper())
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Build the replacement's plan so the dialog prices it against the OWN table. */
    fun askReplace(context: Context) {
        val app = context.applicationContext
        background.launch {
            val releases = Releases.get(app)
            // With no held file there is nothing to plan, so the launch ends and confirming keeps
            // its value.
            val held = releases.heldFile() ?: return@launch
            val plan = ImportPlanner.planReplace(TableEditor.own(app).snapshot(), held)
            // The plan is assigned inside main.post, so the Compose state is only ever written on
            // the main thread.
            main.post { confirming = plan }
        }
    }

    /** Confirm the replacement, refresh the tables and say the outcome. Unlinks the given route afterwards, if any. */
    fun replace(context: Context, route: HostRoute?) {
        val app = context.applicationContext
        confirming = null
        background.launch {
            // Any answer other than Replaced or Refused gives an empty message, which is still
            // set as the outcome.
            val message = when (val answer = Releases.get(app).replaceWithHeld()) {
                is Releases.Answer.Replaced -> "Your table was replaced. " + ReleaseWords.counts(answer.counts)
                is Releases.Answer.Refused -> answer.reason
                else -> ""
            }
            // The tables are refreshed for every answer, before the outcome is posted.
            Tables.refresh(app)
            main.post { MessageSession.outcome = message }
            // Runs on the IO thread after the outcome is posted, and only when a route was given.
            if (route != null) LinkSession.unlinkPending(app, route)
        }
    }

    /** Keep the OWN table and say so once it is kept. */
    fun keepMine(context: Context) {
        val app = context.applicationContext
        confirming = null
        background.launch {
            val answer = Releases.get(app).keepMine()
            // Only a Kept answer posts a message, and any other answer posts nothing.
            if (answer is Releases.Answer.Kept) main.post { MessageSession.outcome = "Kept your table." }
        }
    }

    /** Mark the notice in this slot as seen. */
    fun seen(context: Context, slot: Slot) {
        val app = context.applicationContext
        background.launch { Releases.get(app).noticeSeen(slot) }
    }

    /** Forget any open dialog. */
    fun reset() {
        confirming = null
    }
}
