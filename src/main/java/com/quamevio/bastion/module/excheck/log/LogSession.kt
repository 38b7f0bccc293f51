/*
 * Holds the Log screen's state as Compose snapshot state and runs its three result routines, each
 * of which writes its wording to one report line. Copy and share first build their text with
 * LogText.shared and do nothing when it holds no messages. Copy writes the clipboard on the
 * caller's thread. Share and clear do their work in an IO coroutine and post their wording back
 * through a main-thread Handler. reset returns all three pieces of state to their starting values.
 */
package com.quamevio.bastion.module.excheck.log

import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.module.excheck.HostRoute
import com.quamevio.bastion.module.excheck.StatusLine
import com.quamevio.bastion.module.excheck.data.LogLine
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/*
 * EXCHECK's session: the Log screen's own state — the tab and the
 * Clear All confirm — plus its result routines — Copy, the share,
 * Clear All. Each routine reports its outcome through the status line.
 */
object LogSession {

    enum class Tab { MESSAGES, CHANGES }

    const val SHARE_SUMMARY = "EXCHECK log"

    /** The selected tab. */
    var tab by mutableStateOf(Tab.MESSAGES)

    /** Leaning toward Clear All, awaiting the confirm. */
    var confirmingClear by mutableStateOf(false)

    private val status = StatusLine()
    /** The report line; empty until a copy, a share or a clear speaks. */
    var outcome: String
        get() = status.text
        set(value) = status.say(value)

    /**
     * Results from the IO scope and from the host's binder callback are posted here, so the
     * Compose state they set is written on the main thread.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed launch from cancelling the scope, so later shares and clears
     * still run.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Copy the messages to the clipboard as a sensitive clip. */
    fun copy(context: Context, lines: List<LogLine>) {
        val shared = LogText.shared(lines)
        // With no message rows there is nothing to copy, and the earlier outcome stays as it was.
        if (shared.messages == 0) return
        // A RuntimeException from the clipboard service, the clip or setPrimaryClip becomes the
        // failure wording instead of reaching the caller.
        outcome = try {
            context.getSystemService(ClipboardManager::class.java)!!
                .setPrimaryClip(
                    MessageSession.sensitiveClip(shared.text, SHARE_SUMMARY),
                )
            "Copied ${count(shared.messages)} to the clipboard — times " +
                "and messages, no meanings." + cutNote(shared)
        } catch (_: RuntimeException) {
            "The clipboard did not take the log."
        }
    }

    /** Hand the messages to the host's share sheet. */
    fun share(context: Context, lines: List<LogLine>, route: HostRoute) {
        val shared = LogText.shared(lines)
        if (shared.messages == 0) return
        // This interim wording stays until the callback or a refusal replaces it.
        outcome = "Opening the share sheet…"
        val callback = object : IHostCallback.Stub() {
            override fun onResult(result: Bundle?) {
                // Only a "result" of "handed_off" counts as shared; a null bundle or any other
                // value gives "Not shared." With 3 messages and targetApp "Notes" the outcome
                // reads "Handed to Notes: 3 messages."
                val handedOff = result?.getString("result") == "handed_off"
                val target = result?.getString("targetApp")
                val message = when {
                    handedOff && !target.isNullOrBlank() ->
                        "Handed to $target: ${count(shared.messages)}." +
                            cutNote(shared)
                    handedOff ->
                        "Handed to the share sheet: ${count(shared.messages)}." +
                            cutNote(shared)
                    else -> "Not shared."
                }
                // A binder callback runs off the main thread, so the outcome is handed to the main
                // Handler.
                main.post { outcome = message }
            }
        }
        background.launch {
            val refusal = HostRoute.status(route) { host ->
                route.start(
                    host,
                    host.share(shared.text, SHARE_SUMMARY, callback),
                )
            }
            // A nonzero status is worded by MessageSession.shareRefused; zero leaves the report to
            // the callback.
            if (refusal != 0) {
                main.post {
                    outcome = MessageSession.shareRefused(refusal)
                }
            }
        }
    }

    /** Clear the log in the background, then report how many lines
        went. */
    fun clear(context: Context) {
        // Only the application context goes into the background job, not the caller's.
        val app = context.applicationContext
        confirmingClear = false
        background.launch {
            val message = try {
                // The returned count is worded in the singular for exactly 1, so 0 reads "0
                // lines". Any Exception, including one from TableEditor.get, becomes the failure
                // wording.
                val cleared = TableEditor.get(app).clearLog()
                if (cleared == 1) "The log was cleared: 1 line."
                else "The log was cleared: $cleared lines."
            } catch (_: Exception) {
                "The log could not be cleared."
            }
            main.post { outcome = message }
        }
    }

    /** A new draft: back to the default tab, nothing confirming, and a
        clean report line. */
    fun reset() {
        tab = Tab.MESSAGES
        confirmingClear = false
        outcome = ""
    }

    /** "1 message" or "7 messages". */
    private fun count(messages: Int): String =
        if (messages == 1) "1 message" else "$messages messages"

    /** A reported cut, said plainly; empty when nothing was dropped. */
    private fun cutNote(shared: LogText.Shared): String =
        if (shared.cut)
            " Older messages were left out: BASTION shares at most 100000 characters."
        else ""
}
