/*
 * Shows a hint while the hyper image stabilization camera reports it is enabled. init sets the
 * icon and text from resources and subscribes to PROP_IS_ENABLED, and onRelease unsubscribes
 * before releasing the base hint.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.isEnabled

// Hyper IS hint
class HyperImageStabilizationHint(onePlusCamera: OnePlusCamera, private val hisCamera : HyperImageStabilizationCamera)
    : DefaultHint(onePlusCamera, Hint.Role.NORMAL) {

    private val enabledCallback = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source : PropertySource, key : PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
            // The callback ignores the event arguments and reads hisCamera.isEnabled directly.
            // init never opens the hint itself, so it first appears only after this property
            // changes.
            if (hisCamera.isEnabled) {
                open(true)
            } else {
                close(true)
            }
        }
    }

    init {
        val ctx = onePlusCamera.context
        icon = ctx.getDrawable(R.drawable.icon_hyper_image_stabilization_enabled)
        text = ctx.getString(R.string.hyper_image_stabilization_enabled)
        hisCamera.addCallback(HyperImageStabilizationCamera.PROP_IS_ENABLED, this.enabledCallback)
    }

    /**
     * The callback is removed before super.onRelease, the reverse of the order used in init.
     */
    override fun onRelease() {
        hisCamera.removeCallback(HyperImageStabilizationCamera.PROP_IS_ENABLED, this.enabledCallback)
        super.onRelease()
    }
}
