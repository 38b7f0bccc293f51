/*
 * Test side only: installs the host stand-in (stubs/host/com/quamevio/bastion/host/StandInHost.kt)
 * under Robolectric as the package com.quamevio.bastion, signed with a certificate of its own, and
 * makes it what a bind to com.quamevio.bastion.host.SERVICE reaches. The module's trust check
 * refuses it, so tests start behind that check with [route].
 */
package com.quamevio.bastion.module.excheck

import android.content.ComponentName
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.quamevio.bastion.contract.IBastionHost
import com.quamevio.bastion.host.StandInHost
import com.quamevio.bastion.module.excheck.data.ExcheckDatabase
import com.quamevio.bastion.module.excheck.table.TableEditor
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

object HostStandIn {
    const val UID = 10_077

    /** Installs a fresh stand-in host and forgets any database a previous test opened. */
    fun install(): StandInHost {
        ExcheckDatabase.forget(); TableEditor.forget()
        // The shared connection keeps the first test's application; each test starts with its own.
        HostConnection::class.java.getDeclaredField("shared").apply { isAccessible = true }.set(null, null)
        val app = RuntimeEnvironment.getApplication()
        val host = StandInHost()
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = "com.quamevio.bastion"
            applicationInfo = ApplicationInfo().apply { packageName = "com.quamevio.bastion"; uid = UID }
            @Suppress("DEPRECATION")
            signatures = arrayOf(Signature("5354414e442d494e".repeat(8)))
        })
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            Intent("com.quamevio.bastion.host.SERVICE").setPackage("com.quamevio.bastion"),
            ComponentName("com.quamevio.bastion", StandInHost::class.java.name), host,
        )
        return host
    }

    /** A route straight to [host], as the panel's route would reach a genuine one. */
    fun route(host: StandInHost): HostRoute = object : HostRoute {
        override fun <T> call(block: (IBastionHost) -> T): T? = block(IBastionHost.Stub.asInterface(host))
        override fun start(host: IBastionHost, answer: Bundle): Int = ExcheckPanel.startFromPanel(host, answer)
    }

    /** Waits until [done] holds, letting the main looper run what the workers post to it; fails after 20 s. */
    fun await(done: () -> Boolean) {
        val until = System.nanoTime() + TimeUnit.SECONDS.toNanos(20)
        while (!done() && System.nanoTime() < until) { ShadowLooper.idleMainLooper(); Thread.sleep(20) }
        ShadowLooper.idleMainLooper()
        check(done()) { "timed out" }
    }
}
