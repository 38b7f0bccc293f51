/*
 * Gives every row position a null content type, but still indexes the list, so an out-of-range
 * position throws.
 */
package com.quamevio.bastion.module.excheck

import com.quamevio.bastion.module.excheck.table.TableRow

class ItemContentTypeLambda(private val items: List<TableRow>) : (Int) -> Any? {
    override fun invoke(position: Int): Any? = items[position].let { null }
}
