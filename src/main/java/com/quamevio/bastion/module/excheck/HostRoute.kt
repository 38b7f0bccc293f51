/*
 * Defines how a call reaches a host. status turns the outcome of call into a plain Int, so callers
 * need not handle the exception themselves.
 */
package com.quamevio.bastion.module.excheck

import android.os.Bundle
import android.os.RemoteException
import com.quamevio.bastion.contract.IBastionHost

/**
 * Routes a call to a host and returns its answer.
 */
interface HostRoute {

    @Throws(RemoteException::class)
    fun start(host: IBastionHost, answer: Bundle): Int

    @Throws(RemoteException::class)
    fun <T> call(block: (IBastionHost) -> T): T?

    companion object {
        /** The call's status, or 9 when there was no answer or the host could not be reached. */
        fun status(route: HostRoute, block: (IBastionHost) -> Int?): Int =
            try {
                // A null result from block and a RemoteException both become 9. A block returning
                // 0 gives 0, and exceptions other than RemoteException propagate.
                route.call(block) ?: 9
            } catch (e: RemoteException) {
                9
            }
    }
}
