/*
 * Refreshes the link session for a route with the links from every table flattened into one list.
 */
package com.quamevio.bastion.module.excheck

import com.quamevio.bastion.module.excheck.table.LinkRef

fun refreshLinks(route: HostRoute, linkTables: Map<String, List<LinkRef>>) {
    LinkSession.refresh(route, linkTables.values.flatten())
}
