/*
 * Temporary hint that shows a caller-chosen text resource while the macro camera is enabled in
 * photo mode. Changes to the macro enabled flag schedule a single dispatcher pass of update, which
 * also runs once directly at construction so the hint starts in the right state. onRelease removes
 * the callback before the base release.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.mediaType
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.threading.UniqueDispatcherOperation

/**
 * Macro suggestion hint.
 */
class MacroSuggestionHint(onePlusCamera: OnePlusCamera, private val camera: MacroCamera, resId: Int) : SimpleHint(onePlusCamera, Hint.Role.TEMPORARY) {

    // Called when macro enabled state changed.
    private val enabledCallback = object : PropertyChangedCallback<Boolean> {
        // Changes go through updateVisibilityOperation, so several in one dispatch trigger one
        // update call.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) { updateVisibilityOperation.schedule() }
    }

    // Operation for updating visibility only once in one dispatching call
    private val updateVisibilityOperation = UniqueDispatcherOperation(onePlusCamera, this::update)

    // Private fields
    private var resId: Int = 0

    init {
        // The constructor argument is copied into the field because update reads it later, long
        // after construction.
        this.resId = resId
        this.camera.addCallback(SimpleFeatureCamera.PROP_IS_ENABLED, this.enabledCallback)
        // Called synchronously, not scheduled, so the hint reflects the current state as soon as
        // it is built.
        update()
    }

    // Called when releasing the hint.
    @AccessOnDependencyThread
    override fun onRelease() {
        this.camera.removeCallback(SimpleFeatureCamera.PROP_IS_ENABLED, this.enabledCallback)
        super.onRelease()
    }

    // Update visibility
    @AccessOnDependencyThread
    private fun update() {
        if (this.camera.isEnabled && onePlusCamera.mediaType == MediaType.PHOTO) {
            // The text is set again on every open, just before the hint is shown.
            this.setTextResId(this.resId)
            open()
        } else close()
    }
}
