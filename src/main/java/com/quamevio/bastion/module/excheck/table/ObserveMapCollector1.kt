/*
 * Sends the size of each received list downstream, so an empty list sends 0; a non-list value
 * throws ClassCastException.
 */
package com.quamevio.bastion.module.excheck.table

import kotlinx.coroutines.flow.FlowCollector

internal class ObserveMapCollector1<T>(
    private val downstream: FlowCollector<Int>,
) : FlowCollector<T> {
    override suspend fun emit(value: T) {
        @Suppress("UNCHECKED_CAST")
        downstream.emit((value as List<*>).size)
    }
}
