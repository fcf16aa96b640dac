/*
 * Shows a temporary hint that tells the user how to frame a bokeh shot, based on the camera's
 * state and zoom. The constructor registers callbacks for both properties and runs update() once,
 * and onRelease() removes both before the base release. Each change re-runs update(). It either
 * picks the text for the current problem state and opens the hint, or closes it when there is
 * nothing to report.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.state
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint

internal class BokehSuggestionHint(onePlusCamera: OnePlusCamera, private val m_Camera: BokehCamera) : SimpleHint(onePlusCamera, Hint.Role.TEMPORARY) {

    private val m_BokehStateChangedCB = object : PropertyChangedCallback<BokehCamera.State> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<BokehCamera.State>, e: PropertyChangeEventArgs<BokehCamera.State>) {
            this@BokehSuggestionHint.update()
        }
    }

    /**
     * Zoom changes are watched too because the generic placement text depends on the zoom factor.
     */
    private val m_ZoomChangedCB = object : PropertyChangedCallback<Float> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Float>, e: PropertyChangeEventArgs<Float>) {
            this@BokehSuggestionHint.update()
        }
    }

    init {
        m_Camera.addCallback(BokehCamera.PROP_STATE, m_BokehStateChangedCB)
        m_Camera.addCallback(BokehCamera.PROP_ZOOM, m_ZoomChangedCB)
        update()
    }

    @AccessOnDependencyThread
    override fun onRelease() {
        m_Camera.removeCallback(BokehCamera.PROP_STATE, m_BokehStateChangedCB)
        m_Camera.removeCallback(BokehCamera.PROP_ZOOM, m_ZoomChangedCB)
        super.onRelease()
    }

    @AccessOnDependencyThread
    private fun update() {
        // Each known problem state maps to its own text; any state not listed falls to the else
        // branch.
        when (m_Camera.state) {
            BokehCamera.State.CAMERA_COVERED -> this.setTextResId(R.string.bokeh_hint_camera_is_covered)
            BokehCamera.State.DISTANCE_TOO_CLOSE -> this.setTextResId(R.string.bokeh_hint_object_distance_too_close)
            BokehCamera.State.DISTANCE_TOO_FAR -> this.setTextResId(R.string.bokeh_hint_object_distance_too_far)
            BokehCamera.State.LOW_LIGHT -> this.setTextResId(R.string.bokeh_hint_low_light)
            // In INITIALIZING and NORMAL there is nothing to suggest, so the early return skips
            // the open() at the end.
            BokehCamera.State.INITIALIZING, BokehCamera.State.NORMAL -> {
                close()
                return
            }
            else -> {
                // Choosing the "far" text needs more than one discrete zoom factor and a zoom that
                // isCloseTo does not treat as 1 within 0.0001. For example, factors [1, 2] at zoom
                // 2 give the far text, while zoom 1 or a single factor gives the plain one.
                if (m_Camera.supportedDiscreteZoomFactors.size > 1 && !m_Camera.zoom.isCloseTo(1f, 0.0001f))
                    this.setTextResId(R.string.bokeh_hint_place_object_in_distance_far)
                else
                    this.setTextResId(R.string.bokeh_hint_place_object_in_distance)
            }
        }
        // Reached only after one of the text branches has set a string.
        open()
    }
}
