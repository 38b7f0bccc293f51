/*
 * Holds one process-wide compose session: the draft, the search boxes, filter and sort, the
 * outcome line, the callsign, scroll states and a timed undo, all as Compose state so screens
 * redraw when they change. Operator edits go through change, setBox and the box methods, which
 * mark the session touched so that a later restore cannot write over them. clear, useAgain and
 * undoNow run through MessageBuilder and then take, which arms the undo timeout on the main
 * handler. copy and share build one Outgoing from a single table snapshot and log the send on an
 * IO scope, with results posted back to the main thread. load reads the device preferences once,
 * and save and restore carry the rest through a Bundle.
 */
package com.quamevio.bastion.module.excheck.message

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PersistableBundle

import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.module.excheck.HostRoute
import com.quamevio.bastion.module.excheck.StatusLine
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.TableSnapshot

import java.util.concurrent.atomic.AtomicBoolean

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * The compose session: the draft being built and the screen state around it.
 */
internal object MessageSession {
    /**
     * setBox cuts longer input, so a pasted 150-character line keeps its first 100.
     */
    const val BOX_MAX = 100
    private val draftState = mutableStateOf(MessageDraft())
    var draft: MessageDraft by draftState
    /**
     * Starts with one empty box, and the shown code never leaves it empty: removeBox spares index
     * 0, reset adds a box after clearing, and restore installs only a non-empty list.
     */
    val boxes = mutableStateListOf("")

    // What undo would bring back, offered for UNDO_MS after a clear or a reuse.
    private val undoState = mutableStateOf<MessageDraft?>(null)
    /**
     * Read-only from outside; only take and dropUndo change it.
     */
    val undo: MessageDraft? get() = undoState.value

    private fun setUndo(value: MessageDraft?) { undoState.value = value }

    // Filter and sort are session state, like the draft and the boxes.
    private val searchState = mutableStateOf("")
    var search: String by searchState

    private val sortByNameState = mutableStateOf(false)
    var sortByName: Boolean by sortByNameState

    private val status = StatusLine()
    /**
     * Reads and writes pass through the StatusLine, so setting goes through its say method.
     */
    var outcome: String
        get() = status.text
        set(value) = status.say(value)

    private val bastionCallsignState = mutableStateOf<String?>(null)
    /**
     * Held only in memory, unlike the typed callsign, which is kept in preferences.
     */
    var bastionCallsign: String? by bastionCallsignState

    private val typedCallsignState = mutableStateOf<String?>(null)
    val typedCallsign: String? get() = typedCallsignState.value

    private fun setTypedCallsign(value: String?) { typedCallsignState.value = value }

    /** This device's callsign, chosen from BASTION's reported one and the typed one. */
    fun callsign() = CallsignRule.choose(bastionCallsign, typedCallsign)

    val list = LazyListState()

    // The message panel has its own scroll states.
    val panelList = LazyListState()
    val chips = ScrollState(0)
    val panelChips = ScrollState(0)

    /**
     * Background work and the binder callback post here so Compose state is written on the main
     * thread; the undo timeout runs here too.
     */
    internal val main = Handler(Looper.getMainLooper())
    /**
     * SupervisorJob keeps one failed launch from cancelling the others, and nothing in this object
     * cancels the scope.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /**
     * Whether the preview sits folded away.
     */
    private val previewFoldedState = mutableStateOf(false)
    val previewFolded: Boolean get() = previewFoldedState.value

    private fun setPreviewFolded(value: Boolean) { previewFoldedState.value = value }

    /**
     * Take a new draft from the operator: the outcome line is cleared and undo is dropped.
     */
    fun change(next: MessageDraft) {
        // Set before the draft changes, so a restore arriving later skips saved state.
        touched = true
        draft = next
        outcome = ""
        // A fresh edit makes the old undo meaningless.
        dropUndo()
    }

    fun setBox(box: Int, text: String) {
        // An out-of-range index is ignored and does not mark the session touched.
        if (box in boxes.indices) {
            touched = true
            // Kept to one line, and to BOX_MAX characters.
            boxes[box] = text.replace('\n', ' ').take(BOX_MAX)
        }
    }

    // A box is removed only when empty, and never the first, so there is always somewhere to type.
    fun addBox() {
        // With 5 boxes open, further calls do nothing.
        if (boxes.size >= MAX_BOXES) return
        touched = true
        boxes.add("")
    }

    fun removeBox(box: Int) {
        // Index 0 and out-of-range indexes are refused.
        if (box <= 0 || box !in boxes.indices) return
        if (boxes[box].isNotEmpty()) return
        touched = true
        boxes.removeAt(box)
    }

    /**
     * Add the free text in one of the search boxes to the message.
     */
    fun addFreeText(box: Int) {
        // A missing box and an all-space box both become empty, so nothing is added.
        val text = boxes.getOrNull(box)?.trim().orEmpty()
        if (text.isEmpty()) return
        change(draft.add(Piece.FreeText(text)))
    }

    fun clear() {
        // Clearing an empty draft does nothing, so no undo is offered for nothing.
        if (draft.isEmpty()) return
        touched = true
        outcome = ""
        // MessageBuilder works out the next draft and undo, and take applies both.
        take(MessageBuilder(draft, undo).clear())
    }

    /**
     * Put a logged message back into composition: a new draft, ready to copy or share
     * again. The outcome line says how many of its rows were left out.
     */
    fun useAgain(restored: MessageDraft, leftOut: Int) {
        touched = true
        take(MessageBuilder(draft, undo).useAgain(restored))
        // With leftOut at 2, the line ends "2 rows are no longer in the table and were left out."
        outcome = "The message from the log is back, to send again. The time is taken when you copy or share it." +
            if (leftOut == 0) "" else when (leftOut) {
                1 -> " 1 row is no longer in the table and was left out."
                else -> " $leftOut rows are no longer in the table and were left out."
            }
    }

    /** From the log: decode what was kept against the table as it is now. */
    fun useAgain(context: Context, pieces: String, then: () -> Unit) {
        // The application context keeps the coroutine from holding on to an Activity.
        val app = context.applicationContext
        background.launch {
            // If the snapshot throws, the coroutine ends quietly and then is never called.
            val ids = runCatching { TableEditor.get(app).snapshot().rows.map { it.recordId }.toSet() }.getOrNull() ?: return@launch
            // An undecodable log entry also ends here, with no draft change and no message.
            val restored = PiecesCodec.decode(pieces, ids) ?: return@launch
            main.post {
                // The composer comes forward first, then the draft is taken.
                then()
                useAgain(restored.draft, restored.leftOut)
            }
        }
    }

    fun undoNow() {
        // Without a pending undo there is nothing to bring back.
        if (undo == null) return
        outcome = ""
        take(MessageBuilder(draft, undo).undoNow())
    }

    /**
     * The only path that can set a non-null undo. The earlier timeout is removed before a new one
     * is posted, so two clears 5 seconds apart keep undo until 8 seconds after the second.
     */
    private fun take(next: MessageBuilder) {
        draft = next.draft
        setUndo(next.undo)
        main.removeCallbacks(undoTimeout)
        if (next.undo != null) main.postDelayed(undoTimeout, UNDO_MS)
    }

    /**
     * On expiry, MessageBuilder.expire decides from the current draft and undo what undo becomes.
     */
    private val undoTimeout = Runnable { setUndo(MessageBuilder(draft, undo).expire().undo) }

    private fun dropUndo() {
        if (undo == null) return
        main.removeCallbacks(undoTimeout)
        setUndo(null)
    }

    /** Persisted per device: how this operator chooses to read the preview is not part of a message. */
    fun setPreviewFolded(context: Context, folded: Boolean) {
        setPreviewFolded(folded)
        // apply writes asynchronously, while the in-memory state changes at once.
        prefs(context).edit().putBoolean(PREF_PREVIEW_FOLDED, folded).apply()
    }

    private var loaded = false

    fun load(context: Context) {
        // Runs once per process; later calls keep the in-memory values.
        if (loaded) return
        loaded = true
        setTypedCallsign(prefs(context).getString(PREF_CALLSIGN, null))
        setPreviewFolded(prefs(context).getBoolean(PREF_PREVIEW_FOLDED, false))
    }

    fun setTypedCallsign(context: Context, value: String) {
        // Newlines become spaces and the length is capped at 30; a blank value is held as null and
        // its preference removed.
        val clean = value.replace('\n', ' ').take(CALLSIGN_MAX)
        setTypedCallsign(clean.ifBlank { null })
        prefs(context).edit().apply { if (clean.isBlank()) remove(PREF_CALLSIGN) else putString(PREF_CALLSIGN, clean) }.apply()
    }

    /**
     * Everything a send needs, built from one table snapshot: the text, the meanings
     * of its rows, and the encoded pieces for the log.
     */
    fun outgoing(table: TableSnapshot, now: Long): Outgoing {
        // If two rows share a recordId, associateBy keeps the last one.
        val byId = table.rows.associateBy { it.recordId }
        // Parts and meanings come from the same byId map, so text and meanings describe the same
        // rows.
        val parts = MessageText.parts(draft, byId, table.settings, callsign(), MessageTime.format(now, table.settings.time))
        // keepRows limits the logged pieces to rows still present in the table.
        return Outgoing(MessageText.render(parts, table.settings), MessageText.meanings(draft, byId), PiecesCodec.encode(draft.keepRows(byId.keys)))
    }

    fun copy(context: Context, table: TableSnapshot) {
        // The message time is taken at the moment of copying.
        val out = outgoing(table, System.currentTimeMillis())
        // Empty text is neither copied nor logged.
        if (out.text.isEmpty()) return
        outcome = try {
            context.getSystemService(ClipboardManager::class.java)!!.setPrimaryClip(sensitiveClip(out.text))
            // Logged only after setPrimaryClip returned without throwing.
            log(context, out, "copied", null)
            "Copied to the clipboard."
        } catch (e: RuntimeException) {
            // A refused clipboard is reported, and no copy is logged.
            "The clipboard did not take the message."
        }
    }

    fun share(context: Context, table: TableSnapshot, route: HostRoute) {
        val out = outgoing(table, System.currentTimeMillis())
        if (out.text.isEmpty()) return
        val app = context.applicationContext
        outcome = "Opening the share sheet…"
        // Set once the route has opened the share sheet.
        val launched = AtomicBoolean(false)
        val callback = object : IHostCallback.Stub() {
            override fun onResult(result: Bundle?) {
                val handedOff = result?.getString("result") == "handed_off"
                val target = result?.getString("targetApp")
                // A cancellation counts only once the sheet was opened.
                val cancelled = !handedOff && launched.get() && result?.getString("result") == "cancelled"
                if (handedOff) log(app, out, "shared", target)
                else if (cancelled) log(app, out, "share_sheet", null)
                // For example, handed_off with a blank targetApp gives "Handed to the share
                // sheet."
                val words = when {
                    handedOff && !target.isNullOrBlank() -> "Handed to $target."
                    handedOff -> "Handed to the share sheet."
                    cancelled -> NO_APP_CHOSEN
                    else -> "Not shared."
                }
                // onResult runs off the main thread, so the words are posted.
                main.post { outcome = words }
            }
        }
        // Ask BASTION for the share, then start it through the route.
        background.launch {
            val status = HostRoute.status(route) { host ->
                route.start(host, host.share(out.text, SHARE_SUMMARY, callback))
            }
            // A status of 0 counts as the sheet having opened; any other value is turned into
            // words by shareRefused.
            if (status == 0) launched.set(true) else main.post { outcome = shareRefused(status) }
        }
    }

    /**
     * The words for a status the share route refused with.
     */
    fun shareRefused(status: Int): String = when (status) {
        // Codes not listed here, 2 among them, get the generic retry message.
        1 -> "BASTION is locked."
        3 -> "BASTION does not let EXCHECK share. To allow it: BASTION, Tools, hold EXCHECK's card, Module details."
        else -> "The share sheet could not be opened. Try again."
    }

    private fun log(context: Context, out: Outgoing, via: String, target: String?) {
        background.launch {
            // A failed write is swallowed and leaves the outcome line as it is.
            runCatching { TableEditor.get(context).logMessage(out.text, out.meanings, via, target, out.pieces) }
        }
    }

    /** A plain-text clip marked sensitive, so the system hides its text from clipboard previews. */
    fun sensitiveClip(text: String, label: String = SHARE_SUMMARY): ClipData =
        ClipData.newPlainText(label, text).apply {
            // The flag is the platform's clipboard extra that marks a clip as sensitive.
            description.extras = PersistableBundle().apply { putBoolean("android.content.extra.IS_SENSITIVE", true) }
        }

    /**
     * text is what is sent, meanings describe its rows, and pieces is the encoded draft for the
     * log.
     */
    class Outgoing(val text: String, val meanings: List<String>, val pieces: String)

    /* In saved state: the draft, the search boxes, the search, the sort. The typed
       callsign and the preview's fold keep their own preference, read at load. */

    /** Back to an empty draft, one empty box, no search and the default sort. */
    fun reset() {
        /**
         * Leaves touched, the callsigns and the preview fold as they are.
         */
        draft = MessageDraft()
        boxes.clear()
        boxes.add("")
        search = ""
        sortByName = false
        outcome = ""
        dropUndo()
    }

    fun save(out: Bundle) {
        out.putStringArrayList(SAVED_DRAFT, draft.saved())
        out.putStringArrayList(SAVED_BOXES, ArrayList(boxes))
        out.putString(SAVED_SEARCH, search)
        out.putBoolean(SAVED_SORT, sortByName)
    }

    // Set once the operator has changed anything, so saved state does not write over it.
    private var touched = false

    fun restore(saved: Bundle) {
        // The session outlives the screen: a draft it already holds must not be written over by saved state.
        if (touched) return
        // Also set here, so a second restore does not overwrite the first.
        touched = true
        saved.getStringArrayList(SAVED_DRAFT)?.let { draft = MessageDraft.restored(it) }
        // An empty list is not restored: there is always one box to type in.
        saved.getStringArrayList(SAVED_BOXES)?.take(MAX_BOXES)?.takeIf { it.isNotEmpty() }?.let { boxes.clear(); boxes.addAll(it) }
        search = saved.getString(SAVED_SEARCH, "")
        sortByName = saved.getBoolean(SAVED_SORT, false)
    }

    /**
     * MODE_PRIVATE: the file is readable only by this app.
     */
    private fun prefs(context: Context) = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    private const val PREFS = "excheck_device"
    private const val PREF_CALLSIGN = "callsign"
    private const val PREF_PREVIEW_FOLDED = "preview_folded"
    const val SHARE_SUMMARY = "EXCHECK message"

    private const val SAVED_DRAFT = "excheck.draft"
    private const val SAVED_BOXES = "excheck.boxes"
    private const val SAVED_SEARCH = "excheck.search"
    private const val SAVED_SORT = "excheck.sort"

    // How long an undo is offered.
    const val UNDO_MS = 8_000L
    /**
     * Caps addBox and the number of boxes restore brings back.
     */
    const val MAX_BOXES = 5
    private const val CALLSIGN_MAX = 30

    /**
     * Shown when the sheet opened and the operator chose no app; share still logs the message as
     * share_sheet.
     */
    const val NO_APP_CHOSEN =
        "No app was chosen. Logged all the same: the share sheet's own Copy is not reported."
}
