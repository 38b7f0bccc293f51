package com.quamevio.bastion.module.excheck.table

/**
 * How a message is written with a table: the delimiter between fields, the joiners between two
 * emojis and between two code words, and the time format. A table with no settings stored uses
 * these defaults.
 */
data class TableSettings(
    val delimiter: String = "//",
    val joinE: String = "",
    val joinW: String = "",
    val time: TimeFormat = TimeFormat.ZULU,
)
