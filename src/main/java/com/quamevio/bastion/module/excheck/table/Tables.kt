/*
 * Keeps the local role and the active table slot in private shared preferences and mirrors them
 * into Compose state that screens observe. Reads always go to preferences, and the active slot
 * falls back to a count-based default from the mappings table when nothing was chosen. Writers
 * persist first and then publish through a main-looper handler, so the observable state is only
 * ever assigned on the main thread. choose logs a switch line into both slots' logs and then calls
 * refresh, which reopens TableAccess only when the shown slot actually changes.
 */
package com.quamevio.bastion.module.excheck.table

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.quamevio.bastion.module.excheck.data.ExcheckDatabase
import com.quamevio.bastion.module.excheck.data.LogLine
import com.quamevio.bastion.module.excheck.data.TableAccess

/**
 * Which role we are and which table slot is active. Both are kept in shared preferences and
 * mirrored into observable state for the screens.
 */
object Tables {
    private const val PREFS = "excheck_tables"
    private const val KEY_ROLE = "role"
    private const val KEY_ACTIVE = "active"

    /** The role shown by the screens; `null` until one has been seen. */
    var shownRole: Role? by mutableStateOf(null)
        private set

    /**
     * The table the screens are bound to. It is the *resolved* active table, not the chosen one,
     * because the two differ on a fresh install.
     */
    var shownActive: Slot by mutableStateOf(Slot.OWN)
        private set

    private fun prefs(context: Context): SharedPreferences =
        context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /** Which role we are, or `null` if it has not yet been learned. */
    fun role(context: Context): Role? =
        Role.of(prefs(context).getString(KEY_ROLE, null))

    /**
     * Record the role a contract names, if it is one of the table roles, and show it. Roles that
     * map to `null` are ignored.
     */
    fun rememberRole(context: Context, contractRole: String?) {
        val role = Role.of(contractRole) ?: return
        // The raw contract string is stored, and only when it differs from the stored value, so a
        // repeated role causes no preference write.
        if (prefs(context).getString(KEY_ROLE, null) != contractRole) {
            prefs(context).edit().putString(KEY_ROLE, contractRole).apply()
        }
        // Posted rather than assigned so callers on any thread can use this; the state is set even
        // when nothing was written.
        main.post { shownRole = role }
    }

    /** The slot chosen last, or `null` if none ever was. */
    fun chosen(context: Context): Slot? =
        Slot.of(prefs(context).getString(KEY_ACTIVE, null))

    /**
     * The active slot, falling back to a default based on how many mappings each slot holds when
     * none was chosen.
     */
    fun active(context: Context): Slot {
        // An explicit choice always wins, so the mapping counts are only queried when no slot was
        // ever chosen.
        chosen(context)?.let { return it }
        return SlotNames.defaultActive(count(context, Slot.OWN), count(context, Slot.INCOMING))
    }

    /** Number of mappings stored in [slot]. */
    private fun count(context: Context, slot: Slot): Int =
        ExcheckDatabase.get(context).openHelper.readableDatabase
            .query("SELECT COUNT(*) FROM mappings WHERE slot = ?",
                   arrayOf(slot.stored)).use { c ->
                if (c.moveToFirst()) c.getInt(0) else 0
            }

    /**
     * Re-reads the role and the active slot and publishes them on the main thread, reopening the
     * table access when the active slot changed. Whatever changes the active slot calls this
     * afterwards.
     */
    fun refresh(context: Context) {
        val app = context.applicationContext
        // If resolving the slot throws, for example from the database query, nothing is published,
        // not even the role.
        val active = runCatching { active(app) }.getOrNull() ?: return
        val role = role(app)
        main.post {
            shownRole = role
            // Comparing first means an unchanged slot never reopens table access.
            if (shownActive != active) { shownActive = active; TableAccess.reopen() }
        }
    }

    /**
     * Makes [slot] the active table and, if it differs from the previous one, writes the switch
     * into the log of both slots.
     */
    suspend fun choose(context: Context, slot: Slot) {
        val app = context.applicationContext
        // Read before the write below, so from is the previously resolved slot, including the
        // count-based default.
        val from = active(app)
        prefs(app).edit().putString(KEY_ACTIVE, slot.stored).apply()
        // With the same slot no log lines are written, but refresh still runs.
        if (from == slot) { refresh(app); return }

        val role = role(app)
        val toLabel = SlotNames.label(slot, role)
        val fromLabel = SlotNames.label(from, role)
        // One timestamp is shared by both log lines and the bodies built for them.
        val now = System.currentTimeMillis()
        TableEditor.of(app, slot).log(
            LogLine(kind = "switched", at = now,
                    summary = SwitchLines.into(toLabel, fromLabel, now)))
        TableEditor.of(app, from).log(
            LogLine(kind = "switched", at = now,
                    summary = SwitchLines.outOf(toLabel, fromLabel, now)))
        refresh(app)
    }

    fun forgetForTest(context: Context) { prefs(context).edit().clear().commit(); main.post { shownRole = null } }

    private val main = Handler(Looper.getMainLooper())
}
