package com.quamevio.bastion.module.excheck.table

/**
 * A message shown beside the editor, together with the rows it concerns.
 */
data class Warning(
    val message: String,
    /** Texts of the rows the warning is about. */
    val rows: List<String>,
)
