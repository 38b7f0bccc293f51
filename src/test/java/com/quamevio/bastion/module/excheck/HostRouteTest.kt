package com.quamevio.bastion.module.excheck

import com.quamevio.bastion.module.excheck.message.MessageSession
import com.quamevio.bastion.module.excheck.table.AccessRule
import com.quamevio.bastion.module.excheck.table.LinkKind
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.Outcome
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The sessions' calls out to the host, on a route to the host stand-in. */
@RunWith(RobolectricTestRunner::class)
class HostRouteTest {
    private val app = RuntimeEnvironment.getApplication()

    @Test fun aLinkPickedInTheLinksEditorReachesTheHostAndResolvesItsTitle() {
        val host = HostStandIn.install().apply { items["document" to "doc-7"] = "Patrol orders" }
        HostFacts.setForTest(setOf("links"), AccessRule.fromIdentity(0, "LEAD"), 2)
        val editor = TableEditor.own(app)
        val row = (runBlocking { editor.save(HostFacts.access, "ALPHA", "Advance") } as Outcome.Added).row
        val route = HostStandIn.route(host)
        LinkSession.pick(app, route, row.recordId, LinkKind.DOCUMENT)
        val ref = LinkRef("document", "doc-7")
        HostStandIn.await { runBlocking { editor.linksOf(row.recordId) } == listOf(ref) }
        assertEquals(mapOf(row.recordId to listOf("document" to "doc-7")), host.links)
        LinkSession.known.clear()
        LinkSession.refresh(route, listOf(ref))
        HostStandIn.await { LinkSession.known[ref] != null }
        assertEquals("Patrol orders", LinkSession.known[ref]?.title)
    }

    @Test fun aComposedMessageSharedReachesTheHost() {
        val host = HostStandIn.install()
        MessageSession.reset()
        MessageSession.setBox(0, "CONTACT NORTH")
        MessageSession.addFreeText(0)
        MessageSession.share(app, runBlocking { TableEditor.own(app).snapshot() }, HostStandIn.route(host))
        HostStandIn.await { MessageSession.outcome.startsWith("Handed") }
        assertEquals("Handed to Messages.", MessageSession.outcome)
        assertEquals(1, host.shared.count { "CONTACT NORTH" in it })
    }
}
