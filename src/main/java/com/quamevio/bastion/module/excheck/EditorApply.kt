/*
 * Applies a pending import by one of three EditorSession paths, chosen by edit access and the
 * import's origin. When that path returns a message, it refreshes Tables, clears the session's
 * import state and publishes the message inside a block posted to EditorSession.main. Pending
 * links for the route are settled last.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context
import com.quamevio.bastion.module.excheck.table.Tables

/** Apply a pending import to the table. */
internal class EditorApply(
    private val app: Context?,
    private val now: EditorSession.Import,
    private val route: HostRoute?,
) {
    /** Write the import, or take it on the host's own overrides when the
     *  account has no permission to write the local table. */
    suspend fun run() {
        // A HELD import without a merge plan is restored by replacing the
        // table outright instead of resolving it against the local one.
        val message = when {
            !HostFacts.access.canEdit -> EditorSession.memberLoad(app!!, now)
            now.origin == EditorSession.Origin.HELD && now.mergePlan == null ->
                EditorSession.heldReplace(app!!)
            else -> EditorSession.applyToOwn(app!!, now, route)
        } ?: return
        // Reached only with a non-null message; a null result returns before the refresh, the
        // reset and the link settling.
        Tables.refresh(app)
        EditorSession.main.post {
            EditorSession.import = null
            EditorSession.choices.clear()
            EditorSession.linkPicks.clear()
            EditorSession.outcome = message
        }
        // Settle any links still pending for the route.
        route?.let { LinkSession.unlinkPending(app, it) }
    }
}
