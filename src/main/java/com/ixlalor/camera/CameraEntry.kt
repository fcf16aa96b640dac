package com.ixlalor.camera

import android.content.Intent
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.GlobalContextActivity
import com.ixlalor.base.Log
import com.ixlalor.base.defaultLogTag

class CameraEntry : GlobalContextActivity(CameraApp::class.java) {


    companion object {
        /**
         * Name of key for bundle data of one-time interaction token.
         */
        const val EXTRA_INTERACTION_TOKEN = "CameraEntry.InteractionToken"
        
        /**
         * Name of key for bundle data to indicating whether activity is interaction root or not.
         */
        const val EXTRA_IS_INTERACTION_ROOT = "CameraEntry.IsInteractionRoot"
    }


    /**
     * Called when creating activity.
     * @param savedInstanceState Bundle of previous state.
     */
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        // call super
        super.onCreate(savedInstanceState)
        
        // get intent
        val intent = intent
        // A copy of the launching intent is built so its extras carry over to the real activity; a
        // missing intent becomes an empty one.
        val newIntent = if (intent != null) Intent(intent) else Intent()
        
        // update intent
        if (isVoiceInteractionRoot) {
            // When launched as voice interaction root, the new activity is flagged and given a
            // one-time token, and the voice category is swapped for DEFAULT so the target activity
            // can be resolved normally.
            newIntent.putExtra(EXTRA_IS_INTERACTION_ROOT, true)
            newIntent.putExtra(EXTRA_INTERACTION_TOKEN, GlobalContext.current().generateOneTimeToken())
            newIntent.removeCategory(Intent.CATEGORY_VOICE)
            newIntent.addCategory(Intent.CATEGORY_DEFAULT)
        }
        // All launch flags from the original intent are cleared before forwarding.
        newIntent.flags = 0

        // decide activity class
        val startMode = CameraActivity.selectStartMode(newIntent)
        // The start mode decides between the secure and normal activity, so it must be computed
        // after the intent is updated.
        val cls:Class<*> = if (startMode.isSecureMode) SecureCameraActivity::class.java else CameraActivity::class.java
        newIntent.setClass(this, cls)
        
        // launch activity
        try {
            Log.v(this.defaultLogTag, "onCreate() - Launch ${newIntent.component}")
            this.startActivity(newIntent)
        } catch (ex: Throwable) {
            // A failed launch is only logged; this activity still finishes below.
            Log.e(this.defaultLogTag, "onCreate() - Fail to start activity", ex)
        }

        // finish current activity
        this.finishAndRemoveTask()
    }
}
