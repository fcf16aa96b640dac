/*
 * Shows a normal-role hint with the default layout and the bokeh hint text, tracking the bokeh
 * camera's state. The constructor registers a state-change callback and runs update() once, and
 * onRelease() removes that callback before the base release. update() works out whether the camera
 * is enabled and in NORMAL state and swaps to the active background only when that result flips.
 * It hides the hint while the camera is disabled or initializing and shows it otherwise.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.BokehCamera
import com.ixlalor.camera.next.hardware.state
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.SimpleHint

internal class BokehStateHint(onePlusCamera: OnePlusCamera, private val m_Camera: BokehCamera) : SimpleHint(onePlusCamera, Hint.Role.NORMAL, R.layout.layout_default_hint) {

    /**
     * Cached result of the last update(); it starts false to match the inactive background set in
     * init, so background and icon are touched only on a real change.
     */
    private var m_IsActive: Boolean = false

    private val m_BokehStateChangedCB = object : PropertyChangedCallback<BokehCamera.State> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<BokehCamera.State>, e: PropertyChangeEventArgs<BokehCamera.State>) {
            this@BokehStateHint.update()
        }
    }

    init {
        m_Camera.addCallback(BokehCamera.PROP_STATE, m_BokehStateChangedCB)
        setBackgroundResId(R.drawable.bokeh_state_hint_background)
        setTextResId(R.string.bokeh_hint)
        update()
    }

    @AccessOnDependencyThread
    override fun onRelease() {
        m_Camera.removeCallback(BokehCamera.PROP_STATE, m_BokehStateChangedCB)
        super.onRelease()
    }

    @AccessOnDependencyThread
    private fun update() {
        // Active only when both hold; for example an enabled camera in LOW_LIGHT gives false.
        val isActive = m_Camera.isEnabled && m_Camera.state == BokehCamera.State.NORMAL
        if (m_IsActive != isActive) {
            m_IsActive = isActive
            setBackgroundResId(if (isActive) R.drawable.bokeh_state_hint_background_active else R.drawable.bokeh_state_hint_background)
            setIconResId(R.drawable.icon_hint_bokeh)
        }
        // Other states such as DISTANCE_TOO_FAR keep the hint open, with the inactive background.
        if (!m_Camera.isEnabled || m_Camera.state == BokehCamera.State.INITIALIZING)
            close()
        else
            open()
    }
}
