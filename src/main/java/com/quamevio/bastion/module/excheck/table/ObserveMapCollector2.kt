/*
 * Sends each incoming list's size downstream, so [a, b] sends 2; a non-list value fails the cast
 * with ClassCastException.
 */
package com.quamevio.bastion.module.excheck.table

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveMapCollector2<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as List<*>).size)
    }
}
