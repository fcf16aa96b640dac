/*
 * Supplies the flash interface of an OPHdrV4CameraImpl, or null when the camera does not expose
 * one, and hooks the returned flash camera's mode changes to the impl's mode update.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.threading.DispatcherPriority

internal class FlashCameraProvider(private val impl: OPHdrV4CameraImpl) : () -> FlashCamera? {
    override fun invoke(): FlashCamera? {
        // The cast to Camera reaches asInterface; apply runs only on a non-null result, so each
        // invoke registers one callback on the object it returns.
        return (impl as Camera).asInterface(FlashCamera::class.java)?.apply {
            addCallback(FlashCamera.PROP_MODE, object : PropertyChangedCallback<FlashCamera.Mode> {
                override fun onPropertyChanged(source: PropertySource, key: PropertyKey<FlashCamera.Mode>, args: PropertyChangeEventArgs<FlashCamera.Mode>) {
                    // SEND priority is passed for every mode change, whatever the old and new
                    // values are.
                    impl.updateModeOperation.schedule(DispatcherPriority.SEND)
                }
            })
        }
    }

}
