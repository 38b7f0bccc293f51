package com.quamevio.bastion.module.excheck.data

/**
 * What the screen shows for the log panel.
 *
 * [Unavailable] is a different fact from an empty [Shown] list.
 */
sealed interface LogView {
    /** The log cannot be shown right now. */
    data object Unavailable : LogView

    /** The readable log lines. */
    data class Shown(val lines: List<LogLine>) : LogView
}
