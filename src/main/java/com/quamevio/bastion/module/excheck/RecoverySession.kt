/*
 * Holds the recovery question as Compose state that the panel reads: what is asked, the file
 * picked and planned, and an outcome line. File reads and table writes run on an IO coroutine
 * scope, and every state change they make is posted back to the main looper. The flow is askEmpty
 * or read to set the question, then confirm to act on it, or cancel or reset to drop it. A
 * successful confirm reports through MessageSession and reopens the table.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quamevio.bastion.module.excheck.data.TableAccess
import com.quamevio.bastion.module.excheck.files.PickedFile
import com.quamevio.bastion.module.excheck.files.ReplacePlan
import com.quamevio.bastion.module.excheck.files.TableFile
import com.quamevio.bastion.module.excheck.files.TableFiles
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.Outcome
import com.quamevio.bastion.module.excheck.table.RecoveryRule
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.TableRecovery
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * One table being opened again on this phone: what is being asked,
 * and, from a file, the read, the parse, and the plan.
 */
object RecoverySession {

    /** What recovery is currently being asked. */
    enum class Asking { NOTHING, EMPTY, FILE }

    /**
     * The file behind a replace, already read and already planned — the parse
     * and the plan always travel together.
     */
    class Picked(val name: String?, val file: TableFile, val plan: ReplacePlan)

    /** What kind of table is being asked about. */
    var asking by mutableStateOf(Asking.NOTHING); private set

    /** The file the user picked, once [read] has turned it into a plan. */
    var picked by mutableStateOf<Picked?>(null); private set

    /** What happened, shown with the question. */
    var outcome by mutableStateOf(""); private set

    /** Back on the main thread, where the panel lives. */
    private val main = Handler(Looper.getMainLooper())

    /**
     * SupervisorJob keeps one failed job from cancelling the scope, so later reads and confirms
     * still run.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Ask whether to start a new, empty table. */
    fun askEmpty() {
        // Clearing picked here means a file planned earlier cannot be carried into the empty-table
        // question.
        picked = null
        outcome = ""
        asking = Asking.EMPTY
    }

    /** Stop asking. Nothing was touched. */
    fun cancel() {
        // Unlike reset, this leaves a message saying nothing was removed.
        asking = Asking.NOTHING
        picked = null
        outcome = "Nothing was removed."
    }

    /**
     * Read the picked file and turn it into a plan, then ask about it. A file
     * that cannot be read only reports its problem.
     */
    fun read(context: Context, uri: Uri) {
        // Only the application context goes into the coroutine, so the job does not hold the
        // calling screen.
        val app = context.applicationContext
        background.launch {
            val read = PickedFile.read(app, uri)
            val text = read.text
            if (text == null) {
                // A read with no text and no problem leaves the outcome empty.
                main.post { outcome = read.problem.orEmpty() }
                return@launch
            }
            val file = TableFiles.read(text)
            // The plan is worked out here, off the main thread, so picked never holds a parsed
            // file without its plan.
            val next = Picked(read.name, file, RecoveryRule.plan(file))
            main.post {
                picked = next
                outcome = ""
                asking = Asking.FILE
            }
        }
    }

    /**
     * Do what was asked: write the empty table, or replace from the picked file,
     * and end by having the table reopen. A refusal only reports its message.
     * A file that replaced cleanly also gets the links worked out for it.
     */
    fun confirm(context: Context, route: HostRoute?) {
        val app = context.applicationContext
        // The question and file are captured before asking is cleared. A second confirm on the
        // main thread then sees NOTHING and its job ends at once.
        val target = asking
        val chosen = picked
        asking = Asking.NOTHING
        background.launch {
            // A null result, from NOTHING or from FILE with no picked file, ends the job with
            // nothing posted.
            val result = when (target) {
                Asking.EMPTY -> TableRecovery.startEmpty(app, HostFacts.access)
                Asking.FILE -> chosen?.let { TableRecovery.loadFile(app, HostFacts.access, it.file, it.name) }
                Asking.NOTHING -> null
            } ?: return@launch
            // On a refusal, picked is left as it was and only the message is shown.
            if (result is Outcome.Refused) {
                main.post { outcome = result.refusal.message }
                return@launch
            }
            // Text added to the message when links were given for the file.
            var links = ""
            if (target == Asking.FILE && chosen != null) {
                // Links are worked out only when RecoveryRule.result gives a first value.
                // Otherwise links stays empty and the message is just the started-from-file text.
                RecoveryRule.result(chosen.file).first?.let { current ->
                    links = EditorSession.giveLinks(TableEditor.own(app), current, route)
                }
            }
            main.post {
                picked = null
                outcome = ""
                MessageSession.outcome = when (target) {
                    Asking.EMPTY -> "Started a new, empty table. The table that could not be opened was removed, with its log."
                    else -> RecoveryRule.startedFromFile(chosen?.name) + links
                }
                // Runs in the same posted block, after the message and state are set.
                TableAccess.reopen()
            }
        }
    }

    /** Clear the question, the picked file and the outcome. */
    fun reset() {
        // Unlike cancel, this leaves no message behind.
        asking = Asking.NOTHING
        picked = null
        outcome = ""
    }
}
