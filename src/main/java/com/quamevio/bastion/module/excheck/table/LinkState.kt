/*
 * Pairs a ref with its title and presence check, as LinkRules reads them for icons and the menu.
 */
package com.quamevio.bastion.module.excheck.table

data class LinkState(
    val ref: LinkRef,
    val title: String? = null,
    /** Whether the target was found on this device; null means it was not checked. */
    val onDevice: Boolean? = null,
)
