/*
 * Turns a flow of list snapshots into a flow of their sizes, with ObserveMapCollector1 bridging
 * each element.
 */
package com.quamevio.bastion.module.excheck.table

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

// What: maps each upstream list snapshot to its size via a custom collector class.
internal class ObserveMapFlow1(
    private val source: Flow<List<*>>,
) : Flow<Int> {
    /**
     * Each collect call collects the source again.
     */
    override suspend fun collect(collector: FlowCollector<Int>) {
        source.collect(ObserveMapCollector1(collector))
    }
}
