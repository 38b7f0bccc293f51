/*
 * Prefers non-blank trimmed typedHere, else trimmed fromBastion, else empty.
 */
package com.quamevio.bastion.module.excheck.message

object CallsignRule {
  fun choose(fromBastion: String?, typedHere: String?): String =
    typedHere?.trim()?.takeIf { it.isNotEmpty() } ?: fromBastion?.trim().orEmpty()
}
