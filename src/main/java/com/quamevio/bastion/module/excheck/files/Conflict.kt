/*
 * Sorts disagreements between an import file and my table into three sealed cases: a row, a named
 * setting, or the link lists under one key. Row keeps both mine and holder nullable, since either
 * side may have no matching row.
 */
package com.quamevio.bastion.module.excheck.files

import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.TableRow

/** Where the file disagrees with my table. */
sealed interface Conflict {
    /**
     * Every case overrides this, so a conflict can be identified by number without checking its
     * kind.
     */
    val id: Int

    /** The file's row meets my table. */
    data class Row(
        override val id: Int,
        val file: FileRow,
        /** My row, if there is one. */
        val mine: TableRow?,
        /** The row that holds this meaning, when one exists. */
        val holder: TableRow?,
    ) : Conflict

    /** A setting with different values on both sides. */
    data class Setting(
        override val id: Int,
        val name: SettingName,
        val mine: String,
        val files: String,
    ) : Conflict

    /** Both sides have different links for the same key. */
    data class Links(
        override val id: Int,
        val key: Key,
        val mine: List<LinkRef>,
        val files: List<LinkRef>,
    ) : Conflict
}
