/*
 * Covers the camera preview with a black container that fades out to reveal the preview and fades
 * back in to hide it. The container is looked up once the capture layout is ready. Until then,
 * open and close do nothing and return SUCCEEDED. Once it exists, each request starts an alpha
 * animation whose length comes from a feature value and returns IN_PROGRESS. The animation's end
 * action then calls completeClosing or completeOpening. The prepare steps have no work and succeed
 * immediately.
 */
package com.ixlalor.camera.ui

import android.graphics.Color
import android.view.View
import android.view.ViewGroup
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.util.Feature

/**
 * Implementation of color camera preview cover.
 */
class ColorCameraPreviewCoverImpl private constructor(cameraActivity: CameraActivity)
    : BaseCameraPreviewCoverImpl("Color camera preview cover", cameraActivity) {

    // Companion objects.
    companion object {
        // Features.
        private val FEATURE_CLOSING_DURATION = Feature.create("ColorCameraPreviewCover.ClosingDuration")
        private val FEATURE_OPENING_DURATION = Feature.create("ColorCameraPreviewCover.OpeningDuration")
    }


    // Private fields.
    private var container: ViewGroup? = null


    /**
     * Builder for [ColorCameraPreviewCoverImpl].
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.ON_DEMAND, ColorCameraPreviewCoverImpl::class) {
        override fun create(cameraActivity: CameraActivity): Component =
            ColorCameraPreviewCoverImpl(cameraActivity)
    }


    // Called when UI layout of capture activity is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        // Until this lookup runs the field is null, so onOpen and onClose skip the animation.
        container = cameraActivity.findViewById(R.id.camera_preview_cover_container)
        // Black is the colour shown over the preview while the cover is open.
        container?.setBackgroundColor(Color.BLACK)
    }


    // Called to close camera preview cover.
    @AccessOnDependencyThread
    override fun onClose(): OperationResult {
        val container = this.container
        val cover = this
        if (container != null) {
            // The fade starts from the container's current alpha, so closing mid-fade-in continues
            // smoothly down to 0.
            container.animate().alpha(0.0f).setDuration(FEATURE_CLOSING_DURATION.getLong()).withEndAction {
                // GONE is set only after the fade, so the cover stays visible while it animates
                // but takes no layout space once hidden.
                container.visibility = View.GONE
                cover.completeClosing()
            }.start()
            // Completion is reported later, from the end action, through completeClosing.
            return OperationResult.IN_PROGRESS
        }
        return OperationResult.SUCCEEDED
    }


    // Called to open camera preview cover.
    @AccessOnDependencyThread
    override fun onOpen(): OperationResult {
        val container = this.container
        val cover = this
        if (container != null) {
            // A container left GONE by onClose is made visible first, otherwise the fade back to
            // alpha 1 would not be seen.
            container.visibility = View.VISIBLE
            container.animate().alpha(1.0f).setDuration(FEATURE_OPENING_DURATION.getLong()).withEndAction {
                cover.completeOpening()
            }.start()
            return OperationResult.IN_PROGRESS
        }
        return OperationResult.SUCCEEDED
    }


    // Called to prepare closing.
    @AccessOnDependencyThread
    override fun onPrepareClosing(): OperationResult =
        OperationResult.SUCCEEDED


    // Called to prepare opening.
    @AccessOnDependencyThread
    override fun onPrepareOpening(): OperationResult =
        OperationResult.SUCCEEDED
}
