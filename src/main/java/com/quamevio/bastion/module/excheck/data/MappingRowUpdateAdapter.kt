/*
 * Updates a mappings row from a MappingRow, matching it by id. With UPDATE OR ABORT, a constraint
 * conflict fails the statement and undoes its change.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class MappingRowUpdateAdapter : EntityDeleteOrUpdateAdapter<MappingRow>() {
  protected override fun createQuery(): String =
      "UPDATE OR ABORT `mappings` SET `id` = ?,`recordId` = ?,`kind` = ?,`keyText` = ?,`meaning` = ?,`meaningKey` = ?,`position` = ?,`createdAt` = ?,`updatedAt` = ?,`slot` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: MappingRow) {
    statement.bindLong(1, entity.id)
    statement.bindText(2, entity.recordId)
    statement.bindText(3, entity.kind)
    statement.bindText(4, entity.keyText)
    statement.bindText(5, entity.meaning)
    statement.bindText(6, entity.meaningKey)
    statement.bindLong(7, entity.position)
    statement.bindLong(8, entity.createdAt)
    statement.bindLong(9, entity.updatedAt)
    statement.bindText(10, entity.slot)
    // Placeholder 11 is the WHERE id and gets the same value as placeholder 1, so the key stays
    // the same. If no row has that id, nothing changes.
    statement.bindLong(11, entity.id)
  }
}
