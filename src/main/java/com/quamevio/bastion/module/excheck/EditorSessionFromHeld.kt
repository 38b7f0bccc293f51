/*
 * Takes the held file from Releases and hands it to look tagged HELD; with none held, it only
 * posts a message.
 */
package com.quamevio.bastion.module.excheck

import android.content.Context

import com.quamevio.bastion.module.excheck.table.Releases

/** Looks at the table held for this user, or says that nothing is held any more. */
internal suspend fun EditorSession.fromHeld(app: Context, merging: Boolean) {
    val file = Releases.get(app).heldFile()
    // A null file returns early, so look never runs.
    if (file == null) {
        main.post { outcome = "Nothing is held for you any more." }
        return
    }
    look(app, "the table held for you", file, merging, EditorSession.Origin.HELD)
}
