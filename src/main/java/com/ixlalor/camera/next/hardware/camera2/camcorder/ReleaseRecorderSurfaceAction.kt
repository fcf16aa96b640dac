/*
 * Logs which recorder surface is being released, then calls release on that Surface.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.view.Surface

import com.ixlalor.base.Log

internal class ReleaseRecorderSurfaceAction(val surface: Surface, val camcorder: CamcorderImpl) : () -> Unit {
    override fun invoke() {
        Log.d(camcorder.TAG, "onRecorderReleased() - Release recorder surface : " + surface)
        surface.release()
    }
}
