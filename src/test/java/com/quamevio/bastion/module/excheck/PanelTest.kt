package com.quamevio.bastion.module.excheck

import android.os.Binder
import android.os.Bundle
import android.view.SurfaceControlViewHost
import androidx.compose.ui.test.junit4.createComposeRule
import androidx.compose.ui.test.onNodeWithTag
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/**
 * The panel as ExcheckService drives it once callerIsHost has passed. Robolectric builds the
 * SurfaceControlViewHost and answers its calls, but its first traversal fails to create the
 * ComposeView (the window context's theme no longer matches its resources under Robolectric), so
 * the window is let go before the main looper runs, and the content is composed on its own.
 */
@RunWith(RobolectricTestRunner::class)
class PanelTest {
    @get:Rule val rule = createComposeRule()

    private fun ask(id: String?, w: Int = 0, h: Int = 0) =
        Bundle().apply { putString("panelId", id); putInt("width", w); putInt("height", h); putBinder("hostToken", Binder()) }

    @Test fun thePanelIsMadeResizedAskedForBackAndLetGo() {
        HostStandIn.install()
        val made = ExcheckPanel.create(Robolectric.buildService(ExcheckService::class.java).create().get(), ask(null, 600, 400), null)
        val id = made.getString("panelId")
        @Suppress("DEPRECATION")
        assertNotNull(made.getParcelable<SurfaceControlViewHost.SurfacePackage>("surfacePackage"))
        assertEquals(listOf(0, 0, 8), listOf(made.getInt("status"), ExcheckPanel.resize(ask(id, 800, 500)).getInt("status"),
            ExcheckPanel.resize(ask("gone", 800, 500)).getInt("status")))
        assertEquals(false, ExcheckPanel.back(ask(id)).getBoolean("handled", true))
        ExcheckPanel.release(id)
        assertFalse(ExcheckPanel.showing)
    }

    @Test fun theContentShowsTheGateUntilTheHostLetsItIn() {
        val state = ExcheckPanelState().apply { gate = Gate.HOST_NOT_GENUINE }
        rule.setContent { ExcheckPanelContent(state) }
        rule.onNodeWithTag("excheck_gate_host_not_genuine").assertExists()
    }
}
