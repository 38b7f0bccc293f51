/*
 * Sets FLAG_SECURE on the Activity's window, passing it as both value and mask so that no other
 * window flag changes.
 */
package com.quamevio.bastion.module.excheck

import android.app.Activity
import android.view.WindowManager

/**
 * Keeps an Activity out of screenshots, the recents thumbnail, and a screen recording.
 */
object SecureWindow {

    fun apply(activity: Activity) {
        activity.window.setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE)
    }
}
