package com.quamevio.bastion.module.excheck.files

import com.quamevio.bastion.module.excheck.table.TableSettings
import com.quamevio.bastion.module.excheck.table.TimeFormat

/**
 * Per-file settings that take precedence over the table settings they are applied to.
 */
data class FileSettings(
    val delimiter: String? = null,
    val joinE: String? = null,
    val joinW: String? = null,
    val time: TimeFormat? = null,
) {
    /** True when no settings were given for this file. */
    val isEmpty: Boolean
        get() = delimiter == null && joinE == null && joinW == null && time == null

    /**
     * Apply these file-level settings over [base].
     * Each present field replaces the corresponding [base] field; absent fields fall through.
     */
    infix fun over(base: TableSettings): TableSettings = TableSettings(
        delimiter = delimiter ?: base.delimiter,
        joinE = joinE ?: base.joinE,
        joinW = joinW ?: base.joinW,
        time = time ?: base.time,
    )
}
