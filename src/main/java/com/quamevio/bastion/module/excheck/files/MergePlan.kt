package com.quamevio.bastion.module.excheck.files

/**
 * What merging a file would do: the rows that come in freely, how many rows the table already
 * holds as they are, the numbered conflicts to answer, the record ids whose file links are taken
 * without a question, and how many file rows were left out of the pick.
 */
data class MergePlan(
    val newRows: List<FileRow>,
    val unchanged: Int,
    val conflicts: List<Conflict>,
    val linksTaken: Set<String>,
    val notPicked: Int,
)
