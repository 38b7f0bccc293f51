package com.quamevio.bastion.module.excheck.decode

/** One decoded field, as the pieces found in it. */
data class DecodedField(val pieces: List<Found>) {
    /** Nothing but separators (or nothing at all) was found. */
    val isEmpty: Boolean get() = pieces.all { it is Found.Separator }
}
