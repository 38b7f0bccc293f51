/*
 * Tests ExcheckService in two ways. First, describeExcheck, called directly, returns the module's
 * identity, capabilities and contract range. Second, a bound IBastionModule answers status 4 to
 * its calls when the calling uid is HostStandIn's. That second test sets the calling uid through
 * ShadowBinder, binds with the module's action, and wraps the binder through the AIDL Stub.
 */
package com.quamevio.bastion.module.excheck

import android.content.Intent
import com.quamevio.bastion.contract.IBastionModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowBinder

@RunWith(RobolectricTestRunner::class)
class ServiceTest {
    @Test fun describeNamesTheModuleAndItsContract() {
        val reply = ExcheckService.describeExcheck(RuntimeEnvironment.getApplication())
        // Status 0 and contract level 2, with the module id, name and shareability.
        assertEquals(listOf(0, "excheck", "EXCHECK", 2, "TEAM_SHAREABLE"), listOf(reply.getInt("status"),
            reply.getString("moduleId"), reply.getString("name"), reply.getInt("contractLevel"), reply.getString("shareability")))
        assertEquals(listOf("identity", "links", "share", "panel"), reply.getStringArrayList("capabilities"))
        // The shell checks the advertised level against the module's own range.
        assertTrue(reply.getInt("contractLevel") in reply.getInt("contractMin")..reply.getInt("contractMax"))
    }

    /** The call comes from the host package's uid, but the host there is not genuine: REFUSED. */
    @Test fun aHostThatIsNotGenuineIsRefused() {
        HostStandIn.install()
        // The binder calls that follow appear to come from HostStandIn.UID.
        ShadowBinder.setCallingUid(HostStandIn.UID)
        val action = Intent("com.quamevio.bastion.module.SERVICE")
        val binder = Robolectric.buildService(ExcheckService::class.java, action).create().get().onBind(action)
        val module = IBastionModule.Stub.asInterface(binder)
        // Both describe and listShareableItems answer status 4 instead of their data.
        assertEquals(listOf(4, 4), listOf(module.describe().getInt("status"), module.listShareableItems(null).getInt("status")))
    }
}
