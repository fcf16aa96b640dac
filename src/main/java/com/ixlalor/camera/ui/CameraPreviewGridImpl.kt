/*
 * Draws a grid over the camera preview and keeps its type in step with a stored setting. The grid
 * type is read from settings during initialization and again each time the activity reaches
 * STARTING. Both of those paths write the type to the PROP_TYPE property and to the drawable, but
 * never write settings back. Setting PROP_TYPE through set also saves the new value to settings
 * and repaints. Initialization looks up the preview overlay through the owner and registers a
 * renderer, which the overlay calls to draw the grid within the bounds it passes.
 */
package com.ixlalor.camera.ui

import android.graphics.Canvas
import android.graphics.Rect
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable
import com.ixlalor.camera.drawable.CameraPreviewGridDrawable.GridType
import com.ixlalor.threading.DispatcherPriority

/**
 * Camera preview grid implementation.
 */
class CameraPreviewGridImpl private constructor(
    activity: CameraActivity
) : CameraActivityComponent("Camera preview grid", activity), CameraPreviewGrid {
    /**
     * Stays null until the search in onInitialize finds the overlay, so every earlier invalidate
     * call through the safe call does nothing.
     */
    private var cameraPreviewOverlay: CameraPreviewOverlay? = null

    // Private fields.
    private val cameraPreviewGridDrawable: CameraPreviewGridDrawable = CameraPreviewGridDrawable(activity)
    private var cameraPreviewGridType = GridType.NONE
    /**
     * One renderer instance held as a field, which forwards drawing to onRenderGrid and reports
     * this component's dependency-thread state as its own.
     */
    private val cameraPreviewOverlayRenderer = object : CameraPreviewOverlay.Renderer {
        override fun onRender(canvas: Canvas, bounds: Rect) {
            this@CameraPreviewGridImpl.onRenderGrid(canvas, bounds)
        }

        override fun isDependencyThread(): Boolean = this@CameraPreviewGridImpl.isDependencyThread()
    }

    /**
     * Builder to create instance of CameraPreviewGridImpl
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.LOW, CameraPreviewGridImpl::class.java) {
        override fun create(cameraActivity: CameraActivity) : Component =
            CameraPreviewGridImpl(cameraActivity)
    }

    // Interface implementation for CameraPreviewGrid.
    @AccessOnDependencyThread
    public override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean = when (key) {
        // The cast assumes any value passed with PROP_TYPE is a GridType. All other keys go to the
        // base implementation unchanged.
        CameraPreviewGrid.PROP_TYPE -> setPreviewGridType(value as GridType)
        else -> super.set(key, value)
    }

    /* Set grid type */
    private fun setPreviewGridType(newValue: GridType) : Boolean =
        when (super.set(CameraPreviewGrid.PROP_TYPE, newValue)) {
            // The drawable, settings and repaint are updated only when super.set returns true.
            // Otherwise nothing is saved and false is returned.
            true -> {
                // apply new settings
                cameraPreviewGridDrawable.gridType = newValue
                // update settings value
                this.settings.set(this.getString(R.string.settings_key_grid), newValue)
                Log.d(TAG, "setPreviewGridType() - new grid type : $newValue")
                // update UI
                this.cameraPreviewOverlay?.invalidate()
                true
            }
            else -> false
        }

    // Called when activity state changed.
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        super.onActivityStateChanged(prevState, newState)
        when (newState) {
            // Re-reads the stored preference on every STARTING, falling back to NONE when nothing
            // is stored.
            BaseActivity.State.STARTING -> {
                // get user's grid type preference
                val nowGridType = this.settings.getEnum(this.getString(R.string.settings_key_grid), GridType::class.java, GridType.NONE)
                // super.set is used because calling this.set would route through
                // setPreviewGridType and write the same value back to settings.
                super.set(CameraPreviewGrid.PROP_TYPE, nowGridType)
                cameraPreviewGridDrawable.gridType = nowGridType
                Log.d(TAG, "onActivityStateChanged() - new grid type : ${cameraPreviewGridDrawable.gridType}")
                this.cameraPreviewOverlay?.invalidate()
            }
            else -> {}
        }
    }

    // Called when initializing.
    override fun onInitialize() {
        super.onInitialize()

        // find camera preview overlay
        this.get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CameraPreviewOverlay::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                val overlay = component as CameraPreviewOverlay
                // Storing the overlay lets later grid changes invalidate it. Registering the
                // renderer makes the overlay call onRenderGrid when it draws.
                this@CameraPreviewGridImpl.cameraPreviewOverlay = overlay
                overlay.registerRenderer(this@CameraPreviewGridImpl.cameraPreviewOverlayRenderer)
            }
        })

        // get user's grid type preference
        val gridType = this.settings.getEnum(this.getString(R.string.settings_key_grid), GridType::class.java, GridType.NONE)
        // Same read as on STARTING, so the property and the drawable hold the stored type before
        // the first render.
        super.set(CameraPreviewGrid.PROP_TYPE, gridType)
        cameraPreviewGridDrawable.gridType = gridType
    }

    // Called when rendering camera preview grid.
    @AccessOnDependencyThread
    private fun onRenderGrid(canvas: Canvas, bounds: Rect) {
        // Bounds are set on every render from the rectangle the overlay passes, so the grid
        // follows changes in the overlay's size.
        this.cameraPreviewGridDrawable.setBounds(bounds.left, bounds.top, bounds.right, bounds.bottom)
        this.cameraPreviewGridDrawable.draw(canvas)
    }
}
