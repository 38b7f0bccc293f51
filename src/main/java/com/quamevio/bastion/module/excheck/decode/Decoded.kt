package com.quamevio.bastion.module.excheck.decode

/** The whole input, read as a list of fields. */
data class Decoded(
    val fields: List<DecodedField>,
    /** Whether the reading was cut short. */
    val truncated: Boolean,
)
