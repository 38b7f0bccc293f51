/*
 * Keeps a bounded log of host events that can be read from any thread, and passes two event kinds
 * on to other parts of the module before recording them. add records the event type with kind and
 * id, drops the oldest entries beyond MAX and then fires onChanged; all returns a copy.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import android.os.Bundle

import java.util.concurrent.CopyOnWriteArrayList

/**
 * Events BASTION raised, kept where anyone can look at them. Only the last [MAX] are kept.
 */
object HostEvents {
    data class Entry(val via: String, val event: String, val kind: String?, val id: String?)

    const val VIA_LISTENER = "listener"
    const val VIA_SERVICE = "service"

    private const val MAX = 50

    /**
     * Copy-on-write lets add run on binder threads while all copies the list elsewhere; each
     * change copies the whole array, which MAX keeps small.
     */
    private val entries = CopyOnWriteArrayList<Entry>()

    /** Invoked on every new entry. */
    @Volatile var onChanged: (() -> Unit)? = null

    fun add(context: Context, via: String, event: Bundle) {
        // A bundle without an event string is neither passed on nor recorded.
        val kind = event.getString("event") ?: return

        // A removed link is passed on to the link session as well as recorded.
        if (kind == "link_removed") {
            val linkKind = event.getString("kind")
            val linkId = event.getString("id")
            // A link_removed event that lacks kind or id is only recorded.
            if (linkKind != null && linkId != null) {
                LinkSession.linkRemoved(
                    context, linkKind, linkId, event.getString("reason"),
                )
            }
        }

        // Withdrawn data is handed to the module's data store.
        if (kind == "data_withdrawn") ModuleData.withdrawn(context, event)
        entries.add(
            Entry(
                via = via,
                event = kind,
                kind = event.getString("kind"),
                id = event.getString("id"),
            ),
        )
        // Removes from the front, so with 51 entries the oldest one is dropped.
        while (entries.size > MAX) entries.removeAt(0)
        // Runs on the thread that called add.
        onChanged?.invoke()
    }

    fun all(): List<Entry> = entries.toList()
}
