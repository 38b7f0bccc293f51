package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.data.HeldInfo
import com.quamevio.bastion.module.excheck.data.ReleaseRow

/**
 * What the UI reads of the release state: the row counts of the own and the incoming table, the releases per slot,
 * and the held table, if any.
 */
data class ReleaseView(
    val ownRows: Int = 0,
    val incomingRows: Int = 0,
    val releases: Map<Slot, ReleaseRow> = emptyMap(),
    val held: HeldInfo? = null,
)
