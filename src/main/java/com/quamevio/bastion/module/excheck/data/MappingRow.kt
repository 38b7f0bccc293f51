package com.quamevio.bastion.module.excheck.data

/**
 * One row of the mapping table.
 */
data class MappingRow(
    val id: Long = 0L,
    val recordId: String,
    val kind: String,
    val keyText: String,
    val meaning: String,
    val meaningKey: String,
    val position: Long,
    val createdAt: Long,
    val updatedAt: Long,
    /** Table slot this row belongs to; declared last with a default of the own table. */
    val slot: String = "own",
)
