/*
 * Clears rows through the editor under the host's access rights, turns the Outcome into a message
 * inside a block posted to EditorSession.main, then settles pending links for the route.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import com.quamevio.bastion.module.excheck.table.Outcome

/** Clear every row the caller may clear and report the result. */
internal class EditorClearAll(
    private val context: Context,
    private val route: HostRoute?,
) {
    suspend fun run() {
        val result =
            EditorSession.editor(context).clear(HostFacts.access)
        EditorSession.main.post {
            // The card is kept on a refusal and cleared otherwise.
            if (result !is Outcome.Refused) EditorSession.clearCard()
            // Any Outcome other than Cleared or Refused reads as an empty table; for example, 1
            // cleared row gives "Cleared 1 row." and 2 give "Cleared 2 rows."
            EditorSession.outcome =
                when (result) {
                    is Outcome.Cleared ->
                        "Cleared ${result.rows} ${if (result.rows == 1) "row" else "rows"}."
                    is Outcome.Refused -> result.refusal.message
                    else -> "The table is empty already."
                }
        }
        // Settle any links still pending for the route.
        route?.let { LinkSession.unlinkPending(context, it) }
    }
}
