package com.quamevio.bastion.module.excheck.table

/**
 * What the app says about a key being proposed, and the rows that stand beside it.
 */
data class Verdict(
    val refusal: Refusal?,
    val key: Key?,
    val meaning: String?,
    val warnings: List<Warning>,
    /** The row this key would overwrite, if any. */
    val existing: TableRow?,
)
