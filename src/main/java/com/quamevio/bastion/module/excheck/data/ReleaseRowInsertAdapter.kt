/*
 * Inserts a ReleaseRow into table_release with a plain INSERT, so a conflicting row makes it fail.
 * bind fills twelve placeholders in the column order of the query. The first two, slot and origin,
 * are never null and are bound directly.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class ReleaseRowInsertAdapter : EntityInsertAdapter<ReleaseRow>() {
  protected override fun createQuery(): String =
      "INSERT INTO `table_release` (`slot`,`origin`,`dataId`,`callsign`,`role`,`team`,`releasedAt`,`receivedAt`,`fileName`,`withdrawnAt`,`changedHere`,`noticeSeen`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: ReleaseRow) {
    statement.bindText(1, entity.slot)
    statement.bindText(2, entity.origin)
    // dataId, callsign, role, team and releasedAt are optional, and each goes in as SQL NULL when
    // absent.
    val _tmpDataId: String? = entity.dataId
    if (_tmpDataId == null) {
      statement.bindNull(3)
    } else {
      statement.bindText(3, _tmpDataId)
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
    // receivedAt is non-null and is always bound.
    statement.bindLong(8, entity.receivedAt)
    // fileName and withdrawnAt are also optional. A null withdrawnAt is stored as NULL, not as 0.
    val _tmpFileName: String? = entity.fileName
    if (_tmpFileName == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpFileName)
    }
    val _tmpWithdrawnAt: Long? = entity.withdrawnAt
    if (_tmpWithdrawnAt == null) {
      statement.bindNull(10)
    } else {
      statement.bindLong(10, _tmpWithdrawnAt)
    }
    // changedHere and noticeSeen are Booleans stored as 1 or 0, held briefly in _tmp and _tmp_1.
    // For example, changedHere true with noticeSeen false gives 1 and 0.
    val _tmp: Int = if (entity.changedHere) 1 else 0
    statement.bindLong(11, _tmp.toLong())
    val _tmp_1: Int = if (entity.noticeSeen) 1 else 0
    statement.bindLong(12, _tmp_1.toLong())
  }
}
