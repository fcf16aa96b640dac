/*
 * Supplies the FlashCamera interface of an OPHdrCameraImpl, if it has one, and makes every flash
 * mode change schedule the HDR camera's mode update at SEND priority.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.threading.DispatcherPriority

// Get FlashCamera interface from source.
internal class FlashCameraLambda(private val impl: OPHdrCameraImpl) : Function0<FlashCamera?> {
    override fun invoke() = impl.asInterface<FlashCamera>()?.also {
        // Each invoke adds another callback to the returned interface.
        it.addCallback(FlashCamera.PROP_MODE, PropertyChangedCallback<FlashCamera.Mode> { _, _, _ ->
            impl.updateModeOperation.schedule(DispatcherPriority.SEND)
        })
    }
}
