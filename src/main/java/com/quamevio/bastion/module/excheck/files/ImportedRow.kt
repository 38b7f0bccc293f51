package com.quamevio.bastion.module.excheck.files

import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.LinkRef

/**
 * One row of an import's result. [links] is null when the row brings no links of its own, so the
 * links it has stay untouched.
 */
data class ImportedRow(
    val key: Key,
    val meaning: String,
    val links: List<LinkRef>?,
) {
    /** The key's record id, without any slot prefix. */
    val recordId: String get() = key.recordId
}
