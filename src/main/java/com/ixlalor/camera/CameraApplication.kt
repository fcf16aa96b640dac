package com.ixlalor.camera

import android.app.Application
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.GlobalContext

/**
 * Camera application to setup application context.
 */
class CameraApplication : Application() {

    /**
     * Called when initial.
     */
    @AccessOnDependencyThread
    override fun onCreate() {
        super.onCreate()
        // Global context must be set up before any component calls CameraApp.current(), as
        // onTrimMemory does.
        GlobalContext.initialize(CameraApp::class.java, this)
    }

    /**
     * Called when device running out of memory.
     * @param level The context of the trim, giving a hint of the amount of trimming the application may like to perform.
     */
    @AccessOnDependencyThread
    override fun onTrimMemory(level: Int) {
        super.onTrimMemory(level)
        // Memory trimming is forwarded to the camera app, so onCreate must have initialized the
        // global context first.
        CameraApp.current().trimMemory(level)
    }
}
