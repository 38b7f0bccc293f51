/*
 * Holds the result of reading a table file: its rows, the settings, any problems found, and which
 * of three formats it was read as.
 */
package com.quamevio.bastion.module.excheck.files

/**
 * A read table file: its rows, the settings it carries, the problems found while
 * reading it and the [Format] it was read as.
 *
 * `updated` is null when the file carries no timestamp; `schemaVersion`, `module`
 * and `table` are optional labels the file may carry.
 */
data class TableFile(
    val rows: List<FileRow>,
    val settings: FileSettings,
    val updated: Long?,
    val problems: List<FileProblem>,
    val format: Format,
    val schemaVersion: Int? = null,
    val module: String? = null,
    val table: String? = null,
) {
    enum class Format { TEXT, EXCHECK_JSON, PLAIN_JSON }

    /** Whether any row carries links. */
    val carriesLinks: Boolean get() = rows.any { it.links.isNotEmpty() }
}
