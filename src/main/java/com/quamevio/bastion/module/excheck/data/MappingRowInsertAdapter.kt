/*
 * Turns a MappingRow into one new row of the mappings table. createQuery supplies the INSERT OR
 * ABORT text and bind fills its ten placeholders in the same column order, so a constraint
 * conflict makes the insert fail.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class MappingRowInsertAdapter : EntityInsertAdapter<MappingRow>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `mappings` (`id`,`recordId`,`kind`,`keyText`,`meaning`,`meaningKey`,`position`,`createdAt`,`updatedAt`,`slot`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: MappingRow) {
    // Through nullif in the query, an id of 0 is stored as NULL and any other id, such as 7, is
    // stored as given.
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
  }
}
