package com.quamevio.bastion.module.excheck.table

/** One line of a row's ⋮ menu, in the order [LinkRules.menu] gives them. */
sealed interface MenuItem {
    /** Opens a linked host item; [enabled] is false when the item was not found on this device. */
    data class Open(val ref: LinkRef, val label: String, private val onDevice: Boolean) : MenuItem {
        val enabled: Boolean get() = onDevice
    }
    data object FindInTable : MenuItem
    data object Edit : MenuItem
    data object Links : MenuItem
    data object Delete : MenuItem
    /** A line that only tells, such as why links are not offered. */
    data class Note(val text: String) : MenuItem
}
