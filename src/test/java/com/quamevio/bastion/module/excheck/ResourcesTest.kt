/*
 * Checks that R.string.app_name resolves to EXCHECK under Robolectric.
 */
package com.quamevio.bastion.module.excheck

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class ResourcesTest {
    @Test
    fun appNameResolvesThroughThePinnedId() {
        val app = RuntimeEnvironment.getApplication()
        assertEquals("EXCHECK", app.getString(R.string.app_name))
    }
}
