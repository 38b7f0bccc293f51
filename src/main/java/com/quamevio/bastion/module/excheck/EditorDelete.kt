/*
 * Deletes one row by record id under the host's access rights, reports the outcome inside a block
 * posted to EditorSession.main, then settles pending links for the route.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import com.quamevio.bastion.module.excheck.table.Outcome

/** Delete one row the caller is permitted to delete. */
internal class EditorDelete(
    private val context: Context,
    private val recordId: String,
    private val route: HostRoute?,
) {
    suspend fun run() {
        val result =
            EditorSession.editor(context)
                .delete(
                    HostFacts.access,
                    recordId,
                )
        EditorSession.main.post {
            // The card is kept on a refusal and cleared otherwise.
            if (result !is Outcome.Refused) EditorSession.clearCard()
            // A Deleted outcome names the removed row's key text, a Refused one shows its refusal
            // message, and any other outcome leaves an empty message.
            EditorSession.outcome =
                when (result) {
                    is Outcome.Deleted -> "Deleted ${result.row.key.text}."
                    else -> (result as? Outcome.Refused)?.refusal?.message ?: ""
                }
        }
        // Settle any links still pending for the route.
        route?.let { LinkSession.unlinkPending(context, it) }
    }
}
