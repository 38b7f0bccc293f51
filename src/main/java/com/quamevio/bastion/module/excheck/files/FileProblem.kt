/*
 * Formats one import failure for display.
 */
package com.quamevio.bastion.module.excheck.files

/** Why an import file could not be read. [line] is null when no single line is to blame. */
data class FileProblem(val line: Int?, val reason: String) {
    override fun toString(): String = if (line != null) {
        "Line $line: $reason"
    } else {
        reason
    }
}
