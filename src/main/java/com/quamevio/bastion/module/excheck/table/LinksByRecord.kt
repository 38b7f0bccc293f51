/*
 * Reshapes each emitted list of link rows into a map from record id to that record's sorted link
 * references, emitting one map per source list.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.data.LinkRow

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/** Groups the link rows into the map the page consumes, sorting each record's referents. */
internal class LinksByRecord(private val source: Flow<List<LinkRow>>) : Flow<Map<String, List<LinkRef>>> {
    /**
     * A record with no rows gets no key, and an empty list emits an empty map; the order within a
     * record comes from LinkRules.sorted.
     */
    override suspend fun collect(collector: FlowCollector<Map<String, List<LinkRef>>>) =
        source.collect { rows ->
            collector.emit(
                rows.groupBy { it.recordId }.mapValues { (_, links) ->
                    LinkRules.sorted(links.map { LinkRef(it.kind, it.hostId) })
                },
            )
        }
}
