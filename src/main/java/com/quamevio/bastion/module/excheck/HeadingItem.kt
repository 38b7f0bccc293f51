package com.quamevio.bastion.module.excheck

/**
 * One heading and the action behind it. [tag] is a handle kept separate from the display [label].
 */
internal class HeadingItem(val label: String, val tag: String, val action: () -> Unit)
