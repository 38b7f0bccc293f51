/*
 * Holds the link UI state and carries out every link operation between EXCHECK's local tables and
 * the BASTION host. Composables read the snapshot fields and `known`, and call the action methods.
 * Each action queues its host call and table write on a single background worker, then posts
 * results and messages back to the main thread. Changes are sent to the host before the local
 * table is written. Removed records and an owed "forget" are handed to the host later by
 * `unlinkPending`, which keeps anything refused pending for its next pass.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.AccessRule
import com.quamevio.bastion.module.excheck.table.LinkKind
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.LinkRemovedRule
import com.quamevio.bastion.module.excheck.table.LinkRules
import com.quamevio.bastion.module.excheck.table.LinkState
import com.quamevio.bastion.module.excheck.table.Outcome
import com.quamevio.bastion.module.excheck.table.Slot
import com.quamevio.bastion.module.excheck.table.TableEditor
import com.quamevio.bastion.module.excheck.table.Tables
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Everything Links do besides drawing: this moves the BASTION host's keys and answers.
 *
 * EXCHECK keeps its own copy of each record's link set. A change EXCHECK makes is told to
 * BASTION first and only then written locally; a removal BASTION reports arrives through
 * [linkRemoved].
 *
 * `known` holds what we have been told about each linked item. It is an app-process
 * singleton, so it outlives a tab switch; it is filled by [refresh] and the picker.
 */
object LinkSession {

    /** Shared preferences file for link bookkeeping. */
    private const val PREFS = "excheck_links"

    /** Whether the user asked BASTION to forget this app's links. Latches in [forgetOwed] and
     *  clears only once BASTION confirms, at the next [unlinkPending]. */
    private const val KEY_FORGET_OWED = "forget_owed"

    /** What we know about each linked item, keyed by ref. */
    val known = mutableStateMapOf<LinkRef, LinkState>()

    /** The RowMenu that is open, by its key (one at a time). */
    var menuRow by mutableStateOf<String?>(null)

    /** The row whose link list is open. */
    var linksRow by mutableStateOf<String?>(null)

    /**
     * Row key whose delete is in progress; `delete`, `toggleMenu` and `closeOne` clear it, and it
     * counts toward `somethingOpen`.
     */
    var deleteRow by mutableStateOf<String?>(null)

    /** The record the table is asked to find; set by [findInTable], which also clears the search. */
    var findRequest by mutableStateOf<String?>(null)

    /** The record the table shows highlighted. */
    var highlighted by mutableStateOf<String?>(null)

    /**
     * True while a menu, link list or delete is showing; `findRequest` and `highlighted` do not
     * count.
     */
    val somethingOpen: Boolean get() = menuRow != null || linksRow != null || deleteRow != null

    /** The state a ref renders as. An unknown ref is not resolved yet. */
    fun state(ref: LinkRef): LinkState = known[ref] ?: LinkState(ref)

    /**
     * Opening a menu closes the link list and delete prompt, so only one of the three stays open;
     * calling it twice with the same key closes the menu.
     */
    fun toggleMenu(key: String) {
        menuRow = if (menuRow == key) null else key
        linksRow = null; deleteRow = null
    }

    /** Closes one open thing at a time; false when nothing was open. */
    fun closeOne(): Boolean = when {
        // The order sets priority: the menu closes first, then the delete prompt, then the link
        // list, so a repeated back press peels them off in that order.
        menuRow != null -> { menuRow = null; true }
        deleteRow != null -> { deleteRow = null; true }
        linksRow != null -> { linksRow = null; true }
        else -> false
    }

    /**
     * Closes any menu and empties the shared search before posting the request, so the table gets
     * the record id with no search text set.
     */
    fun findInTable(recordId: String) {
        menuRow = null
        MessageSession.search = ""
        findRequest = recordId
    }

    /** Main thread, for writes to snapshot state. */
    private val main = Handler(Looper.getMainLooper())

    /** One worker: host calls and table writes run one at a time, off the main thread. */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /**
     * Ask BASTION what these items are named and whether they still exist, in one bulk call.
     *
     * A failure leaves [known] untouched: the last answer stands until one says otherwise.
     */
    fun refresh(route: HostRoute, refs: Collection<LinkRef>) {
        // Duplicate refs are asked once, and an empty collection makes no host call at all.
        val asked = refs.distinct()
        if (asked.isEmpty()) return
        background.launch {
            // A thrown call or a null bundle ends the job quietly; so does a bundle that is not
            // ok, on the next line.
            val out = runCatching { route.call { it.resolve(refsBundle(asked)) } }.getOrNull() ?: return@launch
            if (!out.ok) return@launch
            val resolved = resolvedIn(out)
            // `known` is snapshot state, so the merge is posted to the main thread rather than
            // written from the worker.
            main.post {
                resolved.forEach { state ->
                    // An answer without a title keeps the title we already had.
                    val stillTitle = if (state.title == null) known[state.ref]?.title else state.title
                    // Example: `known` holds a ref titled "Plan" and the answer has a null title;
                    // the stored state is the answer with title "Plan" restored.
                    known[state.ref] = state.copy(title = stillTitle)
                }
            }
        }
    }

    /** Open the item inside BASTION. */
    fun open(route: HostRoute, ref: LinkRef) {
        menuRow = null
        background.launch {
            // A status of 0 gives an empty message; other statuses pick their words below.
            val s = HostRoute.status(route) { host -> route.start(host, host.open(refBundle(ref))) }
            val words = when (s) {
                0 -> ""
                3 -> "Links are not allowed for EXCHECK in BASTION. To allow them: BASTION, Tools, hold EXCHECK's card, Module details."
                // Uses the kind's noun when `LinkKind.of` recognises the stored kind, else the
                // word "item".
                8 -> "This ${LinkKind.of(ref.kind)?.noun ?: "item"} is not on this device."
                else -> "BASTION could not open it. Try again."
            }
            main.post {
                MessageSession.outcome = words
                // Only status 8 marks the item absent in `known`; other statuses change nothing
                // there.
                if (s == 8) known[ref] = state(ref).copy(onDevice = false)
            }
        }
    }

    /**
     * The linked item is gone: BASTION's missing-item screen offers the choice. "remove" is
     * honoured only when [editable]; "opened" marks the item present again and re-asks.
     *
     * [recordId] is the record whose link this severs.
     */
    fun missing(context: Context, route: HostRoute, recordId: String, ref: LinkRef, editable: Boolean) {
        // The callback and the later `change` use the application context, not the one passed in.
        val app = context.applicationContext
        menuRow = null
        // The title goes to the host flattened to one line and cut to `MISSING_TITLE_MAX`
        // characters; it is null when no title is known yet.
        val title = state(ref).title?.replace('\n', ' ')?.take(MISSING_TITLE_MAX)
        val down = object : IHostCallback.Stub() {
            override fun onResult(out: Bundle?) {
                // A null bundle, a bundle that is not ok, or a missing "result" string is ignored,
                // and so is any result other than the two below.
                val result = out?.takeIf { it.ok }?.getString("result") ?: return
                when (result) {
                    "remove" -> if (editable) change(app, route, recordId) { LinkRules.removed(it, ref) }
                    "opened" -> {
                        // Presence is set optimistically, and the refresh on the next line may
                        // replace it with the host's answer.
                        main.post { known[ref] = state(ref).copy(onDevice = true) } // present again
                        refresh(route, listOf(ref))
                    }
                    else -> Unit
                }
            }
        }
        // Only the screen's launch status is checked here; the user's choice arrives later through
        // `down`.
        background.launch {
            val s = HostRoute.status(route) { host ->
                route.start(host, host.missingItemScreen(refBundle(ref), title, editable, down))
            }
            if (s != 0) main.post { MessageSession.outcome = refusedWords(s) }
        }
    }

    /** Add an item through BASTION's own picker. */
    fun pick(context: Context, route: HostRoute, recordId: String, kind: LinkKind) {
        val app = context.applicationContext
        val down = object : IHostCallback.Stub() {
            override fun onResult(out: Bundle?) {
                // Status 7 means the user picked nothing; a null bundle or any other failure is
                // reported as no answer.
                if (out == null || !out.ok) {
                    val words = if (out != null && out.status == 7) "Nothing was picked."
                    else "BASTION's picker did not answer."
                    main.post { MessageSession.outcome = words }
                    return
                }
                // Without a kind the one asked for stands; without an id there is nothing to link.
                val picked = LinkRef(out.getString("kind") ?: kind.stored, out.getString("id") ?: return)
                // BASTION picked it: it is present by definition, and can say what it is called.
                val title = out.getString("title")
                // The ref enters `known` before `change` runs, so it stays there even if the
                // change is later refused.
                main.post { known[picked] = LinkState(picked, title = title, onDevice = true) }
                change(app, route, recordId) { LinkRules.added(it, picked) }
            }
        }
        background.launch {
            // A nonzero launch status shows the refusal words; otherwise the outcome comes later
            // through `down`.
            val s = HostRoute.status(route) { host -> route.start(host, host.pickHostItem(kind.stored, down)) }
            if (s != 0) main.post { MessageSession.outcome = refusedWords(s) }
        }
    }

    /**
     * Unlike `open` and `missing`, this leaves the open menu alone and goes straight to `change`.
     */
    fun remove(context: Context, route: HostRoute, recordId: String, ref: LinkRef) {
        val app = context.applicationContext
        change(app, route, recordId) { LinkRules.removed(it, ref) }
    }

    /** App context kept by [unlinkPending] for [forgetIfOwed]. */
    @Volatile private var appContext: Context? = null

    /**
     * Changes [recordId]'s link set to what [next] makes of it. BASTION is told first; the
     * local table follows only once BASTION accepted.
     */
    internal fun change(app: Context, route: HostRoute, recordId: String, next: (List<LinkRef>) -> List<LinkRef>) {
        // Every change runs on the single worker, so two quick edits to one record reach the host
        // and the table in call order.
        background.launch {
            val slot = Slot.ofRecordId(recordId)
            // Access is looked up from the record's slot, not from the table that will be written.
            val access = HostFacts.accessFor(slot)
            // Checked before BASTION is told, so a read-only owner never changes BASTION's set.
            if (!access.canEdit) {
                main.post { MessageSession.outcome = AccessRule.readOnlyRefusal(access).message }
                return@launch
            }
            // If the table cannot be opened, the job ends without a message and the host is never
            // told.
            val editor = runCatching { TableEditor.of(app, slot) }.getOrNull() ?: return@launch
            // `next` works on the current local list; for example `LinkRules.added` applied to [a]
            // gives the list sent for the new link.
            val list = next(editor.linksOf(recordId))
            // BASTION first; ours does not move ahead of it.
            val s = HostRoute.status(route) { host -> host.setLinks(recordId, refsBundle(list)).status }
            // Only status 0 counts as acceptance here.
            if (s != 0) {
                // BASTION said no, so the local set stays as it was.
                main.post { MessageSession.outcome = refusedWords(s) }
                return@launch
            }
            // The table write gets the same access value, so it can still return a refusal.
            val out = editor.setLinks(access, recordId, list)
            // Any result other than a refusal clears the outcome message to the empty string.
            main.post { MessageSession.outcome = (out as? Outcome.Refused)?.refusal?.message ?: "" }
        }
    }

    /**
     * Closes the delete prompt and menu at once, before the worker has done anything.
     */
    fun delete(context: Context, route: HostRoute, recordId: String) {
        val app = context.applicationContext
        deleteRow = null; menuRow = null
        background.launch {
            // Resolve the owning table first.
            val slot = Slot.ofRecordId(recordId)
            val editor = runCatching { TableEditor.of(app, slot) }.getOrNull() ?: return@launch
            // Unlike `change`, access is checked only by `editor.delete`, and the host is not
            // asked before the record goes.
            val access = HostFacts.accessFor(slot)
            val out = editor.delete(access, recordId)
            main.post { MessageSession.outcome = when (out) {
                is Outcome.Deleted -> "Deleted ${out.row.key.text}."
                is Outcome.Refused -> out.refusal.message
                else -> ""
            } }
            // The record is gone, so its links are owed an unlink at BASTION too.
            unlinkPending(editor, route)
        }
    }

    /** Sends every owed unlink to BASTION, from the table of [context]. */
    fun unlinkPending(context: Context, route: HostRoute) {
        // Kept for [forgetIfOwed].
        appContext = context.applicationContext
        background.launch {
            // Opens the table with `TableEditor.get` instead of by slot, then runs the pass below
            // on the same worker.
            val editor = runCatching { TableEditor.get(context.applicationContext) }.getOrNull() ?: return@launch
            unlinkPending(editor, route)
        }
    }

    /**
     * The best-effort unlink write-through. Each record's pending mark is dropped only once
     * BASTION answered; the first refusal stops the pass, and what is left stays pending for
     * the next one.
     */
    internal suspend fun unlinkPending(editor: TableEditor, route: HostRoute) {
        // The forget runs before the per-record unlinks, so a confirmed forget re-sends every link
        // before the pending records are sent.
        forgetIfOwed(editor, route)
        for (recordId in editor.pendingUnlinks()) {
            val links = editor.linksOf(recordId)
            // Sends the record's current local link set, as `linksOf` reads it now.
            val s = HostRoute.status(route) { host -> host.setLinks(recordId, refsBundle(links)).status }
            // Status 0 settles the record with the set that was sent; any status other than 0 or 6
            // ends the pass, leaving the rest of the records pending.
            when (s) {
                0 -> editor.unlinkedAtHost(recordId, links)
                // Status 6 also settles the record, without a link set.
                6 -> editor.unlinkedAtHost(recordId)
                else -> return
            }
        }
    }

    /**
     * `commit` writes synchronously, so the flag is on disk before this returns.
     */
    fun forgetOwed(context: Context) {
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean(KEY_FORGET_OWED, true).commit()
    }

    fun isForgetOwed(context: Context): Boolean =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getBoolean(KEY_FORGET_OWED, false)

    /** The owed forget, run once per [unlinkPending] pass rather than once per record.
     *  On confirmation every link is told to BASTION again. */
    private suspend fun forgetIfOwed(editor: TableEditor, route: HostRoute) {
        // Without host link lifecycle support the flag stays set and nothing is sent.
        if (!HostFacts.linkLifecycle) return
        // `appContext` is set only by the Context overload of `unlinkPending`, so a pass started
        // from `delete` before that has run skips the forget.
        val ctx = appContext ?: return
        if (!isForgetOwed(ctx)) return
        // A nonzero status leaves the flag set, so the next pass tries again.
        if (HostRoute.status(route) { it.forgetLinks().status } != 0) return
        // The flag is cleared before `retellAllLinks`, so a failure while re-telling does not ask
        // the host to forget again.
        appContext?.getSharedPreferences(PREFS, Context.MODE_PRIVATE)?.edit()?.putBoolean(KEY_FORGET_OWED, false)?.commit()
        editor.retellAllLinks()
    }

    /** Handles BASTION's report that a link was removed; [LinkRemovedRule] decides whether it
     *  reaches every table, only this app's own table, or nothing. */
    fun linkRemoved(context: Context, kind: String, id: String, reason: String? = null) {
        val ref = LinkRef(kind = kind, id = id)
        val app = context.applicationContext
        // The decision uses both the host's reason, which may be null, and this app's table role.
        when (LinkRemovedRule.action(reason, Tables.role(app))) {
            LinkRemovedRule.Action.EVERYWHERE -> {
                // EVERYWHERE drops the ref from `known` at once; the table cleanup runs later on
                // the worker, and any exception it throws is swallowed.
                main.post { known.remove(ref) }
                background.launch { runCatching { TableEditor.get(app).linkGone(ref) } }
            }
            LinkRemovedRule.Action.OWN_TABLE ->
                background.launch {
                    runCatching {
                        // If `linkRemovedByUser` throws, `Tables.refresh` is skipped, because both
                        // sit inside one `runCatching`.
                        TableEditor.own(app).linkRemovedByUser(ref)
                        Tables.refresh(app)
                    }
                }
            // The report is ignored: neither `known` nor any table changes.
            LinkRemovedRule.Action.NOTHING -> Unit
        }
    }

    /** The words for a host refusal status. */
    internal fun refusedWords(status: Int): String = when (status) {
        // Status 1 has its own words; status 3 reuses the same text as `open`.
        1 -> "BASTION is locked."
        3 -> "Links are not allowed for EXCHECK in BASTION. To allow them: BASTION, Tools, hold EXCHECK's card, Module details."
        7 -> "Nothing was picked."
        else -> "BASTION did not take the change. Try again."
    }

    const val HEADING_MENU: String = "excheck:heading"

    /**
     * Upper bound, in characters, on the title `missing` passes to the host.
     */
    private const val MISSING_TITLE_MAX = 200
}
