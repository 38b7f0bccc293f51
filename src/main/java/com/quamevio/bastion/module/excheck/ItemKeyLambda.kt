/*
 * Turns a (position, row) key function into a position-only lambda by looking up that row in the
 * list.
 */
package com.quamevio.bastion.module.excheck

import com.quamevio.bastion.module.excheck.table.TableRow

class ItemKeyLambda(private val key: (Int, TableRow) -> Any, private val items: List<TableRow>) :
    (Int) -> Any {
    override fun invoke(position: Int): Any = key(position, items[position])
}
