/*
 * Appends a LogLine to the log table. createQuery gives an INSERT OR ABORT over sixteen columns
 * and bind fills them in that exact order, so a constraint conflict fails the call instead of
 * being skipped.
 */
package com.quamevio.bastion.module.excheck.data

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement

public class LogLineInsertAdapter : EntityInsertAdapter<LogLine>() {
  protected override fun createQuery(): String =
      "INSERT OR ABORT INTO `log` (`id`,`at`,`kind`,`recordId`,`keyText`,`oldKeyText`,`oldValue`,`newValue`,`setting`,`summary`,`message`,`meanings`,`via`,`targetApp`,`pieces`,`slot`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

  protected override fun bind(statement: SQLiteStatement, entity: LogLine) {
    // Because of nullif in the query, an id of 0 is stored as NULL, while a nonzero id such as 12
    // is kept as 12.
    statement.bindLong(1, entity.id)
    // at and kind are non-null and are always bound, as slot is at the end.
    statement.bindLong(2, entity.at)
    statement.bindText(3, entity.kind)
    // Placeholders 4 to 15, recordId through pieces, are all optional. Each is checked and bound
    // as SQL NULL when missing, so a line may leave any of them empty.
    val _tmpRecordId: String? = entity.recordId
    if (_tmpRecordId == null) {
      statement.bindNull(4)
    } else {
      statement.bindText(4, _tmpRecordId)
    }
    val _tmpKeyText: String? = entity.keyText
    if (_tmpKeyText == null) {
      statement.bindNull(5)
    } else {
      statement.bindText(5, _tmpKeyText)
    }
    val _tmpOldKeyText: String? = entity.oldKeyText
    if (_tmpOldKeyText == null) {
      statement.bindNull(6)
    } else {
      statement.bindText(6, _tmpOldKeyText)
    }
    val _tmpOldValue: String? = entity.oldValue
    if (_tmpOldValue == null) {
      statement.bindNull(7)
    } else {
      statement.bindText(7, _tmpOldValue)
    }
    val _tmpNewValue: String? = entity.newValue
    if (_tmpNewValue == null) {
      statement.bindNull(8)
    } else {
      statement.bindText(8, _tmpNewValue)
    }
    val _tmpSetting: String? = entity.setting
    if (_tmpSetting == null) {
      statement.bindNull(9)
    } else {
      statement.bindText(9, _tmpSetting)
    }
    val _tmpSummary: String? = entity.summary
    if (_tmpSummary == null) {
      statement.bindNull(10)
    } else {
      statement.bindText(10, _tmpSummary)
    }
    val _tmpMessage: String? = entity.message
    if (_tmpMessage == null) {
      statement.bindNull(11)
    } else {
      statement.bindText(11, _tmpMessage)
    }
    val _tmpMeanings: String? = entity.meanings
    if (_tmpMeanings == null) {
      statement.bindNull(12)
    } else {
      statement.bindText(12, _tmpMeanings)
    }
    val _tmpVia: String? = entity.via
    if (_tmpVia == null) {
      statement.bindNull(13)
    } else {
      statement.bindText(13, _tmpVia)
    }
    val _tmpTargetApp: String? = entity.targetApp
    if (_tmpTargetApp == null) {
      statement.bindNull(14)
    } else {
      statement.bindText(14, _tmpTargetApp)
    }
    val _tmpPieces: String? = entity.pieces
    if (_tmpPieces == null) {
      statement.bindNull(15)
    } else {
      statement.bindText(15, _tmpPieces)
    }
    // slot goes to the last placeholder, 16. A new column has to be added both to the query and to
    // this sequence at the same index, or the values shift into the wrong columns.
    statement.bindText(16, entity.slot)
  }
}
