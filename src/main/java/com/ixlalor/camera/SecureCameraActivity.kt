/*
 * Keeps a camera screen shown over the lock screen and closes it once the device is unlocked or
 * the display turns off. A receiver is registered in onCreate and removed in onDestroy; it watches
 * screen-off and user-present broadcasts. Both broadcasts end in the shared
 * finishAndRemoveTaskOperation: the unlock broadcast schedules it with a delay, and screen-off
 * runs it at once. onNewIntent also ends the task when isSecureMode is false.
 */
package com.ixlalor.camera

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Bundle
import android.os.PowerManager
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Log
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Activity represents secure camera.
 */
class SecureCameraActivity : CameraActivity() {

    // Broadcast receiver.
    private val deviceStateBroadcastReceiver = object : BroadcastReceiver() {
        // A null intent or action matches no branch, so the broadcast is ignored.
        override fun onReceive(context: Context?, intent: Intent?) {
            when (intent?.action) {
                Intent.ACTION_USER_PRESENT -> {
                    // On releases newer than Android R (API 30), an unlock leaves the activity
                    // open; only R and older close it here.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.R) {
                        Log.w(TAG,"Android S smart unlock status black screen painting O is not finished")
                        return
                    }
                    Log.w(TAG, "Device unlocked, finish")
                    // Finishing is deferred by 1000 ms through the operation instead of calling
                    // finishAndRemoveTask directly.
                    this@SecureCameraActivity.finishAndRemoveTaskOperation.schedule(1000)
                }
                Intent.ACTION_SCREEN_OFF -> {
                    // ignore event if device is in interactive state
                    val powerManager = this@SecureCameraActivity.getSystemService(Context.POWER_SERVICE) as? PowerManager
                    // A missing PowerManager counts as non-interactive, so the screen-off path
                    // goes on to finish.
                    if(powerManager?.isInteractive?:false){
                        Log.w(TAG, "Screen off when device is in interactive state")
                        return
                    }

                    // don't show activity while display is off
                    this@SecureCameraActivity.setShowWhenLocked(false)

                    // ignore event if any of followings is true
                    when(this@SecureCameraActivity.get(BaseActivity.PROP_STATE)) {
                        // These early lifecycle states return without finishing. Show-when-locked
                        // has already been turned off above, so the activity still won't appear
                        // over the lock screen.
                        BaseActivity.State.NEW,
                        BaseActivity.State.CREATING,
                        BaseActivity.State.NEW_INTENT,
                        BaseActivity.State.RESUMING -> return
                        else -> {}
                    }

                    Log.w(TAG, "Screen off, finish")
                    // Unlike the unlock path, screen-off finishes with no delay.
                    this@SecureCameraActivity.finishAndRemoveTaskOperation.invoke()
                }
            }
        }
    }

    // Operation for finish current activity.
    private val finishAndRemoveTaskOperation = UniqueDispatcherOperation{
        Log.w(TAG, "Call finish")
        this@SecureCameraActivity.finishAndRemoveTask()
    }


    // Called when creating.
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        // call super
        super.onCreate(savedInstanceState)

        // register broadcast receiver
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        intentFilter.addAction(Intent.ACTION_USER_PRESENT)
        // The receiver is registered here and removed in onDestroy, so it stays active for the
        // activity's whole lifetime.
        this.registerReceiver(this.deviceStateBroadcastReceiver,intentFilter, Context.RECEIVER_EXPORTED)
    }


    // Called when destroying.
    @AccessOnDependencyThread
    override fun onDestroy() {
        // unregister broadcast receiver
        try {
            // Any error from unregistering is swallowed, so super.onDestroy still runs.
            this.unregisterReceiver(this.deviceStateBroadcastReceiver)
        } catch(_:Throwable) {
        }

        // call super
        super.onDestroy()
    }


    // Called when having new intent.
    @AccessOnDependencyThread
    override fun onNewIntent(intent: Intent?) {
        // call super
        super.onNewIntent(intent)

        // check secure mode
        if (!this.isSecureMode) {
            Log.w(TAG, "onNewIntent() - Leave from secure mode, finish")
            // When secure mode is left, the task ends at once instead of going through the shared
            // operation.
            this.finishAndRemoveTask()
        }
    }
}
