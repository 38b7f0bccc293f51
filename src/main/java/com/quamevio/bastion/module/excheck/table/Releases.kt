/*
 * Withdraws the open releases of a data set, and turns three kinds of release record into
 * ReleaseSource values for the log text. withdrawn reads the release rows and the held row from
 * dao. It stores each changed row and logs it through the editor of its slot. The source() mappers
 * supply the wording that ReleaseWords builds from.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.data.HeldInfo
import com.quamevio.bastion.module.excheck.data.HeldRow
import com.quamevio.bastion.module.excheck.data.LogLine
import com.quamevio.bastion.module.excheck.data.ReleaseRow

/**
 * Withdraws every open release of [dataId]: each one is stored again with its withdrawal time ([at], or now when
 * absent) and logged on the editor of its slot. A held release of the same data set is deleted and logged on
 * [Slot.OWN].
 *
 * Returns the slots of the withdrawn releases; empty for a blank [dataId].
 */
suspend fun Releases.withdrawn(dataId: String?, at: Long?): List<Slot> {
    if (dataId == null || dataId.isBlank()) return emptyList()

    val now = clock().toLong()
    val ending = at ?: now
    // Rows that already carry a withdrawal time are left out, so a second call for the same data
    // set finds nothing open and returns an empty list.
    val afterLife = dao.releases().filter { it.dataId == dataId && it.withdrawnAt == null }
    // A row whose slot text Slot.of does not map is skipped: it is neither stored nor logged, and
    // it stays open.
    val slots = afterLife.mapNotNull { open ->
        val slot = Slot.of(open.slot) ?: return@mapNotNull null
        // the ending is built once, so that the stored row and the log line carry the same time
        dao.putRelease(open.copy(withdrawnAt = ending))
        // The entry is stamped with now, while its text names ending; with at = 1000 and a clock
        // of 5000, the row holds 1000 and the line is dated 5000.
        editor(slot).log(LogLine(at = now, kind = "withdrawn", text = ReleaseWords.withdrawnLine(open.source(), ending)))
        slot
    }
    val held = dao.held() ?: return slots
    if (held.dataId != dataId) return slots
    dao.deleteHeld()
    editor(Slot.OWN).log(LogLine(at = now, kind = "withdrawn", text = ReleaseWords.heldWithdrawnLine(held.source(), ending)))
    return slots
}

fun ReleaseRow.source(): ReleaseSource = ReleaseSource(
    lane = origin.takeIf { it != "file" },
    callsign = callsign,
    role = role,
    team = team,
    releasedAt = releasedAt,
)

fun HeldRow.source(): ReleaseSource = ReleaseSource(lane, callsign, role, team, releasedAt)

fun HeldInfo.source(): ReleaseSource = ReleaseSource(lane, callsign, role, team, releasedAt)
