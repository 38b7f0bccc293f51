/*
 * Pairs one file row with the badge that explains it.
 */
package com.quamevio.bastion.module.excheck.files

/** One possible take-in for a conflict. */
data class Candidate(val row: FileRow, val badge: Badge) {
    /**
     * Computed from the row's key on every read rather than stored.
     */
    val id get() = row.key.recordId
}
