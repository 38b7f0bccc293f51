/*
 * Records a recordId in pending_unlinks. INSERT OR REPLACE deletes any row the new one conflicts
 * with before inserting it, so inserting again does not fail.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class PendingUnlinkInsertAdapter : EntityInsertAdapter<PendingUnlink>() {
  protected override fun createQuery(): String =
      "INSERT OR REPLACE INTO `pending_unlinks` (`recordId`) VALUES (?)"

  protected override fun bind(statement: SQLiteStatement, entity: PendingUnlink) {
    statement.bindText(1, entity.recordId)
  }
}
