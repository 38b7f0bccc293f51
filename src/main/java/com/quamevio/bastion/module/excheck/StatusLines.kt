/*
 * Resets the outcome text of the message, log and editor sessions together, so one call leaves
 * none of the three showing an old status.
 */
package com.quamevio.bastion.module.excheck

import com.quamevio.bastion.module.excheck.log.LogSession
import com.quamevio.bastion.module.excheck.message.MessageSession

/**
 * Clears every feature's status line at once.
 */
object StatusLines {
    fun clearAll() {
        MessageSession.outcome = ""
        LogSession.outcome = ""
        EditorSession.outcome = ""
    }
}
