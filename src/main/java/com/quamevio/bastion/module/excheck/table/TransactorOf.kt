/*
 * Adapts ExcheckDatabase to the Transactor interface, so each run block executes inside
 * inTransaction and returns that block's result.
 */
package com.quamevio.bastion.module.excheck.table

import com.quamevio.bastion.module.excheck.data.ExcheckDatabase

/** The production [Transactor]: runs each block in a database transaction. */
internal class TransactorOf(private val database: ExcheckDatabase) : Transactor {
    override suspend fun <R> run(block: suspend () -> R): R = database.inTransaction(block)
}
