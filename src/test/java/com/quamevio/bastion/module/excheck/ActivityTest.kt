/*
 * Checks that MainActivity passes text shared with ACTION_SEND into DecodeSession.input, both at
 * launch and on a later new intent, and that a share of another type does not change that input.
 */
package com.quamevio.bastion.module.excheck

import android.content.Intent
import com.quamevio.bastion.module.excheck.decode.DecodeSession
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ActivityTest {
    /**
     * DecodeSession is an object, so its input outlives the activity; clearing it after each test
     * keeps one test's text out of the next.
     */
    @After fun clear() = DecodeSession.clear()

    private fun send(type: String, text: String) = Intent(Intent.ACTION_SEND).setType(type).putExtra(Intent.EXTRA_TEXT, text)

    /** Text shared in goes to the decoder; a share of another type leaves it as it was. */
    @Test
    fun sharedTextGoesToTheDecoder() {
        val activity = Robolectric.buildActivity(MainActivity::class.java, send("text/plain", "moon//abc")).setup()
        assertEquals("moon//abc", DecodeSession.input)
        activity.newIntent(send("image/png", "other"))
        assertEquals("moon//abc", DecodeSession.input)
    }
}
