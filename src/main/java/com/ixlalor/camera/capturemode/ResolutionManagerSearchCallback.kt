/*
 * This registers on the found resolution manager so that each change of the video resolution to
 * switch to makes the capture mode apply its filter again. The new resolution value itself is not
 * used.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionManager

class ResolutionManagerSearchCallback(private val mode: VideoCaptureMode) : ComponentSearchCallback<Any> {

    /**
     * The cast throws if the component is not a ResolutionManager.
     */
    override fun onComponentFound(component: Any?) {
        (component as ResolutionManager).addCallback(ResolutionManager.PROP_VIDEO_RESOLUTION_TO_SWITCH, object : PropertyChangedCallback<Resolution> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Resolution>, args: PropertyChangeEventArgs<Resolution>) {
                mode.applyFilter()
            }
        })
    }
}
