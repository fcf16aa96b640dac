/*
 * Builds a RenderScript handler thread named for the panorama worker, with the current app as
 * Context, and starts it before returning, so each call yields a new running thread.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.content.Context
import com.ixlalor.camera.CameraApp
import com.ixlalor.renderscript.RenderScriptHandlerThread

internal object MorphoPanoramaWorkerThreadFactory: Function0<RenderScriptHandlerThread> {
    override fun invoke(): RenderScriptHandlerThread =
        RenderScriptHandlerThread(CameraApp.current() as Context, "MorphoPanoramaCamera.WorkerThread").also { it.start() }
}
