package com.quamevio.bastion.module.excheck.data

// A link of the given `kind` between a host and a record.

data class LinkRow(
    val recordId: String,
    val kind: String,
    val hostId: String,
)
