/*
 * Contract for running a suspending block inside a transaction and returning its result.
 */
package com.quamevio.bastion.module.excheck.table

/**
 * Runs a body inside a transaction.
 */
interface Transactor {
    suspend fun <R> run(block: suspend () -> R): R
}
