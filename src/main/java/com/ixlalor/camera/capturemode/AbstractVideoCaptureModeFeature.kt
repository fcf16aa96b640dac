/*
 * Adds a camcorder binding lifecycle and video-resolution hooks to the capture-mode feature base,
 * for subclasses to override. A private flag records whether onBindCamcorder succeeded, so
 * bindCamcorder refuses a second bind and unbindCamcorder calls onUnbindCamcorder only once per
 * successful bind. Deactivation unbinds before running the base deactivation hook. The load, save
 * and select resolution calls forward to their hooks only while the feature is activated, and
 * otherwise return NONE.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.ResolutionSelectionParams

/**
 * Video capture mode feature.
 */
abstract class AbstractVideoCaptureModeFeature<TCaptureMode : AbstractVideoCaptureMode<*>> : AbstractCaptureModeFeature<TCaptureMode> {
    // Private members
    private var isCamcorderBound: Boolean = false

    // Constructor
    protected constructor(id: String, group: String?, captureMode: TCaptureMode) : super(id, group, captureMode) {

    }

    // Bind to Camcorder
    @AccessOnDependencyThread
    fun bindCamcorder(): OperationResult {
        // check state
        this.verifyAccess()
        // A deactivated feature is never bound; NONE tells the caller nothing happened, unlike
        // FAILED for a repeated bind.
        if (this.isDeactivated) {
            return OperationResult.NONE
        }
        if (this.isCamcorderBound) {
            Log.e(TAG, "bindCamcorder() - Already bound to camcorder")
            return OperationResult.FAILED
        }
        // bind
        return this.onBindCamcorder().also {
            // Only SUCCEEDED marks the feature bound; FAILED or NONE from the hook leave it
            // unbound, so a later bind can retry.
            if (it == OperationResult.SUCCEEDED) {
                this.isCamcorderBound = true
            }
        }
    }

    // Raised to bind to Camcorder
    @AccessOnDependencyThread
    protected open fun onBindCamcorder(): OperationResult {
		return OperationResult.NONE
    }

    // Raised when deactivating feature
    @AccessOnDependencyThread
    override fun onDeactivate() {
        // Unbinding first releases a bound camcorder before the base hook runs; if nothing is
        // bound this returns NONE without calling onUnbindCamcorder.
        this.unbindCamcorder()
        super.onDeactivate()
    }

    // Raised to load resolution from settings
    @AccessOnDependencyThread
    protected open fun onLoadVideoResolutionFromSettings(camera: Camera, loadedResolutionRef: Ref<Resolution>): OperationResult {
		return OperationResult.NONE
    }

    // Raised to save resolution to settings
    @AccessOnDependencyThread
    protected open fun onSaveVideoResolutionToSettings(camera: Camera, resolution: Resolution?): OperationResult {
		return OperationResult.NONE
    }

    // Raised to select resolutions
    @AccessOnDependencyThread
    protected open fun onSelectVideoResolutions(camera: Camera, params: ResolutionSelectionParams?, selectedResolutions: List<Resolution>): OperationResult {
		return OperationResult.NONE
    }

    // Raised to unbind from camcorder
    @AccessOnDependencyThread
    protected open fun onUnbindCamcorder(): OperationResult {
		return OperationResult.NONE
    }

    // Load resolution from settings
    @AccessOnDependencyThread
    fun loadVideoResolutionFromSettings(camera: Camera, loadedResolutionRef: Ref<Resolution>): OperationResult {
				this.verifyAccess()
		// The loaded value comes back through loadedResolutionRef; while not activated this method
		// leaves the ref untouched and returns NONE.
		if (this.isActivated)
			return this.onLoadVideoResolutionFromSettings(camera, loadedResolutionRef)
		return OperationResult.NONE
    }

    // Save resolution to settings
    @AccessOnDependencyThread
    fun saveVideoResolutionToSettings(camera: Camera, resolution: Resolution?): OperationResult {
				this.verifyAccess()
		if (this.isActivated)
			return this.onSaveVideoResolutionToSettings(camera, resolution)
		return OperationResult.NONE
    }

    // Select video resolution
    @AccessOnDependencyThread
    fun selectVideoResolutions(camera: Camera, params: ResolutionSelectionParams?, selectedResolutions: List<Resolution>): OperationResult {
		this.verifyAccess()
		if (this.isActivated)
			return this.onSelectVideoResolutions(camera, params, selectedResolutions)
		return OperationResult.NONE
    }

    // Unbind from camcorder
    @AccessOnDependencyThread
    fun unbindCamcorder(): OperationResult {
				this.verifyAccess()
		// The flag is cleared before the hook runs, so even if onUnbindCamcorder fails or throws,
		// the feature counts as unbound and a new bind is allowed.
		if (this.isCamcorderBound) {
			this.isCamcorderBound = false
			return this.onUnbindCamcorder()
		}
		return OperationResult.NONE
    }
}
