package com.quamevio.bastion.module.excheck.files

/**
 * One setting on which this device's table and another table disagree.
 */
data class SettingDifference(
    val name: SettingName,
    val mine: String,
    val theirs: String,
    val mineSample: String,
    val theirsSample: String,
    val fromTables: Boolean,
)
