/*
 * Supplies System.currentTimeMillis as a singleton () -> Long.
 */
package com.quamevio.bastion.module.excheck.table

internal object CurrentTimeMillis : () -> Long {
    /**
     * Reads the clock afresh on every call.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
