package com.quamevio.bastion.module.excheck.table

/** The report's counts. */
data class ReleaseCounts(val added: Int, val changed: Int, val removed: Int, val unchanged: Int)
