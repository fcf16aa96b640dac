package com.ixlalor.camera.ui

import android.graphics.Canvas
import android.graphics.Rect
import android.graphics.RectF
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadDependentObject
import com.ixlalor.base.component.Component

/**
 * Camera preview overlay interface.
 */
interface CameraPreviewOverlay : Component {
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
