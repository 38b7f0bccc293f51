/*
 * Writes a HeldRow into held_table with a plain INSERT, which fails on a constraint conflict. bind
 * must keep placeholders 1 to 10 in the column order of the query text.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class HeldRowInsertAdapter : EntityInsertAdapter<HeldRow>() {
  protected override fun createQuery(): String =
      "INSERT INTO `held_table` (`id`,`dataId`,`lane`,`callsign`,`role`,`team`,`releasedAt`,`receivedAt`,`reason`,`content`) VALUES (?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: HeldRow) {
    // The id goes in exactly as given, with no nullif, so an id of 0 is stored as 0.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.dataId)
    // lane, callsign, role, team and releasedAt are nullable, so each is tested and sent as SQL
    // NULL when absent.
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
    // receivedAt, reason and content are non-null and are bound directly.
    statement.bindLong(8, entity.receivedAt)
    statement.bindText(9, entity.reason)
    statement.bindText(10, entity.content)
  }
}
