/*
 * Shows a normal-role hint with a night video icon and label, opening and closing it with
 * animation as the night camcorder's enabled property changes. The constructor only registers the
 * callback and never reads the current state, so the hint reacts only to later changes.
 * onRelease() detaches the callback before the base release.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.isEnabled

/**
 * Night video capture hint.
 */
class VideoNightHint(onePlusCamera: OnePlusCamera, private val nightCamcorder: Camcorder) : DefaultHint(onePlusCamera, Hint.Role.NORMAL) {


    // Private members.
    private val enabledCallback = PropertyChangedCallback<Boolean> { _, _, _ ->
        if (this.nightCamcorder.isEnabled)
            open(animation = true)
        else
            close(animation = true)
    }


    // Initialize.
    init {
        // setup icon and text
        val context = onePlusCamera.context
        icon = context.getDrawable(R.drawable.icon_video_night_on)
        text = context.getString(R.string.content_description_video_night)

        // setup callback
        nightCamcorder.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, this.enabledCallback)
    }


    // Called when releasing.
    override fun onRelease() {
        this.nightCamcorder.removeCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, this.enabledCallback)
        super.onRelease()
    }
}
