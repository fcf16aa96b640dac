/*
 * When invoked, logs under the unregisterFilter() tag and then releases the given recorder
 * surface; each call releases the same surface.
 */
package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.view.Surface
import com.ixlalor.base.Log

internal class UnregisterFilterSurfaceRelease(
    private val surface: Surface,
    private val impl: CamcorderImpl
) : (()->Unit)
{
    override fun invoke()
    {
        Log.d(impl.TAG, "unregisterFilter() - Release recorder surface : $surface")
        surface.release()
    }
}
