/*
 * Converts between Android Bundles and EXCHECK's types for the Contract exchange: outgoing
 * requests wrap LinkRef values as kind/id bundles, and replies are read through status, ok,
 * callsignIn and resolvedIn. The reply readers treat a missing key as failure or absence rather
 * than throwing, and statusName turns the numeric codes into labels for messages.
 */
package com.quamevio.bastion.module.excheck

import android.os.Build
import android.os.Bundle

import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.LinkState

/*
 * EXCHECK's side of the Contract's wire: the bundles it sends and the replies it reads.
 */

/** The outcome code of a reply; a missing code reads as ERROR (9). */
val Bundle.status: Int get() = getInt("status", 9)

/** Whether the reply is OK. Strict: a missing status is not OK. */
val Bundle.ok: Boolean get() = status == 0

/** The other side's callsign, taken from an OK reply only; blank counts as none. */
internal val callsignIn: Bundle.() -> String? = {
    takeIf { it.ok }?.getString("callsign")?.takeIf { it.isNotBlank() } }

/** A reply that carries only a status code. */
internal fun statusOnly(status: Int): Bundle = Bundle().apply { putInt("status", status) }

/** A reference, as the wire carries one. */
internal fun refBundle(ref: LinkRef): Bundle = Bundle().apply {
    // The keys kind and id are the same ones resolvedIn reads back, so a reference keeps its field
    // names in both directions.
    putString("kind", ref.kind)
    putString("id", ref.id)
}

/** A list of references, under `refs`. */
internal fun refsBundle(refs: List<LinkRef>): Bundle = Bundle().apply {
    // Each ref becomes its own Bundle, collected into an ArrayList because putParcelableArrayList
    // takes that type.
    putParcelableArrayList("refs", ArrayList(refs.map(::refBundle)))
}

/**
 * The resolve answer, read back into link states.
 *
 * `kind` and `id` are required; an entry without either is dropped rather than thrown. A blank `title`
 * counts as none.
 */
internal fun resolvedIn(answer: Bundle): List<LinkState> {
    // The typed getter exists from API 33, and older releases only have the deprecated one. A
    // missing items key gives null, which orEmpty turns into an empty list.
    val items = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
        answer.getParcelableArrayList("items", Bundle::class.java)
    } else {
        @Suppress("DEPRECATION") answer.getParcelableArrayList<Bundle>("items")
    }.orEmpty()
    return items.mapNotNull { b ->
        val kind = b.getString("kind") ?: return@mapNotNull null
        val id = b.getString("id") ?: return@mapNotNull null
        // getBoolean without a default reads a missing exists flag as false.
        LinkState(
            ref = LinkRef(kind, id),
            title = b.getString("title")?.takeIf { it.isNotBlank() },
            onDevice = b.getBoolean("exists"),
        )
    }
}

/** A readable name for a status code, for messages; unknown codes read as "status N". */
fun statusName(status: Int): String = when (status) {
    // 0 is the code ok tests for, and 9 is the default that status returns when the code is
    // missing.
    0 -> "OK"
    1 -> "LOCKED"
    2 -> "NOT_ACCEPTED"
    3 -> "NOT_GRANTED"
    4 -> "REFUSED"
    5 -> "UNSUPPORTED"
    6 -> "BAD_REQUEST"
    7 -> "CANCELLED"
    8 -> "NOT_FOUND"
    9 -> "ERROR"
    else -> "status $status"
}
