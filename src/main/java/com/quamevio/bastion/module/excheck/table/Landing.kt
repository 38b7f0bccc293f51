package com.quamevio.bastion.module.excheck.table

/** Where an accepted entry lands, and whether it counts as a change to its own table. */
data class Landing(val slot: Slot, val held: Boolean)
