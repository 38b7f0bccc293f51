/*
 * Wraps a step's value or its Refusal; Refused, typed Nothing, fits any Checked type.
 */
package com.quamevio.bastion.module.excheck.table

/** The result of a step that can refuse: its value, or the refusal. */
sealed interface Checked<out T> {
    data class Ok<T>(val value: T) : Checked<T>
    data class Refused(val refusal: Refusal) : Checked<Nothing>
}
