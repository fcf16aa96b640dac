/*
 * Temporary hint that follows an RtbCamera's state. It registers a state callback on construction
 * and checks the current state right away. Every state change then opens or closes the hint with
 * text chosen from that state, and release removes the callback.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.hardware.RtbCamera
import com.ixlalor.camera.hardware.state
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.InfraredCamera
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint

internal class OPRtbSuggestionHint(onePlusCamera: OnePlusCamera, private val camera: RtbCamera) : SimpleHint(onePlusCamera, Hint.Role.TEMPORARY) {
    private val rtbStateChangedCB = PropertyChangedCallback<RtbCamera.State> { _, _, _ -> update() }

    init {
        camera.addCallback(RtbCamera.PROP_STATE, rtbStateChangedCB)
        update()
    }

    @AccessOnDependencyThread
    override fun onRelease() {
        camera.removeCallback(RtbCamera.PROP_STATE, rtbStateChangedCB)
        super.onRelease()
    }

    @AccessOnDependencyThread
    private fun update() {
        // NORMAL and DISABLED close the hint. A covered camera shows the bright-conditions text
        // when the camera has an infrared interface, and the covered text otherwise. LOW_LIGHT
        // shows the bright-conditions text. Any other state opens with whatever text is already
        // set.
        when (camera.state) {
            RtbCamera.State.NORMAL, RtbCamera.State.DISABLED -> close()
            RtbCamera.State.CAMERA_COVERED -> {
                if ((this.camera as Camera).asInterface(InfraredCamera::class.java) != null) {
                    setTextResId(R.string.filter_toast_shoot_outdoors_under_bright_conditions)
                } else {
                    setTextResId(R.string.filter_hint_camera_is_covered)
                }
                open()
            }
            RtbCamera.State.LOW_LIGHT -> {
                setTextResId(R.string.filter_toast_shoot_outdoors_under_bright_conditions)
                open()
            }
            else -> open()
        }
    }
}
