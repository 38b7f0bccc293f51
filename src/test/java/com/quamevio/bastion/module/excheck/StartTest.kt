package com.quamevio.bastion.module.excheck

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.config.ConfigurationRegistry

/**
 * The start: EXCHECK launched as BASTION launches it, with the host stand-in installed as what a
 * bind to the host's service reaches, printing what the screen shows. The stand-in is not the
 * genuine host, so the trust check refuses it before the bind and leads to its gate. With -Drobolectric.graphicsMode=NATIVE it also writes target/start.png.
 */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val rule = createEmptyComposeRule()

    @Test fun start() {
        HostStandIn.install()
        val app = RuntimeEnvironment.getApplication()
        val scenario = ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity::class.java))
        val gate = SemanticsMatcher.expectValue(SemanticsProperties.TestTag, "excheck_gate_host_not_genuine")
        rule.waitUntil(15_000) { rule.onAllNodes(gate).fetchSemanticsNodes().isNotEmpty() }
        val texts = rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
            .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        println("EXCHECK started; connection to BASTION: ${HostConnection.shared(app).state}\nThe screen shows:")
        texts.forEach { println("  $it") }
        if (ConfigurationRegistry.get(GraphicsMode.Mode::class.java) == GraphicsMode.Mode.NATIVE) {
            val png = File("target/start.png")
            scenario.onActivity { screen ->
                val root = screen.window.decorView
                val shot = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(shot))
                png.outputStream().use { shot.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
            println("Screenshot: ${png.absolutePath}")
        }
        assertEquals(HostConnection.State.HOST_NOT_GENUINE, HostConnection.shared(app).state)
        scenario.close()
    }
}
