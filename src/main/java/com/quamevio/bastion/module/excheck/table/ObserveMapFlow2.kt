/*
 * Turns a flow of list snapshots into a flow of their sizes, with ObserveMapCollector2 doing each
 * conversion.
 */
package com.quamevio.bastion.module.excheck.table

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// What: maps each upstream list snapshot to its size via a custom collector class.
internal class ObserveMapFlow2(
    private val source: Flow<List<*>>,
) : Flow<Int> {
    /**
     * Every collect starts its own pass over the source.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ObserveMapCollector2(collector))
    }
}
