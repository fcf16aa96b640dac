/*
 * Runs a photo capture mode that uses the quick snapshot feature of the back primary default-lens
 * camera. While the mode is entered, it enables that feature and turns off zoom, touch 3A, face
 * rendering and camera switching. It then draws the camera's object regions on the preview
 * overlay, maps taps on the preview to frame coordinates as the capture target, and shows a burst
 * counter hint. onCameraListReady must pick the camera before onFilterCamera can accept it. UI
 * components arrive through asynchronous findComponent callbacks, so a component can be found
 * before or after onEntered, and both paths store handles that onReleaseEnteringResources closes.
 */
package com.ixlalor.camera.capturemode

import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.R
import com.ixlalor.camera.ZoomGestureControl
import com.ixlalor.camera.hardware.camera2.MultiPictureShotJpegCamera
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.HdrCamera
import com.ixlalor.camera.next.hardware.MfnrCamera
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.frameSize
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.setMode
import com.ixlalor.camera.next.hardware.rotation
import com.ixlalor.camera.next.hardware.targetCoordinate
import com.ixlalor.camera.ui.CameraPreviewOverlay
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.CaptureModesPanel
import com.ixlalor.camera.ui.FaceRenderer
import com.ixlalor.camera.ui.GestureDetector
import com.ixlalor.camera.ui.GestureHandler
import com.ixlalor.camera.ui.Touch3AControl
import com.ixlalor.camera.ui.Viewfinder
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.HintPanel
import com.ixlalor.camera.ui.hint.SimpleHint
import com.ixlalor.camera.ui.hint.TopHintPanelImpl
import com.ixlalor.camera.ui.isCollapsed
import com.ixlalor.camera.ui.isPrimaryButtonLongPressed
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Vibrator

/**
 * Quick-Snapshot capture mode.
 */
class QuickSnapshotCaptureMode private constructor(cameraActivity : CameraActivity) : AbstractPhotoCaptureMode("QuickSnapshot", cameraActivity, R.string.capture_mode_quick_snapshot), BuiltInCaptureMode, CameraPreviewOverlay.Renderer {


    // Companion objects.
    companion object {
        /** Capture mode ID. */
        const val ID = "QuickSnapshot"
    }


    /**
     * Builder of [QuickSnapshotCaptureMode].
     */
    class Builder: CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, QuickSnapshotCaptureMode::class.java) {

        // Create component instance.
        override fun create(cameraActivity: CameraActivity): QuickSnapshotCaptureMode? = when {
            // In service mode no instance is built, so the mode is unavailable there.
            cameraActivity.isServiceMode -> null
            else -> QuickSnapshotCaptureMode(cameraActivity)
        }
    }


    // Private fields.
    private var burstPictureCountHintPanel: HintPanel? = null
    /**
     * Created once in init and reused on every entry; opened on the first picture of a burst.
     */
    private lateinit var burstPictureCountHint: SimpleHint
    /**
     * Starts as Handle.INVALID and is replaced on each addHint, so release can close it whether or
     * not a hint was added.
     */
    private lateinit var burstPictureCountHintHandle: Handle
    /**
     * Read by onRender so regions are not drawn while the primary button is long-pressed.
     */
    internal var captureBar : CaptureBar? = null
    private var disableFaceRendererHandle : Handle? = null
    private var disableTouch3AHandle: Handle? = null
    private var disableZoomGestureHandle : Handle? = null
    private var enableQuickCameraHandle: Handle? = null
    private var faceRenderer : FaceRenderer? = null
    private var hideZoomHandle: Handle? = null
    /**
     * Ensures the device orientation callback is registered only once across repeated entries.
     */
    private var isOrientationCallbackAdded = false
    /**
     * Object regions already converted to overlay coordinates; rebuilt on every ROI update and
     * read by onRender.
     */
    private val objectRois = ArrayList<RectF>()
    private var objectPaint: Paint? = null
    private var previewOverlay: CameraPreviewOverlay? = null
    private var quickSnapshotCamera : QuickSnapshotCamera? = null
    /**
     * Top of the camera preview output in overlay coordinates. It stays -1 until the viewfinder is
     * found, and both ROI drawing and tap mapping offset by it.
     */
    internal var previewBoundsTop: Float = -1.0f
    private var touch3AControl: Touch3AControl? = null
    private var zoomControl: ZoomControl? = null
    private var zoomGestureControl: ZoomGestureControl? = null
    private var captureModesPanel: CaptureModesPanel? = null

    /**
     * Get sorting index between different capture modes.
     */
    @ThreadSafe
    override val sortingIndex: Int
        get() = 30


    /**
     * Initialize new QuickSnapshotCaptureMode instance.
     */
    init {
        // The hint starts closed so it stays hidden until a burst's first picture arrives.
        burstPictureCountHint = SimpleHint(onePlusCamera, Hint.Role.NORMAL, R.layout.layout_burst_picture_hint).apply {
            close(false)
        }
        // No hint panel entry exists yet.
        burstPictureCountHintHandle = Handle.INVALID
    }


    /**
     * Whether timer capture is supported or not.
     */
    @ThreadSafe
    protected override val isCountDownTimerSupported: Boolean = false


    /**
     * Load icon for capture mode.
     * @param usage Usage of icon.
     * @param flags Flags between Component.FLAG_*.
     * @return Loaded icon.
     */
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? = when(usage) {
        // Only the capture modes panel gets an icon; every other usage gets null.
        CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> getDrawable(R.drawable.capture_modes_panel_icon_quick_snapshot)
        else -> null
    }


    /**
     * Called when attached by camera.
     * @param camera Added camera,
     * @return Whether related UI and parameters are updated successfully or not.
     */
    @AccessOnDependencyThread
    protected override fun onAttachToCamera(camera: Camera): Boolean {
        // HDR is switched to automatic on any camera that exposes the HDR interface; cameras
        // without it are left unchanged.
        super.onAttachToCamera(camera)
        camera.asInterface(HdrCamera::class.java)?.let { hdrCamera->
            hdrCamera.setMode(HdrCamera.Mode.AUTO)
        }
        // Reports success whatever the base call returned.
        return true
    }


    /**
     * Called after cameras have been obtained from provider.
     */
    @AccessOnDependencyThread
    protected override fun onCameraListReady() {
        // The base class fills cameraList before this selection runs.
        super.onCameraListReady()
        // Only the first camera that is back-facing, default lens and primary role is used; break
        // stops the search there.
        for (camera in cameraList) {
            if (camera.lensFacing == CameraInfo.LensFacing.BACK
                    && camera.lensType == CameraInfo.LensType.DEFAULT
                    && camera.role == CameraInfo.Role.PRIMARY) {
                // Null if the matching camera lacks the quick snapshot interface, which then makes
                // onFilterCamera reject every camera.
                quickSnapshotCamera = camera?.asInterface(QuickSnapshotCamera::class.java)
                // New object regions from the camera are converted and redrawn through
                // onObjectRoiChanged.
                quickSnapshotCamera?.addCallback(QuickSnapshotCamera.PROP_OBJECT_ROIS, { _, _, e ->
                    onObjectRoiChanged(e.newValue)
                })
                break
            }
        }
    }


    /**
     * Called to initialize related UI layout.
     */
    @AccessOnDependencyThread
    protected override fun onCaptureUILayoutReady() {
        // find capture modes panel
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureModesPanel::class.java) {
            // Kept so tap handling can refuse taps while the panel is expanded.
            captureModesPanel = it
        }

        // find capture overlay
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CameraPreviewOverlay::class.java) { component->
            previewOverlay = component.apply {
                // Registering as a renderer means each overlay invalidate leads to onRender.
                registerRenderer(this@QuickSnapshotCaptureMode, 0)
            }
        }

        // find viewfinder
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, Viewfinder::class.java) { viewfinder->
            previewBoundsTop = viewfinder.get(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS).top
            // Keeps previewBoundsTop current when the preview bounds move, since region drawing
            // and tap mapping both depend on it.
            viewfinder.addCallback(Viewfinder.PROP_CAMERA_PREVIEW_OUTPUT_BOUNDS, ({ _, _, bounds->
                previewBoundsTop = bounds.newValue.top
            }))
        }

        // find zoom control
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java) {  zoomControl ->
            this.zoomControl = zoomControl
            // If the mode is already entering, onEntered ran before this control existed, so it is
            // hidden here instead.
            if (isEnteringOrEntered) {
                hideZoomHandle = zoomControl.hide()
            }
        }

        // find zoom gesture control
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, ZoomGestureControl::class.java) { zoomGestureControl ->
            this.zoomGestureControl = zoomGestureControl
            // Same late-arrival case as the zoom control.
            if (isEnteringOrEntered)
                disableZoomGestureHandle = zoomGestureControl.disable()
        }

        // find touch 3A control
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, Touch3AControl::class.java) { touch3AControl ->
            this.touch3AControl = touch3AControl
            // Same late-arrival case as the zoom control.
            if (isEnteringOrEntered)
                disableTouch3AHandle = touch3AControl.disable()
        }

        // find face renderer
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, FaceRenderer::class.java) { faceRenderer->
            this.faceRenderer = faceRenderer
            // Same late-arrival case as the zoom control.
            if (isEnteringOrEntered)
                disableFaceRendererHandle = faceRenderer.disable()
        }

        // find burst picture count hint panel
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, TopHintPanelImpl::class.java) { hintPanel ->
            burstPictureCountHintPanel = hintPanel
            // Same late-arrival case; the hint is added to the panel now.
            if (isEnteringOrEntered)
                burstPictureCountHintHandle = hintPanel.addHint(burstPictureCountHint)
        }

        // find capture bar
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, CaptureBar::class.java) { captureBar->
            this@QuickSnapshotCaptureMode.captureBar = captureBar
            // When a long press starts, the stored regions are cleared and the overlay redrawn.
            captureBar.addCallback(CaptureBar.PROP_IS_PRIMARY_BUTTON_LONG_PRESSED, { _, _, args->
                if (args.newValue)
                    // An empty list passes through the conversion with no entries, leaving
                    // objectRois empty.
                    onObjectRoiChanged(listOf<Rect>())
            })
        }

        // get gesture detector (for target selecting)
        get(Component.PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, GestureDetector::class.java) { gestureDetector->
            gestureDetector.registerGestureHandler(object : GestureHandler {
                // is in the dependency thread
                override fun isDependencyThread(): Boolean = this@QuickSnapshotCaptureMode.isDependencyThread

                // handle single tap event
                override fun onSingleTapConfirmed(x: Float, y: Float): GestureDetector.GestureResult {
                    // Delegates to the mode's own handler on the dependency thread.
                    return this@QuickSnapshotCaptureMode.onSingleTapConfirmed(x, y)
                }
            })
        }

        // add event handler
        photoCaptureController.addHandler(PhotoCaptureController.EVENT_CAPTURE_COMPLETED) { _, _, _ ->
            burstPictureCountHint.close()
        }
        // Each captured picture updates the burst counter; the capture-completed handler above
        // closes the hint after the burst.
        photoCaptureController.addHandler(PhotoCaptureController.EVENT_PICTURE_CAPTURED) { _, _, e ->
            onPictureCaptured(e)
        }
    }


    /**
     * Called when entering this mode.
     * @param prevCaptureMode Previous capture mode.
     * @param flags Flags for entering mode.
     */
    @AccessOnDependencyThread
    override fun onEntered(prevCaptureMode: CaptureMode?, flags: Int) {
        // enable quick snapshot camera
        enableQuickCameraHandle = quickSnapshotCamera?.enable()

        // disable camera switcher
        isCameraSwitcherEnabled = false

        // disable face renderer
        disableFaceRendererHandle = faceRenderer?.disable()

        // hide zoom control
        hideZoomHandle = zoomControl?.hide()

        // disable zoom gesture control
        disableZoomGestureHandle = zoomGestureControl?.disable()

        // disable touch 3A control
        disableTouch3AHandle = touch3AControl?.disable()

        // set camera rotation
        if (!isOrientationCallbackAdded) {
            // Set before adding the callback so re-entering never registers a second one.
            isOrientationCallbackAdded = true
            onePlusCamera.addCallback(OnePlusCamera.PROP_DEVICE_ORIENTATION, { _, _, args ->
                if (isEnteringOrEntered)
                    // Orientation changes reach the camera only while this mode is entering or
                    // entered.
                    quickSnapshotCamera?.rotation = Rotation.fromDeviceOrientation(args.newValue.toInt())
            })
        }

        // add burst picture count hint
        burstPictureCountHintPanel?.let { hintPanel->
            burstPictureCountHintHandle = hintPanel.addHint(burstPictureCountHint)
        }
    }


    /**
     * Called to filter camera.
     * @param camera Camera.
     * @param flags Flags between FLAG_*.
     * @return True if the camera can be supported by this mode, false otherwise.
     */
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean {
        // Only the single camera chosen in onCameraListReady passes. If none was chosen, every
        // camera is rejected.
        return super.onFilterCamera(camera, flags) && camera == quickSnapshotCamera
    }


    /**
     * Called when object ROIs changed.
     */
    private fun onObjectRoiChanged(objectRoiList: List<Rect>) {
        // If the camera or its frame size is missing, objectRois keeps its previous contents.
        val quickSnapshotCamera = this.quickSnapshotCamera ?: return
        val captureFrameSize = quickSnapshotCamera.frameSize ?: return
        // Scales frame height to screen width, because the frame is rotated a quarter turn onto
        // the screen.
        val scale = screenSize.width.toFloat() / captureFrameSize.height
        objectRois.clear()
        for (roi in objectRoiList) {
            // Frame y becomes flipped screen x and frame x becomes screen y. Example: screen width
            // 1080, frame height 3000, scale 0.36. ROI (100,200,400,600) becomes left
            // (3000-600)*0.36=864, top previewBoundsTop+36, right 1008, bottom
            // previewBoundsTop+144.
            val rotateRoi = RectF((captureFrameSize.height - roi.bottom) * scale,
                    previewBoundsTop + roi.left * scale,
                    (captureFrameSize.height - roi.top) * scale,
                    previewBoundsTop + roi.right * scale)
            objectRois.add(rotateRoi)
        }
        // Triggers onRender to draw the new regions.
        previewOverlay?.invalidate()
    }


    /**
     * Called when picture captured during capture.
     */
    @AccessOnDependencyThread
    private fun onPictureCaptured(eventArgs: PhotoCaptureController.ImageCaptureEventArgs) {
        // Events from captures started in other modes are ignored.
        if (!isEnteringOrEntered) {
            return
        }

        // No counter is shown when the target count is missing or 1 or less.
        val burstPictureCount = photoCaptureController[PhotoCaptureController.PROP_TARGET_PICTURE_COUNT] ?: return
        if (burstPictureCount <= 1) {
            return
        }

        // A negative index carries no position, so it is skipped.
        val burstPictureIndex = eventArgs.imageIndex
        if (burstPictureIndex < 0) {
            return
        }

        // Example: index 0 of 10 gives "01/10"; index 9 gives "10/10".
        burstPictureCountHint.text = String.format("%02d/%d", burstPictureIndex + 1, burstPictureCount)
        if (burstPictureIndex == 0)
            // The hint opens only on the first picture; later pictures just update its text.
            burstPictureCountHint.open()

        // Vibrates once for each burst picture that passes the checks above.
        Vibrator.vibrate(onePlusCamera.context, Vibrator.VIBRATE_SCENE_ID_BURST)
    }


    /**
     * Called to release resources which may be obtained while entering this capture mode.
     * @param flags Flags between Component.FLAG_*.
     */
    @AccessOnDependencyThread
    override fun onReleaseEnteringResources(flags: Int) {
        // Undoes each change made on entry, including handles obtained in late component
        // callbacks.
        isCameraSwitcherEnabled = true
        disableFaceRendererHandle?.close()
        enableQuickCameraHandle?.close()
        hideZoomHandle.close()
        disableZoomGestureHandle.close()
        disableTouch3AHandle?.close()
        // Stores the handle returned by close, so the next entry starts from a fresh value.
        burstPictureCountHintHandle = burstPictureCountHintHandle.close()
        // Closes the hint at once in case a burst was still in progress.
        burstPictureCountHint.close(false)
        super.onReleaseEnteringResources(flags)
    }


    /**
     * Called to render UI on overlay.
     */
    override fun onRender(canvas: Canvas, bounds: Rect) {

        // Nothing is drawn until regions exist.
        if (objectRois.isEmpty())
            return

        captureBar?.let {
            // Regions are hidden during a long press, matching the clear done by the capture bar
            // callback.
            if (it.isPrimaryButtonLongPressed) {
                return
            }
        }
        canvas.apply {
            // Save and clip are undone in finally, so later renderers get an unchanged canvas even
            // if drawing throws.
            save()
            clipRect(bounds)
            try {
                var paint: Paint? = objectPaint
                if (paint == null) {
                    // When objectPaint is null, a 5-pixel green anti-aliased stroke paint is built
                    // here.
                    paint = Paint()
                    paint!!.strokeWidth = 5.0f
                    paint!!.color = Color.GREEN
                    paint!!.style = Paint.Style.STROKE
                    paint!!.isAntiAlias = true
                }
                for (roi in objectRois) {
                    drawRect(roi, paint!!)
                }
            } finally {
                restore()
            }
        }
        return
    }


    /**
     * Called to select [SimpleFeatureCamera] interfaces to be enabling.
     * @param selectedInterfaces Selected interfaces.
     */
    @AccessOnDependencyThread
    override fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {
        // Besides the base selection, multi-frame noise reduction and multi-picture JPEG shots are
        // requested.
        super.onSelectSimpleFeatureCamerasToEnable(selectedInterfaces)
        selectedInterfaces.add(MfnrCamera::class.java)
        selectedInterfaces.add(MultiPictureShotJpegCamera::class.java)
    }


    /**
     * Called to handle single tap event to select quick snapshot's target
     */
    @AccessOnDependencyThread
    internal fun onSingleTapConfirmed(x: Float, y: Float): GestureDetector.GestureResult {
        // Any missing dependency leaves the tap to other handlers.
        val previewOverlay = this.previewOverlay ?: return GestureDetector.GestureResult.IGNORE
        val captureModesPanel = this.captureModesPanel ?: return GestureDetector.GestureResult.IGNORE
        val quickSnapshotCamera = this.quickSnapshotCamera ?: return GestureDetector.GestureResult.IGNORE
        val captureFrameSize = quickSnapshotCamera?.let { it.frameSize } ?: return GestureDetector.GestureResult.IGNORE

        // check gesture
        var gestureResult = when {
            // A tap is taken only inside the adjusted overlay bounds and only while the capture
            // modes panel is collapsed.
            previewOverlay[CameraPreviewOverlay.PROP_ADJUSTED_OVERLAY_BOUNDS].contains(x, y)
                    && captureModesPanel.isCollapsed -> GestureDetector.GestureResult.HANDLED
            else -> GestureDetector.GestureResult.IGNORE
        }

        // handle gesture
        if (gestureResult == GestureDetector.GestureResult.HANDLED) {
            // The screen's short side is the width, which maps onto the frame height.
            val screenSizeShort = onePlusCamera[OnePlusCamera.PROP_SCREEN_SIZE].width
            val rotateScale = captureFrameSize.height.toFloat() / screenSizeShort
            // Inverse of the mapping in onObjectRoiChanged. Example: frame height 3000, screen
            // width 1080, scale about 2.778. A tap at x=864, y=previewBoundsTop+36 gives target
            // (100, 3000-2400=600).
            val rotateX = (y - previewBoundsTop) * rotateScale
            val rotateY = captureFrameSize.height - x * rotateScale
            // Writes the target coordinate into the camera's target point, leaving the point
            // object itself in place.
            quickSnapshotCamera.targetCoordinate.set(rotateX, rotateY)
        }

        // complete
        return gestureResult
    }
}
