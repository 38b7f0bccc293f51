/*
 * Supplies System.currentTimeMillis as a singleton () -> Long that carries function-reference
 * metadata naming that method.
 */
package com.quamevio.bastion.module.excheck.table

import kotlin.jvm.internal.FunctionReferenceImpl

// What: small function-reference wrapper for System.currentTimeMillis.
internal object CurrentTimeMillis : FunctionReferenceImpl(
    0, System::class.java, "currentTimeMillis", "currentTimeMillis()J", 0
), () -> Long {
    /**
     * Reads the clock afresh on every call.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
