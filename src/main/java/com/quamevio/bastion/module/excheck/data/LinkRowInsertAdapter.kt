/*
 * Adds a LinkRow of recordId, kind and hostId to links. INSERT OR IGNORE skips a row that hits a
 * constraint conflict, without raising an error.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LinkRowInsertAdapter : EntityInsertAdapter<LinkRow>() {
  protected override fun createQuery(): String =
      "INSERT OR IGNORE INTO `links` (`recordId`,`kind`,`hostId`) VALUES (?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LinkRow) {
    statement.bindText(1, entity.recordId)
    statement.bindText(2, entity.kind)
    statement.bindText(3, entity.hostId)
  }
}
