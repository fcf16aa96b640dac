/*
 * Acts as a pass-through launcher. It copies its launching intent, chooses the secure or the
 * normal camera activity from the start mode, and starts it. The finally block always finishes
 * this activity: after a successful launch, after a failure, and when the intent is null.
 */
package com.ixlalor.camera

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.os.Bundle
import android.provider.MediaStore
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log

/**
 * Activity to enter secure camera.
 */
class SecureCameraEntry : Activity() {

    // Called when creating.
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        // call super
        super.onCreate(savedInstanceState)

        try {
            // get intent
            val intent = this.intent ?: return

            // start new secure activity
            val activityIntent = Intent(intent)
            // Flags are cleared only when extras exist and lack EXTRA_OUTPUT; an intent with no
            // extras keeps its flags.
            activityIntent.extras?.let {
                if (!it.containsKey(MediaStore.EXTRA_OUTPUT))
                    activityIntent.flags = 0
            }
            val mode = CameraActivity.selectStartMode(intent)
            // The three secure start modes open SecureCameraActivity, and every other mode opens
            // CameraActivity.
            activityIntent.component = when(mode) {
                OnePlusCamera.StartMode.SECURE_PHOTO,
                OnePlusCamera.StartMode.SECURE_SERVICE_PHOTO,
                OnePlusCamera.StartMode.SECURE_VIDEO -> ComponentName(this, SecureCameraActivity::class.java)
                else -> ComponentName(this, CameraActivity::class.java)
            }
            this.startActivity(activityIntent)
        } catch (ex: Throwable) {
            // Only a fixed message is logged, and the exception itself is dropped.
            Log.e(
                SecureCameraEntry::class.java.simpleName,
                "onCreate() - Failed to launch activity"
            )
        } finally {
            // finish this activity
            this.finishAndRemoveTask()
        }
    }
}
