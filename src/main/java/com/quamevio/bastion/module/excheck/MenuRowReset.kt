/*
 * In compact mode, clears menuRow only when it holds the heading marker; any other value is kept.
 */
package com.quamevio.bastion.module.excheck

fun resetMenuRow(compact: Boolean) {
    if (compact && LinkSession.menuRow == "excheck:heading") LinkSession.menuRow = null
}
