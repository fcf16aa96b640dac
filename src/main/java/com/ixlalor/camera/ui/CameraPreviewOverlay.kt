package com.ixlalor.camera.ui

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadDependentObject
import com.ixlalor.base.component.Component
import com.ixlalor.base.isReleased
import com.ixlalor.threading.DispatcherObject

/**
 * Camera preview overlay interface.
 */
interface CameraPreviewOverlay : Component, DispatcherObject {
    // Interface for preview overlay rendering
    interface Renderer:ThreadDependentObject {
        /**
         * Called to render on overlay.
         * @param canvas Overlay canvas.
         * @param bounds Rendering bounds.
         */
        @AccessOnDependencyThread
        fun onRender(canvas: Canvas, bounds: Rect)
    }

    /**
     * Flags are bit values meant to be combined with OR and passed to registerRenderer.
     */
    companion object {
        /**
         * Flag to apply rotation information when rendering.
         */
        const val FLAG_APPLY_ROTATION = 0x1

        /**
         * Property for bounds of overlay which contains current visible camera preview.
         */
        val PROP_ADJUSTED_OVERLAY_BOUNDS = PropertyKey("AdjustedOverlayBounds", RectF::class.java, CameraPreviewOverlay::class.java, RectF())
        /**
         * Property for [ViewGroup] which contains View that may overlap with LayoutPreviewOverlay.
         */
        val PROP_ADJUSTED_OVERLAY_VIEW_CONTAINER = PropertyKey<ViewGroup>("AdjustedOverlayViewContainer", ViewGroup::class.java, CameraPreviewOverlay::class.java, 1, null)
    }

    /**
     * Invalidate current overlay.
     */
    @AccessOnDependencyThread
    fun invalidate()

    /**
     * Register overlay renderer and get handle to unregister it later.
     * @param renderer Instance which implemented [CameraPreviewOverlay.Renderer] for rendering.
     * @param flags Rendering flags. See definition of FLAG_* for more information.
     */
    @AccessOnDependencyThread
    fun registerRenderer(renderer: Renderer, flags: Int = 0) : Handle
}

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
