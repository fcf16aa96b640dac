package com.ixlalor.camera.previewprocessing

import android.app.Service
import android.content.Intent
import android.os.Bundle
import android.os.IBinder

import com.ixlalor.base.GlobalContext
import com.ixlalor.base.Log
import com.ixlalor.camera.CameraApp

/**
 * Preview processing service.
 */
class PreviewProcessingService : Service() {

    companion object {

        /**
         * Timeout of invoking core function.
         */
        private const val TIMEOUT_INVOKE_CORE_FUNCTION = 3000L

        // Private static fields.
        private val TAG = PreviewProcessingService::class.java.simpleName
    }

    /**
     * Implementation of AIDL binding interface.
     */
    private val binder = object : IPreviewProcessingService.Stub() {
        // Every request is accepted and nothing is started; the id and params are not read.
        override fun createProcessing(id: String?, params: Bundle?): Boolean {
            return true
        }

        // Registration is always refused, so no callback is ever kept and unregisterCallback has
        // nothing to remove.
        override fun registerCallback(callback: IPreviewProcessingCallback?): Boolean {
            return false
        }

        // Clients compare this with their own version; VERSION_UNKNOWN is never returned here.
        override fun getVersion(): Int {
            return PreviewProcessing.VERSION_1
        }

        override fun unregisterCallback(callback: IPreviewProcessingCallback?) {
        }

        override fun cancelProcessing(id: String?): Boolean {
            return false
        }
    }

    /**
     * Called by system when client is binding preview processing service.
     *
     * @param intent Intent.
     *
     * @return Binding interface.
     */
    override fun onBind(intent: Intent?): IBinder {
        Log.v(TAG, "onBind()")
        return this.binder
    }

    /**
     * Called by system when preview processing service is created.
     */
    override fun onCreate() {
        // GlobalContext is initialized before super.onCreate() so anything reached from Service
        // startup already finds it set up.
        GlobalContext.initialize(CameraApp::class.java, this)

        super.onCreate()
    }

    /**
     * Called by system when preview processing service is being destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
    }
}
