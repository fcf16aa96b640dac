/*
 * Handles the callback broadcast sent once the user picks a target in the share chooser, and
 * records that choice as an analytics event. It initializes GlobalContext with the receiving
 * context, reads the chosen ComponentName and the bundle the sender stored under
 * EXTRA_QUICK_SHARE_BUNDLE, and adds the chosen class name under "app". The bundle is then logged
 * as "Quick.Share" through the EventTracker component looked up on CameraApp.
 */
package com.ixlalor.camera.ui

import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle

import com.ixlalor.base.GlobalContext
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.EventTracker
import com.ixlalor.threading.DispatcherPriority

/**
 * Used for receiving intent when user select app for quick sharing
 */
class QuickShareIntentSenderReceiver : BroadcastReceiver() {

    /**
     * The sender puts its event bundle into the callback intent under this key; without it nothing
     * is logged.
     */
    companion object {
        /**
         *  See the explanation for EXTRA_CHOSEN_COMPONENT_INTENT_SENDER of [Intent].
         */
        const val EXTRA_QUICK_SHARE_BUNDLE = "QuickShareBundle"
    }

    override fun onReceive(context: Context?, intent: Intent?) {
        context?.let {
            // Runs before CameraApp.current(), since the receiver can be called without other app
            // setup having happened first.
            GlobalContext.initialize(CameraApp::class.java, it)
            intent?.let { callbackIntent ->
                val extras = callbackIntent.extras
                if (extras != null) {
                    val name =
                        extras["android.intent.extra.CHOSEN_COMPONENT"] as ComponentName
                    val bundle: Bundle? = extras.getBundle(EXTRA_QUICK_SHARE_BUNDLE)
                    if (bundle != null) {
                        // For example, choosing a share target adds "app" = that target activity's
                        // class name to the sender's bundle.
                        bundle.putString("app", name.className)
                        // The EventTracker is handed to the lambda by findComponent at DEFAULT
                        // dispatcher priority, and only there is the event logged.
                        CameraApp.current()
                            .findComponent(
                                DispatcherPriority.DEFAULT,
                                EventTracker::class.java
                            ) { tracker ->
                                tracker.logEvent("Quick.Share", bundle)
                            }
                    }
                }
            }
        }
    }
}
