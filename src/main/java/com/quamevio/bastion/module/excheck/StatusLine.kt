/*
 * Holds one status line as Compose state and clears it on the main looper. Each non-empty say gets
 * a mark from StatusRule, and the delayed clear blanks the text only if the rule lets that mark
 * fade.
 */
package com.quamevio.bastion.module.excheck

import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A status line that clears its text [STATUS_MS] after it was said, unless the rule keeps it.
 */
class StatusLine {

    var text by mutableStateOf("")
        private set

    private val rule = StatusRule()
    private val main = Handler(Looper.getMainLooper())

    fun say(line: String) {
        text = line
        // Empty text tells the rule that the line was cleared, and no fade is scheduled.
        if (line.isEmpty()) {
            rule.cleared()
            return
        }
        val said = rule.shown()
        // The callback passes the rule the mark from this say, so the rule decides whether a later
        // say keeps the text.
        main.postDelayed({ if (rule.mayFade(said)) text = "" }, STATUS_MS)
    }

    fun clear() = say("")

    companion object {
        const val STATUS_MS = 6_000L
    }
}
