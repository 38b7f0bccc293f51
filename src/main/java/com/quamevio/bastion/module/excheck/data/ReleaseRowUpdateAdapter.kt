/*
 * Rewrites a table_release row from a ReleaseRow, choosing the row by slot rather than by a
 * numeric id. Placeholders 1 to 12 carry the new value of every column and placeholder 13 picks
 * the row.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class ReleaseRowUpdateAdapter : EntityDeleteOrUpdateAdapter<ReleaseRow>() {
  protected override fun createQuery(): String =
      "UPDATE `table_release` SET `slot` = ?,`origin` = ?,`dataId` = ?,`callsign` = ?,`role` = ?,`team` = ?,`releasedAt` = ?,`receivedAt` = ?,`fileName` = ?,`withdrawnAt` = ?,`changedHere` = ?,`noticeSeen` = ? WHERE `slot` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: ReleaseRow) {
    statement.bindText(1, entity.slot)
    statement.bindText(2, entity.origin)
    // Every column is set on each update, so an optional field bound as NULL clears the stored
    // value instead of keeping it.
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
    statement.bindLong(8, entity.receivedAt)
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
    // Booleans are written as 1 or 0, matching ReleaseRowInsertAdapter.
    val _tmp: Int = if (entity.changedHere) 1 else 0
    statement.bindLong(11, _tmp.toLong())
    val _tmp_1: Int = if (entity.noticeSeen) 1 else 0
    statement.bindLong(12, _tmp_1.toLong())
    // slot fills both SET and WHERE, so this adapter cannot rename a row. Changing slot on the
    // entity targets a different row, and if no row has that slot nothing is updated.
    statement.bindText(13, entity.slot)
  }
}
