/*
 * Runs a photo capture mode that binds to a camera exposing MicroscopeCamera, masks the preview
 * outside a circle and shows a sharpness readout in a visual debug view. The availability check
 * picks the microscope camera, and attaching to that camera subscribes to its sharpness property.
 * When the capture UI layout is ready, the mode finds the preview overlay, the viewfinder and the
 * debug view asynchronously, so each may arrive before or after entry. Sharpness changes only
 * schedule a UI update flag, and onUpdateUI turns that flag into a refresh of the debug text. All
 * shared fields are used from the dependency thread.
 */
package com.ixlalor.camera.capturemode

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.debug.VisualDebugView
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.MicroscopeCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.blurState
import com.ixlalor.camera.next.hardware.sharpnessValue
import com.ixlalor.camera.ui.CameraPreviewOverlay
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.cameraPreviewOutputBounds
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import java.text.DecimalFormat
import java.text.NumberFormat

class MicroscopeCaptureMode private constructor(
    activity: CameraActivity
) : AbstractPhotoCaptureMode(ID, activity, 0), BuiltInCaptureMode {

    /**
     * Builder for [MicroscopeCaptureMode].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, MicroscopeCaptureMode::class.java) {

        // Create component.
        override fun create(cameraActivity: CameraActivity): Component? =
                if (FEATURE_IS_ENABLED.isTrue)
                    /**
                     * The mode is only constructed when the feature flag is on; otherwise the
                     * builder yields no component.
                     */
                    MicroscopeCaptureMode(cameraActivity)
                else
                    null
    }

    /**
     * The debug-item flag is a bit that callbacks pass to scheduleUpdateUI and that onUpdateUI
     * tests with a bitwise and.
     */
    companion object {

        /**
         * Capture mode ID.
         */
        const val ID = "Microscope"

        /**
         *  UI update flag for sharpness debug item.
         */
        private const val UI_UPDATE_FLAG_SHARPNESS_DEBUG_ITEM = 0x100L

        /**
         * Define feature.
         */
        private val FEATURE_IS_ENABLED = Feature.create("MicroscopeCaptureMode.IsEnabled")
    }

    // Private fields.
    private var microscopeCamera: MicroscopeCamera? = null
    /**
     * CLEAR mode erases what it draws to transparent, so drawing a circle with this paint punches
     * a hole in the black fill. It is created lazily on first render.
     */
    private val hollowPaint by lazy {
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            xfermode = PorterDuffXfermode(PorterDuff.Mode.CLEAR)
        }
    }
    private var previewOverlay: CameraPreviewOverlay? = null
    private var visualDebugView: VisualDebugView? = null
    /**
     * Stays INVALID while no debug item exists. It is set on entry or when the debug view is found
     * during entry, and closed on exit.
     */
    private var sharpnessDebugItemHandle: Handle = Handle.INVALID
    /**
     * Only schedules a flag rather than reading sharpness here, so the readout is built later in
     * onUpdateUI.
     */
    private val sharpnessChangedCallback = object : PropertyChangedCallback<Int> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, args: PropertyChangeEventArgs<Int>) {
            scheduleUpdateUI(UI_UPDATE_FLAG_SHARPNESS_DEBUG_ITEM)
        }
    }
    private var viewfinder: Viewfinder? = null

    // Renderer which blacks out the preview outside a circle fitted into the preview bounds.
    private val previewOverlayRenderer = object : CameraPreviewOverlay.Renderer {

        override fun isDependencyThread(): Boolean = this@MicroscopeCaptureMode.isDependencyThread

        // Nothing is drawn until the viewfinder has been found. The geometry comes from the
        // viewfinder's preview output bounds, not from the bounds argument.
        override fun onRender(canvas: Canvas, bounds: Rect) {
            val viewfinder = this@MicroscopeCaptureMode.viewfinder ?: return
            // Saving and restoring leaves the canvas state as it was for whatever draws after this
            // renderer.
            val saveCount = canvas.save()
            canvas.drawColor(Color.BLACK)
            // For example, output bounds of 1080 by 1440 give a radius of 540, so the circle
            // touches the two shorter edges.
            val radius = viewfinder.cameraPreviewOutputBounds.let {
                Math.min(it.width(), it.height()) / 2
            }
            canvas.drawCircle(
                viewfinder.cameraPreviewOutputBounds.centerX(),
                viewfinder.cameraPreviewOutputBounds.centerY(),
                radius.toFloat(),
                hollowPaint)
            canvas.restoreToCount(saveCount)
        }
    }

    /** Get global sorting index of this capture mode. */
    @ThreadSafe
    override val sortingIndex: Int = 19

    // Get icon.
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? {
        // Every branch yields null and the function returns null, so this mode supplies no icon.
        when (usage) {
            CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> null
            else -> null
        }
        return null
    }

    // Called when attached to specific camera.
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        super.onAttachToCamera(camera)
        // Subscribes only when the attached camera is the one chosen during the availability
        // check. Attaching still reports success either way.
        microscopeCamera?.takeIf { it == camera }?.run {
            addCallback(MicroscopeCamera.PROP_SHARPNESS_VALUE, sharpnessChangedCallback)
        }
        return true
    }

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        // find camera preview overlay as an instance of our components
        ((this as Component)[Component.PROP_OWNER] as ComponentOwner).findComponent(
            DispatcherPriority.DEFAULT,
            CameraPreviewOverlay::class.java,
            object : ComponentSearchCallback<Any> {
                // The overlay can be found after onEnter ran with a null overlay, so the renderer
                // is registered here if entry has already begun. It is added to enteringResources
                // like the registration made in onEnter.
                override fun onComponentFound(component: Any?) {
                    val overlay = component as CameraPreviewOverlay
                    previewOverlay = overlay
                    if (isEnteringOrEntered) {
                        enteringResources += overlay.registerRenderer(previewOverlayRenderer)
                        overlay.invalidate()
                    }
                }
            }
        )
        // find viewfinder as an instance of our components
        ((this as Component)[Component.PROP_OWNER] as ComponentOwner).findComponent(
            DispatcherPriority.DEFAULT,
            Viewfinder::class.java,
            object : ComponentSearchCallback<Any> {
                override fun onComponentFound(component: Any?) {
                    val viewfinder = component as Viewfinder
                    this@MicroscopeCaptureMode.viewfinder = viewfinder
                    previewOverlay?.invalidate()
                    // Redrawing the overlay when the preview output bounds change keeps the circle
                    // fitted to the new bounds.
                    viewfinder.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, object : PropertyChangedCallback<RectF> {
                            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<RectF>, args: PropertyChangeEventArgs<RectF>) {
                                previewOverlay?.invalidate()
                            }
                        })
                }
            })

        // Find visual debug view
        ((this as Component)[Component.PROP_OWNER] as ComponentOwner).findComponent(
            DispatcherPriority.DEFAULT,
            VisualDebugView::class.java,
            object : ComponentSearchCallback<Any> {
                override fun onComponentFound(component: Any?) {
                    val view = component as VisualDebugView
                    visualDebugView = view
                    // Covers a debug view found after entry, when onEnter could only store
                    // INVALID.
                    if (isEnteringOrEntered) {
                        sharpnessDebugItemHandle = visualDebugView?.createItem() ?: Handle.INVALID
                        scheduleUpdateUI(UI_UPDATE_FLAG_SHARPNESS_DEBUG_ITEM)
                    }
                }
            })
    }

    // Check availability.
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // Walks the mode's cameraList and keeps the first camera that provides the
        // MicroscopeCamera interface. Once set, the choice is never replaced, and availability is
        // false if no camera provides it.
        this.cameraList.forEach { camera ->
            if (microscopeCamera == null) {
                microscopeCamera = camera?.asInterface(MicroscopeCamera::class.java)
            }
        }
        // Switching cameras is disabled whenever availability is checked, since this mode is bound
        // to a single camera.
        isCameraSwitcherEnabled = false
        return microscopeCamera != null
    }

    // Called when detached from camera.
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {
        // Unsubscribing before super detaches mirrors the order used on attach.
        microscopeCamera?.takeIf { it == camera }?.run {
            removeCallback(MicroscopeCamera.PROP_SHARPNESS_VALUE, sharpnessChangedCallback)
        }
        super.onDetachFromCamera(camera)
    }

    // Enter capture mode.
    @AccessOnDependencyThread
    override fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // Enable microscope camera
        enableSimpleFeatureCamera(MicroscopeCamera::class.java)
        // If the overlay is still null, nothing useful is registered here, and the overlay search
        // callback registers it later.
        enteringResources += previewOverlay?.registerRenderer(previewOverlayRenderer)

        // Gets INVALID when the debug view has not been found yet.
        sharpnessDebugItemHandle = visualDebugView?.createItem() ?: Handle.INVALID
        scheduleUpdateUI(UI_UPDATE_FLAG_SHARPNESS_DEBUG_ITEM)

        return super.onEnter(prevCaptureMode, flags)
    }

    // Exit capture mode.
    @AccessOnDependencyThread
    override fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult {
        // Disable microscope camera.
        disableSimpleFeatureCamera(MicroscopeCamera::class.java)

        // The handle is reset to INVALID after closing, so a later exit does not reuse a stale
        // item.
        sharpnessDebugItemHandle = Handle.close(sharpnessDebugItemHandle) ?: Handle.INVALID
        return super.onExit(nextCaptureMode, flags)
    }

    // Filter Camera
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // Once a microscope camera is known, only that camera passes the filter. Before that, the
        // decision falls back to super.
        microscopeCamera?.let { microscopeCamera ->
            return camera == microscopeCamera
        }
        return super.onFilterCamera(camera, flags)
    }

    // Select SimpleFeatureCamera to enable.
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        // Adds MfnrCamera to the feature cameras chosen by super, so both are enabled together.
        selectedInterfaces.add(MfnrCamera::class.java)
    }

    // Update UI.
    @AccessOnDependencyThread
    override fun onUpdateUI(updateFlags: Long) {
        // For example, flags of 0x101 masked with 0x100 give 0x100, which is nonzero, so the
        // sharpness item refreshes before super handles the remaining bits.
        if (updateFlags.and(UI_UPDATE_FLAG_SHARPNESS_DEBUG_ITEM) != 0L)
            updateSharpnessDebugItem()

        super.onUpdateUI(updateFlags)
    }

    @AccessOnDependencyThread
    private fun updateSharpnessDebugItem() {
        microscopeCamera?.let {
            // debug print
            val sharpness = it.sharpnessValue
            // Uses the default-locale number format. When it is a DecimalFormat, the separator is
            // always shown, so 42 becomes "42." in a locale using a period; any other format falls
            // back to toString.
            val sharpnessString = (NumberFormat.getInstance() as? DecimalFormat)?.let { format ->
                format.isDecimalSeparatorAlwaysShown = true
                format.format(sharpness as Number)
            } ?: sharpness.toString()
            // With no blur state the item is left unchanged. INVISIBLE shows plain text, VISIBLE
            // shows red, and any other state shows yellow.
            when (it.blurState ?: return) {
                MicroscopeCamera.BlurState.INVISIBLE -> visualDebugView?.updateItem(sharpnessDebugItemHandle, "Sharpness: $sharpnessString")
                MicroscopeCamera.BlurState.VISIBLE -> visualDebugView?.updateItem(sharpnessDebugItemHandle, "Sharpness: $sharpnessString", 0f, Color.RED)
                else -> visualDebugView?.updateItem(sharpnessDebugItemHandle, "Sharpness: $sharpnessString", 0f, Color.YELLOW)
            }
        }
    }
}
