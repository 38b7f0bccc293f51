/*
 * Stores a TableStateRow in table_state with a plain INSERT, which fails on any constraint
 * conflict. bind fills seven placeholders in the column order of the query.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class TableStateRowInsertAdapter : EntityInsertAdapter<TableStateRow>() {
  protected override fun createQuery(): String =
      "INSERT INTO `table_state` (`id`,`delimiter`,`joinE`,`joinW`,`timeFormat`,`lastUpdated`,`lastUpdatedImported`) VALUES (?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: TableStateRow) {
    // id is an Int, widened to Long.
    statement.bindLong(1, entity.id.toLong())
    statement.bindText(2, entity.delimiter)
    statement.bindText(3, entity.joinE)
    statement.bindText(4, entity.joinW)
    statement.bindText(5, entity.timeFormat)
    // lastUpdated may be null, and is then stored as SQL NULL.
    val _tmpLastUpdated: Long? = entity.lastUpdated
    if (_tmpLastUpdated == null) {
      statement.bindNull(6)
    } else {
      statement.bindLong(6, _tmpLastUpdated)
    }
    // The Boolean lastUpdatedImported is stored as 1 for true and 0 for false.
    val _tmp: Int = if (entity.lastUpdatedImported) 1 else 0
    statement.bindLong(7, _tmp.toLong())
  }
}
