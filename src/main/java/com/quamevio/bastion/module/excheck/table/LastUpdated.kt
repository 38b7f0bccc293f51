/*
 * Gives the next last_updated value, so a null before stays null while nothing changes.
 */
package com.quamevio.bastion.module.excheck.table

/** `last_updated` moves to [now] only when a change lands; otherwise it keeps its
 *  previous value. */
object LastUpdated {
    fun next(before: Long?, changed: Boolean, now: Long): Long? =
        if (changed) now else before
}
