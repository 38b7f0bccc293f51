/*
 * Rewrites an existing held_table row from a HeldRow. The query sets all ten columns and finds the
 * row by id, so placeholders 1 to 10 carry the new values and 11 selects the row.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class HeldRowUpdateAdapter : EntityDeleteOrUpdateAdapter<HeldRow>() {
  protected override fun createQuery(): String =
      "UPDATE `held_table` SET `id` = ?,`dataId` = ?,`lane` = ?,`callsign` = ?,`role` = ?,`team` = ?,`releasedAt` = ?,`receivedAt` = ?,`reason` = ?,`content` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: HeldRow) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.dataId)
    // Each nullable field is sent as SQL NULL when absent, which clears the stored value rather
    // than leaving it unchanged.
    val _tmpLane: String? = entity.lane
    if (_tmpLane == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpLane)
    }
    val _tmpCallsign: String? = entity.callsign
    if (_tmpCallsign == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpCallsign)
    }
    val _tmpRole: String? = entity.role
    if (_tmpRole == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpRole)
    }
    val _tmpTeam: String? = entity.team
    if (_tmpTeam == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpTeam)
    }
    val _tmpReleasedAt: Long? = entity.releasedAt
    if (_tmpReleasedAt == null) {
      statement.bindNull(7)
    } else {
      statement.bindLong(7, _tmpReleasedAt)
    }
    statement.bindLong(8, entity.receivedAt)
    statement.bindText(9, entity.reason)
    statement.bindText(10, entity.content)
    // The same id fills both the SET part and the WHERE part, so the key never changes, and if no
    // row has this id the update touches nothing.
    statement.bindLong(11, entity.id.toLong())
  }
}
