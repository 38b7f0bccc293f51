package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.log.LogText

/** Marker lines written into a log when its owner switches tables. */
internal object SwitchLines {
    /** For the table switched to: earlier messages remain in the old table's log. */
    fun into(to: String, from: String, at: Long): String =
        "Switched to $to at ${LogText.time(at)} — earlier messages are in the $from log."

    /** For the table switched from: later messages go to the new table's log. */
    fun outOf(to: String, from: String, at: Long): String =
        "Switched to $to at ${LogText.time(at)} — messages from now on are in the $to log, not this $from log."
}
