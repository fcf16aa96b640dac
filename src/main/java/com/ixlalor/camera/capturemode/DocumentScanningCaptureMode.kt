package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.DocumentScanningCamera
import com.ixlalor.camera.next.hardware.isBackCamera

/**
 * Document Scanning mode.
 */
class DocumentScanningCaptureMode private constructor(cameraActivity: CameraActivity) : AbstractPhotoCaptureMode(ID, cameraActivity, R.string.capture_mode_document), BuiltInCaptureMode {


    // Companion objects.
    companion object {

        /** ID of document scanning capture mode. */
        const val ID = "Document"

        // Private static fields.
        private val FEATURE_IS_ENABLED = com.ixlalor.util.Feature.create("DocumentScanningCaptureMode.IsEnabled")
    }


    /**
     * Builder for [DocumentScanningCaptureMode].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, DocumentScanningCaptureMode::class) {

        // Create component.
        override fun create(cameraActivity: CameraActivity): Component? {
            // The mode is not created while the feature flag is false or in service mode, so
            // callers of the builder must handle a null component.
            if (FEATURE_IS_ENABLED.isFalse || cameraActivity.isServiceMode)
                return null
            return DocumentScanningCaptureMode(cameraActivity)
        }
    }


    // Private fields.
    private var documentScanningCamera: DocumentScanningCamera? = null


    // Get sorting index.
    @ThreadSafe
    override val sortingIndex: Int = 90


    /**
     * Initialize new DocumentScanningCaptureMode instance.
     */
    init {
        // Switching cameras is disabled in this mode, because onFilterCamera accepts only the
        // single camera chosen in onCheckAvailability.
        this.isCameraSwitcherEnabled = false
    }


    // Called when loading icon.
    @AccessOnDependencyThread
    override fun loadIcon(usage: CaptureMode.IconUsage, flags: Int): Drawable? = when(usage) {
        // Only the capture modes panel has an icon; every other usage gets null.
        CaptureMode.IconUsage.CAPTURE_MODES_PANEL -> this.getDrawable(R.drawable.capture_modes_panel_icon_document)
        else -> null
    }


    // Called when attaching to camera.
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        // call super
        super.onAttachToCamera(camera)
        // enable simple feature
        this.enableSimpleFeatureCamera(this.documentScanningCamera)
        // Attaching is always accepted, even when no camera was selected and
        // documentScanningCamera is null.
        return true
    }


    // Called when checking availability
    @AccessOnDependencyThread
    override fun onCheckAvailability(cameraList: List<Camera>): Boolean {
        // call super
        if (!super.onCheckAvailability(cameraList))
            // When super rejects the list, the previously selected camera stays as it was.
            return false
        // find camera, preferring a back primary camera with multiple lenses
        var targetCamera: DocumentScanningCamera? = null
        // Holds a fallback single-lens camera, used only when no multi-lens primary back camera
        // qualifies.
        var tempCamera: DocumentScanningCamera? = null
        for (rawCamera in cameraList) {
            // check camera
            if (rawCamera.isSpecialModeOnly)
                // Special-mode-only cameras are never chosen for this mode.
                continue
            if(!rawCamera.isBackCamera || rawCamera.role != CameraInfo.Role.PRIMARY)
                continue
            // Cameras that do not support DocumentScanningCamera are skipped.
            val documentScanningCamera = rawCamera.asInterface(DocumentScanningCamera::class.java) ?: continue
            if(documentScanningCamera.lensType == CameraInfo.LensType.MULTIPLE) {
                // If several cameras qualify, the last one in the list wins, both here and for the
                // fallback.
                targetCamera = documentScanningCamera
            }
            else {
                tempCamera = documentScanningCamera
            }
        }
        // The selection is cleared to null when nothing qualifies, and the mode then reports
        // itself unavailable.
        this.documentScanningCamera  = targetCamera ?: tempCamera
        Log.d(TAG,"onCheckAvailability() - Selected camera : ${this.documentScanningCamera}")

        // finished
        return this.documentScanningCamera != null
    }


    // Called when filtering camera.
    @AccessOnDependencyThread
    override fun onFilterCamera(camera: Camera, flags: Int): Boolean = this.documentScanningCamera == camera
}
