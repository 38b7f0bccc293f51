package com.quamevio.bastion.module.excheck.table

/** The pointer under a link: a typed reference to something that lives elsewhere. */
data class LinkRef(val kind: String, val id: String)
