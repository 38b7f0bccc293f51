package com.quamevio.bastion.module.excheck.table

/** One thing a row may carry: what it refers to, and whether it is actually here, so the
 *  icon can say so before anyone taps it. */
data class LinkIcon(val kind: LinkKind, val onDevice: Boolean)
