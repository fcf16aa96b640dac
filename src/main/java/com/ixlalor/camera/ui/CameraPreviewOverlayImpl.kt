/*
 * Draws registered renderers onto the preview overlay view through a background drawable, and
 * keeps the overlay and an adjusted container view in step with the viewfinder's preview output
 * bounds, the primary action panel and the rotation. Renderers are added and removed through
 * handles. While a draw pass runs (renderingCounter above zero), register and unregister queue
 * their changes in the pending lists instead of touching the list being iterated, and
 * commitRendererChange applies them after the pass. After onCaptureUILayoutReady finds the panel
 * and viewfinder and installs the drawable, their property callbacks schedule UI updates whose
 * flags pick which bounds onUpdateUI recomputes.
 */
package com.ixlalor.camera.ui

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Matrix
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.isValid
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.orientationDiffFromWindow
import com.ixlalor.camera.rotateFromRawRect
import com.ixlalor.camera.ui.actionpanel.ActionPanel
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.threading.DispatcherPriority

/**
 * Implementation of [CameraPreviewOverlay].
 */
class CameraPreviewOverlayImpl private constructor(cameraActivity: CameraActivity):CameraActivityComponent("Camera preview overlay", cameraActivity), CameraPreviewOverlay{

    /**
     * Background drawable of overlay view which renders all registered renderers.
     */
    private inner class OverlayDrawable : Drawable() {

        /**
         * Every invalidate of overlayView ends here, so one draw of the view is one pass over the
         * registered handles.
         */
        override fun draw(canvas: Canvas) {
            onDrawOverlay(canvas)
        }

        /**
         * Reported as translucent; the setAlpha and setColorFilter overrides below do nothing, so
         * alpha and color filters set on this drawable have no effect.
         */
        override fun getOpacity() = PixelFormat.TRANSLUCENT

        override fun setAlpha(alpha: Int) {}

        override fun setColorFilter(filter: ColorFilter?) {}
    }

    // Handle of registered renderer. Close handle to unregister the renderer.
    private inner class RendererHandle(val renderer: CameraPreviewOverlay.Renderer, flags: Int) : Handle("CameraPreviewOverlayRenderer") {
        // Specify whether the renderer needs to be rotated to match the bounds (flag bit 0).
        val applyRotation: Boolean = (flags and 1) != 0

        // Close handle callback. Remove renderer from overlay view.
        override fun onClose(flags: Int) = unregisterRenderer(this)
    }

    // Builder of the component.
    class Builder: CameraActivityComponentBuilder(
            ComponentCreationPriority.ON_DEMAND, CameraPreviewOverlayImpl::class.java) {

        override fun create(cameraActivity: CameraActivity): Component = CameraPreviewOverlayImpl(cameraActivity)
    }

    // Flags.
    companion object {
        // Adjust size of ViewGroup `R.id.camera_preview_overlay_adjusted_view_container` according to state of primary action panel.
        private const val UI_UPDATE_FLAG_ADJUSTED_OVERLAY_VIEW_BOUNDS = 256L
        // Update overlay boundary.
        private const val UI_UPDATE_FLAG_OVERLAY_BOUNDS = 512L
    }

    // Primary action panel.
    private var primaryActionPanel:ActionPanel? = null
    // Viewfinder.
    private var viewfinder:Viewfinder? = null
    /**
     * Set in onCaptureUILayoutReady; while null, or if the view id is not found, every invalidate
     * call on it is skipped.
     */
    private var overlayView:View? = null
    /**
     * Viewfinder output bounds rounded to integers, passed to renderers without the rotation flag.
     * Both update methods refill it and stop early while it is empty.
     */
    private val previewBounds: Rect = Rect()
    /**
     * previewBounds mapped through rotateFromRawRect; passed to renderers with flag bit 0 while
     * rotatedOverlayRenderingMatrix is applied to the canvas.
     */
    private val rotatedPreviewBounds: Rect = Rect()
    /**
     * Rebuilt in updateOverlayBounds; left as identity when the orientation difference is none of
     * 90, 180 or 270.
     */
    private val rotatedOverlayRenderingMatrix = Matrix()
    // Rendering counter, renderer changes are deferred while rendering.
    private var renderingCounter:Int = 0
    /**
     * Handles registered during a draw pass, moved into rendererHandles by commitRendererChange.
     */
    private val pendingAddingRendererHandles = ArrayList<RendererHandle>()
    /**
     * Handles unregistered during a draw pass, removed from rendererHandles by
     * commitRendererChange.
     */
    private val pendingRemovingRendererHandles = ArrayList<RendererHandle>()
    private val rendererHandles = ArrayList<RendererHandle>()

    // Commits pending renderer changes.
    @AccessOnDependencyThread
    private fun commitRendererChange() {
        // When not running, pending changes stay queued until a later commit.
        if (!isRunningOrInitializing)
            return
        // Only the outermost draw pass commits; a nested pass leaves the counter above zero.
        if (renderingCounter > 0)
            return
        var isPendingRemovingRendererHandling = false
        if (pendingRemovingRendererHandles.isNotEmpty()) {
            // Removals are applied before additions.
            rendererHandles.removeAll(pendingRemovingRendererHandles)
            pendingRemovingRendererHandles.clear()
            isPendingRemovingRendererHandling = true
        }
        var isPendingAddingRendererHandling = false
        if (pendingAddingRendererHandles.isNotEmpty())
        {
            rendererHandles.addAll(pendingAddingRendererHandles)
            pendingAddingRendererHandles.clear()
            isPendingAddingRendererHandling = true
        }
        // Redraws only when a list actually changed, so the draw pass that called this does not
        // trigger another one when nothing is pending.
        if (isPendingRemovingRendererHandling || isPendingAddingRendererHandling)
            overlayView?.invalidate()
    }

    /**
     * Force re-rendering.
     */
    @AccessOnDependencyThread
    override fun invalidate() {
        verifyAccess()
        overlayView?.invalidate()
    }

    // Called when UI layout of capture screen is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        val owner: ComponentOwner = get(Component.PROP_OWNER)
        // The panel is found asynchronously; until then primaryActionPanel stays null and the top
        // margin is 0. Both visibility and sub-panel state feed the top margin in
        // updateAdjustedOverlayViewBounds, so each change schedules that update.
        owner.findComponent(DispatcherPriority.DEFAULT, PrimaryActionPanel::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any?) {
                primaryActionPanel = component as PrimaryActionPanel
                component.addCallback(ActionPanel.PROP_IS_VISIBLE, object : PropertyChangedCallback<Boolean> {
                    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Boolean>?, args: PropertyChangeEventArgs<Boolean>?) {
                        scheduleUpdateUI(UI_UPDATE_FLAG_ADJUSTED_OVERLAY_VIEW_BOUNDS)
                    }
                })
                component.addCallback(ActionPanel.PROP_SUB_PANEL_STATE, object : PropertyChangedCallback<ActionPanel.PanelState> {
                    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<ActionPanel.PanelState>?, args: PropertyChangeEventArgs<ActionPanel.PanelState>?) {
                        scheduleUpdateUI(UI_UPDATE_FLAG_ADJUSTED_OVERLAY_VIEW_BOUNDS)
                    }
                })
            }
        })
        val ownerOfViewfinder: ComponentOwner = get(Component.PROP_OWNER)
        ownerOfViewfinder.findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any?) {
                viewfinder = component as Viewfinder
                // Output bounds feed both the adjusted container and the rotated overlay, so a
                // change schedules both updates.
                component.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, object : PropertyChangedCallback<RectF> {
                    override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<RectF>?, args: PropertyChangeEventArgs<RectF>?) {
                        scheduleUpdateUI(UI_UPDATE_FLAG_ADJUSTED_OVERLAY_VIEW_BOUNDS or UI_UPDATE_FLAG_OVERLAY_BOUNDS)
                    }
                })
                // Scheduled once on discovery as well, because the bounds may already be set
                // before the callback was added.
                scheduleUpdateUI(UI_UPDATE_FLAG_ADJUSTED_OVERLAY_VIEW_BOUNDS or UI_UPDATE_FLAG_OVERLAY_BOUNDS)
            }
        })
        val overlayView: View? = cameraActivity.findViewById(R.id.camera_preview_overlay)
        overlayView?.setBackground(OverlayDrawable())
        this.overlayView = overlayView
        val adjustedOverlayViewContainer: ViewGroup? = cameraActivity.findViewById(R.id.camera_preview_overlay_adjusted_view_container)
        if (adjustedOverlayViewContainer != null)
            // Published as a read-only property; updateAdjustedOverlayViewBounds reads it back and
            // returns early when it was never set.
            setReadOnly(CameraPreviewOverlay.PROP_ADJUSTED_OVERLAY_VIEW_CONTAINER, adjustedOverlayViewContainer)
        else
            Log.e(TAG, "onCaptureUILayoutReady() - No container view")
        // Runs both updates now; if the viewfinder has not been found yet, previewBounds stays
        // empty and both return early until the viewfinder callback schedules them again.
        forceUpdateUI(UI_UPDATE_FLAG_ADJUSTED_OVERLAY_VIEW_BOUNDS or UI_UPDATE_FLAG_OVERLAY_BOUNDS)
    }

    // Render custom overlay.
    @AccessOnDependencyThread
    private fun onDrawOverlay(canvas: Canvas) {
        // Decremented in finally, so an exception thrown by a renderer still ends the pass and
        // lets queued changes commit.
        ++renderingCounter
        try {
            // The matrix is pushed lazily and only once for a run of consecutive rotating handles.
            // For handles [rot, rot, plain, rot]: save and concat, draw, draw, restore, draw, save
            // and concat, draw, then restore after the loop.
            var isMatrixConcatenated = false
            for(handle in rendererHandles) {
                // A handle closed during this pass stays in the list until the commit, so closed
                // handles are skipped here.
                if (!handle.isValid)
                    continue
                val bounds:Rect
                if (handle.applyRotation) {
                    if (!isMatrixConcatenated) {
                        canvas.save()
                        canvas.concat(rotatedOverlayRenderingMatrix)
                        isMatrixConcatenated = true
                    }
                    bounds = rotatedPreviewBounds
                }
                else {
                    if (isMatrixConcatenated) {
                        canvas.restore()
                        isMatrixConcatenated = false
                    }
                    bounds = previewBounds
                }
                handle.renderer.onRender(canvas, bounds)
            }
            if (isMatrixConcatenated)
                canvas.restore()
        }
        finally {
            --renderingCounter
            commitRendererChange()
        }
    }

    @AccessOnDependencyThread
    override fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        super.onRotationChanged(prevRotation, rotation)
        // Rotation changes only the rotated bounds and matrix; the adjusted container is not
        // recomputed.
        scheduleUpdateUI(UI_UPDATE_FLAG_OVERLAY_BOUNDS)
    }

    // Update UI according to given flags.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // Flag bits 256 and 512 are tested separately; the adjusted bounds are updated first, then
        // the overlay bounds, then the base class gets the full flags.
        if (updateFlags and UI_UPDATE_FLAG_ADJUSTED_OVERLAY_VIEW_BOUNDS != 0L)
            this.updateAdjustedOverlayViewBounds()
        if (updateFlags and UI_UPDATE_FLAG_OVERLAY_BOUNDS != 0L)
            this.updateOverlayBounds()
        super.onUpdateUI(updateFlags)
    }

    @AccessOnDependencyThread
    override fun registerRenderer(renderer: CameraPreviewOverlay.Renderer, flags: Int): Handle {
        verifyAccess()
        // A renderer registered while not running is not kept and gets Handle.INVALID.
        if (!isRunningOrInitializing)
            return Handle.INVALID
        val handle = RendererHandle(renderer, flags)
        // No pass is running, so the handle joins the live list at once and is drawn on the next
        // redraw.
        if (renderingCounter <= 0) {
            rendererHandles.add(handle)
            overlayView?.invalidate()
        }
        else
            pendingAddingRendererHandles.add(handle)
        return handle
    }

    // Remove renderer.
    @AccessOnDependencyThread
    private fun unregisterRenderer(handle: RendererHandle) {
        verifyAccess()
        // A handle still waiting to be added is simply dropped from the pending list, with no
        // redraw.
        if (pendingAddingRendererHandles.remove(handle))
            return
        if (renderingCounter <= 0)
            rendererHandles.remove(handle)
        else
            pendingRemovingRendererHandles.add(handle)
        // Also invalidates when the removal is deferred; the commit after the current pass applies
        // it.
        overlayView?.invalidate()
    }

    // Update bounds of adjusted view according to state of primary action panel.
    @AccessOnDependencyThread
    private fun updateAdjustedOverlayViewBounds() {
        val container: ViewGroup = get(CameraPreviewOverlay.PROP_ADJUSTED_OVERLAY_VIEW_CONTAINER)?: return
        // If the viewfinder or its property is null, previewBounds keeps its previous value.
        viewfinder?.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS)?.round(previewBounds)
        if (previewBounds.isEmpty)
            return
        val containerBounds = Rect(previewBounds)

        // Adjust vertical bounds.
        val minimumTopMargin = if (primaryActionPanel?.get(ActionPanel.PROP_IS_VISIBLE)?:false) {
            // Get height of primary action panel.
            val primaryActionPanelHeight = if (primaryActionPanel?.get(ActionPanel.PROP_SUB_PANEL_STATE) == ActionPanel.PanelState.COLLAPSED)
                obtainStyledDimensionPixels(R.attr.primaryActionPanelMarginTop) + obtainStyledDimensionPixels(R.attr.primaryActionPanelSize)
            else
                obtainStyledDimensionPixels(R.attr.primaryActionPanelBackgroundHeight)

            primaryActionPanelHeight + (if(cameraActivity.isNotchAreaHidden) -obtainStyledDimensionPixels(R.attr.primaryActionPanelMarginTop) else 0)
        } else {
            0
        }
        // Bottom limit is screen height minus capture bar size. Example: 2400 - 300 = 2100, so a
        // preview bottom of 2200 is clamped to 2100. Left and right edges are never changed.
        val maximumBottomMargin = screenSize.height - obtainStyledDimensionPixels(R.attr.captureBarSize)
        if (containerBounds.top < minimumTopMargin)
            containerBounds.top = minimumTopMargin
        if (containerBounds.bottom > maximumBottomMargin)
            containerBounds.bottom = maximumBottomMargin

        // Apply given bounds to container view.
        val marginLayoutParams: ViewGroup.MarginLayoutParams = (container.layoutParams as? ViewGroup.MarginLayoutParams)?: return
        // When the layout params already match, this returns before requestLayout, and
        // PROP_ADJUSTED_OVERLAY_BOUNDS is not set again.
        if(marginLayoutParams.leftMargin == containerBounds.left
                && marginLayoutParams.topMargin == containerBounds.top
                && marginLayoutParams.width == containerBounds.width()
                && marginLayoutParams.height == containerBounds.height())
            return

        marginLayoutParams.leftMargin = containerBounds.left
        marginLayoutParams.topMargin = containerBounds.top
        marginLayoutParams.width = containerBounds.width()
        marginLayoutParams.height = containerBounds.height()
        container.requestLayout()
        // Published after the layout params change; it holds the clamped bounds, not the raw
        // preview bounds.
        setReadOnly(CameraPreviewOverlay.PROP_ADJUSTED_OVERLAY_BOUNDS, RectF(containerBounds))
    }

    // Update bounds of overlay according to viewfinder bounds.
    @AccessOnDependencyThread
    private fun updateOverlayBounds() {
        viewfinder?.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS)?.round(previewBounds)
        if (previewBounds.isEmpty)
            return
        // rotateFromRawRect fills rotatedPreviewBounds from previewBounds.
        onePlusCamera.rotateFromRawRect(previewBounds, rotatedPreviewBounds)
        rotatedOverlayRenderingMatrix.reset()
        // Each pre-call is applied to a point before the earlier one, so a point is translated
        // first and then rotated. With screen height H, the 90 case maps (x, y) to (y, H - x); for
        // H = 2400, (2400, 0) lands at (0, 0). The 180 case maps (x, y) to (W - x, H - y), and the
        // 270 case maps (x, y) to (W - y, x), where W is the screen width.
        when (onePlusCamera.orientationDiffFromWindow) {
            90 ->
            {
                rotatedOverlayRenderingMatrix.preRotate(-90f)
                val screenSize = screenSize
                rotatedOverlayRenderingMatrix.preTranslate(-screenSize.height.toFloat(), 0f)
            }
            180 ->
            {
                val screenSize = screenSize
                rotatedOverlayRenderingMatrix.preRotate(180f)
                rotatedOverlayRenderingMatrix.preTranslate(-screenSize.width.toFloat(), -screenSize.height.toFloat())
            }
            270 ->
            {
                rotatedOverlayRenderingMatrix.preRotate(90f)
                val screenSize = screenSize
                rotatedOverlayRenderingMatrix.preTranslate(0f, -screenSize.width.toFloat())
            }
        }
        // Redraws so renderers receive the new bounds and matrix.
        overlayView?.invalidate()
    }
}
