/*
 * Shares a message composed in MessageSession through a route to the host that HostStandIn
 * installs. It checks both the outcome line and that the host received the text exactly once.
 */
package com.quamevio.bastion.module.excheck

import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** A session's call out to the host, on a route to the host stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostRouteTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun aComposedMessageSharedReachesTheHost() {
        val host = HostStandIn.install()
        MessageSession.reset()
        MessageSession.setBox(0, "CONTACT NORTH")
        MessageSession.addFreeText(0)
        // snapshot is called inside runBlocking because it suspends; share gets the table as it
        // stands at this moment.
        MessageSession.share(app, runBlocking { TableEditor.own(app).snapshot() }, HostStandIn.route(host))
        HostStandIn.await { MessageSession.outcome.startsWith("Handed") }
        assertEquals("Handed to Messages.", MessageSession.outcome)
        // A count is checked, not just presence, so sharing the same text twice would fail the
        // test.
        assertEquals(1, host.shared.count { "CONTACT NORTH" in it })
    }
}
