/*
 * Supplies System.currentTimeMillis as a singleton () -> Long.
 */
package com.quamevio.bastion.module.excheck.table

// What: small function-reference wrapper for System.currentTimeMillis.
internal object CurrentTimeMillis : () -> Long {
    /**
     * Reads the clock afresh on every call.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
