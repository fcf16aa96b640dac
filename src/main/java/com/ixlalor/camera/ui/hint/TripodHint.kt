/*
 * Shows a top-most hint with a tripod icon and text while the night camera reports tripod mode
 * enabled, and hides it otherwise. The constructor registers a callback on the tripod-mode
 * property and then calls update() once, so the hint matches the current state from the start
 * instead of waiting for the first change. onRelease() removes that callback before the base
 * release.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.NightCamera
import com.ixlalor.camera.next.hardware.isTripodModeEnabled

/**
 * Night-mode hint for tripod mode.
 */
class TripodHint(onePlusCamera: OnePlusCamera, private val nightCamera: NightCamera) : DefaultHint(onePlusCamera, Hint.Role.TOP_MOST) {


    // Callbacks
    private val tripodEnableChangedCallback = PropertyChangedCallback<Boolean> { _: PropertySource, _: PropertyKey<Boolean>, _: PropertyChangeEventArgs<Boolean> -> update() }


    // Initialize.
    init {
        val context = onePlusCamera.context

        // setup icon and text
        icon = context.getDrawable(R.drawable.icon_tripod_on_enabled)
        text = context.getString(R.string.night_mode_hint_tripod_mode)

        // setup callback
        nightCamera.addCallback(NightCamera.PROP_IS_TRIPOD_MODE_ENABLED, tripodEnableChangedCallback)

        // update
        update()
    }


    // Called release.
    @AccessOnDependencyThread
    override fun onRelease() {
        // Unregister first so that a later property change cannot call update() on a hint that is
        // being released.
        this.nightCamera.removeCallback(NightCamera.PROP_IS_TRIPOD_MODE_ENABLED, tripodEnableChangedCallback)
        super.onRelease()
    }


    // Update visibility.
    @AccessOnDependencyThread
    private fun update() {
        // Visibility depends only on the current flag, so the callback ignores its event arguments
        // and simply calls update().
        if (this.nightCamera.isTripodModeEnabled)
            open()
        else
            close()
    }
}
