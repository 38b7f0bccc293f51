/*
 * Rewrites the table_state row whose id matches the TableStateRow, replacing all seven columns
 * with the entity's values.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityDeleteOrUpdateAdapter
import androidx.sqlite.SQLiteStatement

public class TableStateRowUpdateAdapter : EntityDeleteOrUpdateAdapter<TableStateRow>() {
  protected override fun createQuery(): String =
      "UPDATE `table_state` SET `id` = ?,`delimiter` = ?,`joinE` = ?,`joinW` = ?,`timeFormat` = ?,`lastUpdated` = ?,`lastUpdatedImported` = ? WHERE `id` = ?"

  protected override fun bind(statement: SQLiteStatement, entity: TableStateRow) {
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.delimiter)
    statement.bindText(3, entity.joinE)
    statement.bindText(4, entity.joinW)
    statement.bindText(5, entity.timeFormat)
    // A null lastUpdated clears the stored time rather than keeping the old one.
    val _tmpLastUpdated: Long? = entity.lastUpdated
    if (_tmpLastUpdated == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpLastUpdated)
    }
    // true is written as 1 and false as 0, the same encoding TableStateRowInsertAdapter uses.
    val _tmp: Int = if (entity.lastUpdatedImported) 1 else 0
    statement.bindLong(7, _tmp.toLong())
    // Placeholder 8 is the WHERE id, bound to the same value as placeholder 1. If no row has that
    // id, nothing is changed.
    statement.bindLong(8, entity.id.toLong())
  }
}
