/*
 * Settles a record's pending unlink through the TableEditor's dao.
 */
package com.quamevio.bastion.module.excheck.table

/** Clears the pending unlink unless the record's links changed since [told] was read. */
internal suspend fun TableEditor.doneUnlinkIfUnchanged(told: List<LinkRef>?, recordId: String) {
    // A null told skips the comparison and clears the unlink.
    if (told == null || linksOf(recordId) == told) dao.donePendingUnlink(recordId)
}
