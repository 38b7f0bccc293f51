/*
 * A stand-in for the host shell BASTION (package com.quamevio.bastion), which can't be had here. It
 * answers the IBastionHost calls a module makes from its own small state: theme tokens, standing
 * (locked, accepted, granted rungs, contract level), identity, host items by kind and id, each
 * record's links, shared texts and registered listeners. Every reply carries a status (0 OK, 1
 * LOCKED, 2 NOT_ACCEPTED, 3 NOT_GRANTED, 6 BAD_REQUEST, 7 CANCELLED, 8 NOT_FOUND, 9 ERROR) worked out
 * from that state and the request. It is not signed by the host's release certificate, so the
 * module's trust check refuses it.
 */
package com.quamevio.bastion.host

import android.app.PendingIntent
import android.os.Bundle
import android.os.IBinder
import com.quamevio.bastion.contract.IBastionHost
import com.quamevio.bastion.contract.IHostCallback
import com.quamevio.bastion.contract.IHostListener

/** The host shell's service as a module reaches it, kept in memory. */
class StandInHost : IBastionHost.Stub() {
    /** Theme colours, ARGB by token name, and whether the theme is dark. */
    val theme = linkedMapOf("primary" to 0xFF1F5F8B.toInt(), "onPrimary" to -1, "background" to -1,
        "onBackground" to 0xFF1A1C1E.toInt(), "surface" to -1, "onSurface" to 0xFF1A1C1E.toInt())
    var dark = false
    var locked = false
    var accepted = true
    /** Contract rungs granted to the module, e.g. "links", "share". */
    val granted = linkedSetOf("links", "share")
    var contractLevel = 2
    var role: String? = "LEAD"
    var callsign: String? = "BASTION-1"
    /** The host's items: title by (kind, id). */
    val items = linkedMapOf<Pair<String, String>, String>()
    /** The module's links as told by setLinks: (kind, id) refs by record id. */
    val links = linkedMapOf<String, List<Pair<String, String>>>()
    /** Texts handed to share, and the app the share sheet hands them to (null: the user cancels). */
    val shared = mutableListOf<String>()
    var shareTo: String? = "Messages"
    /** Items opened, launches started from a panel, back presses handed over, on-screen reports. */
    val opened = mutableListOf<Pair<String, String>>()
    val started = mutableListOf<PendingIntent>()
    var backs = 0
    val onScreen = linkedMapOf<IBinder, Boolean>()
    private val listeners = mutableListOf<IHostListener>()

    override fun registerListener(listener: IHostListener?) { synchronized(listeners) { listener?.let(listeners::add) } }
    override fun unregisterListener(listener: IHostListener?) { synchronized(listeners) { listeners.remove(listener) } }
    override fun reportOnScreen(token: IBinder?, shown: Boolean) { if (token != null) onScreen[token] = shown }

    override fun themeTokens(): Bundle = reply(0).apply { theme.forEach { (k, v) -> putInt(k, v) }; putBoolean("dark", dark) }

    override fun hostInfo(): Bundle = reply(0).apply {
        putBoolean("locked", locked); putBoolean("accepted", accepted)
        putStringArrayList("granted", ArrayList(granted)); putInt("contractLevel", contractLevel)
    }

    override fun identity(): Bundle = reply(standing()).apply {
        if (getInt("status") == 0) { putString("role", role); putString("callsign", callsign) }
    }

    /** The user lets the module in, unless the host is locked; the callback then has the answer. */
    override fun requestAccess(callback: IHostCallback?): Bundle {
        if (locked) return reply(1)
        accepted = true
        callback?.onResult(reply(0))
        return reply(0)
    }

    override fun startFromPanel(intent: PendingIntent?): Bundle {
        if (standing() != 0) return reply(standing())
        val launch = intent ?: return reply(6)
        return try { launch.send(); started += launch; reply(0) } catch (e: PendingIntent.CanceledException) { reply(9) }
    }

    override fun panelBack(): Bundle = reply(standing()).also { if (standing() == 0) backs++ }

    override fun resolve(refs: Bundle?): Bundle {
        if (standing("links") != 0) return reply(standing("links"))
        val asked = refs?.let(::refsIn) ?: return reply(6)
        return reply(0).apply {
            putParcelableArrayList("items", ArrayList(asked.map { ref ->
                Bundle().apply {
                    putString("kind", ref.first); putString("id", ref.second)
                    putString("title", items[ref]); putBoolean("exists", ref in items)
                }
            }))
        }
    }

    override fun open(ref: Bundle?): Bundle {
        if (standing("links") != 0) return reply(standing("links"))
        val item = ref?.let(::refOf) ?: return reply(6)
        if (item !in items) return reply(8)
        opened += item
        return reply(0)
    }

    /** The screen for a missing item: it is there again ("opened"), or the user drops the link ("remove"). */
    override fun missingItemScreen(ref: Bundle?, title: String?, editable: Boolean, callback: IHostCallback?): Bundle {
        if (standing("links") != 0) return reply(standing("links"))
        val item = ref?.let(::refOf) ?: return reply(6)
        val result = if (item in items) "opened" else if (editable) "remove" else null
        callback?.onResult(if (result == null) reply(7) else reply(0).apply { putString("result", result) })
        return reply(0)
    }

    /** The picker: the first item of [kind], or nothing picked (7) when the host has none. */
    override fun pickHostItem(kind: String?, callback: IHostCallback?): Bundle {
        if (standing("links") != 0) return reply(standing("links"))
        if (kind == null) return reply(6)
        val picked = items.entries.firstOrNull { it.key.first == kind }
        callback?.onResult(if (picked == null) reply(7) else reply(0).apply {
            putString("kind", kind); putString("id", picked.key.second); putString("title", picked.value)
        })
        return reply(0)
    }

    override fun setLinks(recordId: String?, refs: Bundle?): Bundle {
        if (standing("links") != 0) return reply(standing("links"))
        val told = refs?.let(::refsIn) ?: return reply(6)
        if (recordId == null) return reply(6)
        if (told.isEmpty()) links.remove(recordId) else links[recordId] = told
        return reply(0)
    }

    override fun forgetLinks(): Bundle {
        if (standing("links") != 0) return reply(standing("links"))
        links.clear()
        return reply(0)
    }

    /** Keeps the text and answers as the share sheet would: handed to [shareTo], or cancelled. */
    override fun share(text: String?, summary: String?, callback: IHostCallback?): Bundle {
        if (standing("share") != 0) return reply(standing("share"))
        if (text.isNullOrEmpty()) return reply(6)
        shared += text
        callback?.onResult(reply(0).apply {
            putString("result", if (shareTo == null) "cancelled" else "handed_off"); putString("targetApp", shareTo)
        })
        return reply(0)
    }

    /** Locks the host and tells the listeners. */
    fun lock() { locked = true; send(Bundle().apply { putString("event", "locked") }) }

    /** Removes an item, drops it from every record's links and tells the listeners why. */
    fun removeItem(kind: String, id: String, reason: String?) {
        items.remove(kind to id)
        links.replaceAll { _, refs -> refs - (kind to id) }
        send(Bundle().apply { putString("event", "link_removed"); putString("kind", kind); putString("id", id); putString("reason", reason) })
    }

    /** The sender withdrew the data with [dataId]; the listeners hear of it. */
    fun withdraw(dataId: String, at: Long) =
        send(Bundle().apply { putString("event", "data_withdrawn"); putString("dataId", dataId); putLong("at", at) })

    private fun send(event: Bundle) = synchronized(listeners) { listeners.toList() }.forEach { it.onHostEvent(event) }

    /** 0 when the module may be served, else why not: locked, not let in, or the rung not granted. */
    private fun standing(rung: String? = null): Int = when {
        locked -> 1
        !accepted -> 2
        rung != null && rung !in granted -> 3
        else -> 0
    }

    private fun reply(status: Int) = Bundle().apply { putInt("status", status) }

    private fun refOf(b: Bundle): Pair<String, String>? {
        return (b.getString("kind") ?: return null) to (b.getString("id") ?: return null)
    }

    @Suppress("DEPRECATION")
    private fun refsIn(b: Bundle): List<Pair<String, String>>? {
        return b.getParcelableArrayList<Bundle>("refs")?.map { refOf(it) ?: return null }
    }
}
