/*
 * Runs MainScreen on a tall screen, with the HostStandIn host holding one document item, and
 * follows a row's menu through links. A document link is added and then opened at the host; once
 * the item is gone from the host, the menu reflects that and the link is removed; finally the row
 * is deleted after a confirmation. The host records links and opens, so each step is checked at
 * the host as well as on screen.
 */
package com.quamevio.bastion.module.excheck

import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.quamevio.bastion.module.excheck.table.Access
import com.quamevio.bastion.module.excheck.table.LinkRef
import com.quamevio.bastion.module.excheck.table.Outcome
import com.quamevio.bastion.module.excheck.table.TableEditor
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The row menu and links editor on the main screen, on a test route to the host stand-in. */
@Config(qualifiers = "w400dp-h1000dp")
@RunWith(RobolectricTestRunner::class)
class LinkMenuTest {
    @get:Rule val rule = createComposeRule()

    /**
     * Calls closeOne until it returns false, emptying LinkSession, then resets MainScreenSetup.
     */
    @After fun forget() { while (LinkSession.closeOne()) Unit; MainScreenSetup.forget() }

    private fun tap(tag: String) = rule.onNodeWithTag(tag).performClick()

    @Test
    fun linksAreAddedOpenedAndRemovedAtTheHostAndTheRowIsDeletedAfterAsking() {
        val host = HostStandIn.install().apply { items["document" to "d1"] = "Plan" }
        // Turns on the links feature for the screen, with EDITOR access.
        HostFacts.setForTest(setOf("links"), Access.EDITOR, 2)
        // A save with EDITOR access gives Outcome.Added, and its recordId is what the host keys
        // the row's links by.
        val row = (runBlocking { TableEditor.own(RuntimeEnvironment.getApplication()).save(Access.EDITOR, "moon", "Night") } as Outcome.Added).row
        rule.setContent { MainScreen(HostStandIn.route(host), {}, {}, {}) }
        with(MainScreenSetup) {
            rule.until("excheck_row_0")
            tap("excheck_row_menu"); tap("excheck_menu_links"); tap("excheck_links_add_document")
            rule.until("excheck_links_item")
            rule.onNodeWithText("Document: Plan").assertExists()
            // The link is stored at the host under the row's recordId, as a kind and id pair.
            assertEquals(mapOf(row.recordId to listOf("document" to "d1")), host.links)
            tap("excheck_links_done"); rule.until("excheck_links_editor", shown = false)

            tap("excheck_row_menu"); tap("excheck_menu_open_document")
            HostStandIn.await { host.opened.isNotEmpty() }
            assertEquals(listOf("document" to "d1"), host.opened)

            // Gone at the host: the menu says so, and BASTION's missing-item screen removes the link.
            host.items.clear()
            // Reopening the menu makes LinkSession look the item up again; the wait holds until it
            // reports onDevice false, which MenuItem.Open shows as not enabled.
            tap("excheck_row_menu")
            HostStandIn.await { rule.waitForIdle(); LinkSession.state(LinkRef("document", "d1")).onDevice == false }
            tap("excheck_menu_open_document")
            HostStandIn.await { rule.waitForIdle(); host.links.isEmpty() }
            // With no links left, the row's document icon goes.
            rule.until("excheck_icon_document", shown = false)

            // Delete only asks; the row goes only after the yes tap.
            tap("excheck_row_menu"); tap("excheck_menu_delete"); tap("excheck_delete_yes")
            rule.until("excheck_row_0", shown = false)
        }
    }
}
