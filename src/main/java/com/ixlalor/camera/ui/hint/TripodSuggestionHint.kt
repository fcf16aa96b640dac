/*
 * Shows a temporary text hint for about three seconds each time tripod mode becomes enabled on the
 * night camera. Property changes are routed through updateVisibilityOperation, which runs
 * update(). update() opens the hint and posts a delayed close, or cancels any pending close and
 * hides the hint when tripod mode is off. closeScheduledId links each posted close to its later
 * cancellation.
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
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Night-mode hint of tripod suggestion for tripod mode.
 */
class TripodSuggestionHint(onePlusCamera: OnePlusCamera, private val nightCamera: NightCamera) : SimpleHint(onePlusCamera, Hint.Role.TEMPORARY) {


    // Public members.
    var closeScheduledId : Long? = null

    // Callbacks
    private val tripodEnableChangedCallback = PropertyChangedCallback<Boolean> { _: PropertySource, _: PropertyKey<Boolean>, _: PropertyChangeEventArgs<Boolean> -> updateVisibilityOperation.schedule() }


    // Update visibility operation.
    private val updateVisibilityOperation = UniqueDispatcherOperation(onePlusCamera, ::update)


    // Initialize.
    init {
        // updateVisibilityOperation is initialized above this block, so it already exists when the
        // callback is registered and can fire.
        this.text = onePlusCamera.context.getString(R.string.night_mode_hint_tripod_mode_description)

        // setup callback
        nightCamera.addCallback(NightCamera.PROP_IS_TRIPOD_MODE_ENABLED, tripodEnableChangedCallback)

        // update
        update()
    }


    // Called release.
    @AccessOnDependencyThread
    override fun onRelease() {
        this.nightCamera.removeCallback(NightCamera.PROP_IS_TRIPOD_MODE_ENABLED, tripodEnableChangedCallback)
        super.onRelease()
    }


    // Update visibility, closing the hint automatically after a delay.
    @AccessOnDependencyThread
    private fun update() {
        if (this.nightCamera.isTripodModeEnabled) {
            open()
            // Example: if tripod mode is enabled at time t, the hint closes at t+3000 ms unless
            // tripod mode is turned off first.
            closeScheduledId = onePlusCamera.dispatcher.post(3000, { close() })
        }
        else {
            if (closeScheduledId != null) {
                onePlusCamera.dispatcher.cancel(closeScheduledId!!)
            }
            close()
        }
    }
}
