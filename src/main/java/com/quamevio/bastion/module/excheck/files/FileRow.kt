package com.quamevio.bastion.module.excheck.files

import com.quamevio.bastion.module.excheck.table.Key
import com.quamevio.bastion.module.excheck.table.LinkRef

/** One row of a table file. */
data class FileRow(
    val key: Key,
    val meaning: String,
    val links: List<LinkRef> = emptyList(),
)
