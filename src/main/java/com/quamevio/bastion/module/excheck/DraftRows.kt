/*
 * Trims the message draft to the rows whose record ids are still in the snapshot.
 */
package com.quamevio.bastion.module.excheck

import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.TableSnapshot

fun keepDraftRows(snapshot: TableSnapshot) {
    val current = MessageSession.draft
    val kept = current.keepRows(snapshot.rows.map { it.recordId }.toSet())
    // A change is published only when trimming actually altered the draft.
    if (kept != MessageSession.draft) MessageSession.change(kept)
}
