package com.ixlalor.camera.ui

import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.isReleased

/**
 * Prepare adjusted overlay views in action on dependency thread.
 * Since [CameraPreviewOverlay] is self-managed component, it may not create view instance on main thread until needed.
 */
@AccessOnDependencyThread
fun CameraPreviewOverlay.prepareAdjustedOverlayViews(action: (ViewGroup)->Unit) {
    // Reading the property first lets an already created container be used at once instead of
    // waiting for a change that may never come again.
    val viewContainer = this[CameraPreviewOverlay.PROP_ADJUSTED_OVERLAY_VIEW_CONTAINER]
    if (viewContainer != null)
        dispatcher.post(viewContainer, action)
    else if (!isReleased) {
        // A released overlay never gets a callback, so the action is silently dropped in that
        // case.
        addCallback(CameraPreviewOverlay.PROP_ADJUSTED_OVERLAY_VIEW_CONTAINER, object : PropertyChangedCallback<ViewGroup?> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<ViewGroup?>, e: PropertyChangeEventArgs<ViewGroup?>?) {
                val viewContainer = e?.newValue
                if (viewContainer != null) {
                    // The callback removes itself before running the action so it fires only once,
                    // even if the container is later replaced.
                    removeCallback(CameraPreviewOverlay.PROP_ADJUSTED_OVERLAY_VIEW_CONTAINER, this)
                    action(viewContainer)
                }
            }
        })
    }    
}
