package com.ixlalor.camera.capturemode

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isValid
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.HdrCamcorder
import com.ixlalor.camera.next.hardware.HyperImageStabilizationCamera
import com.ixlalor.camera.next.hardware.NightCamcorder
import com.ixlalor.camera.next.hardware.NormalCamcorder
import com.ixlalor.camera.next.hardware.ObjectTrackingCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.setEnabled
import com.ixlalor.camera.resolution.videoResolution
import com.ixlalor.camera.ui.actionpanel.SimpleActionItem
import com.ixlalor.camera.ui.actionpanel.enabled
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

class VideoCaptureMode : AbstractVideoCaptureMode<NormalCamcorder>(), BuiltInCaptureMode {


    companion object {

        // Public fields.

        /**
         * Get capture mode ID.
         */
        val ID = CaptureModeManager.materializeId("OPCameraApp.CaptureMode.Video")


        // Private fields.
        private val CLASS_NAME = VideoCaptureMode::class.java.simpleName
        /**
         * When this feature is true, stabilization is limited to 1080p at 30 fps rather than just
         * 30 fps.
         */
        private val FEATURE_DISABLE_4K_HIS = Feature.create("VideoCaptureMode.Disable4KHis")
    }


    // Private fields
    private var bokehCamcorder: BokehCamcorder? = null
    private var hisCamera: HyperImageStabilizationCamera? = null
    private var hdrCamcorder: HdrCamcorder? = null
    private var nightCamcorder: NightCamcorder? = null
    private var bokehCamcorderBindingHandle: Handle? = null
    private var hdrCamcorderBindingHandle: Handle? = null
    private var nightCamcorderBindingHandle: Handle? = null
    /**
     * These hint handles hold the toast currently shown for each mode, so it can be closed before
     * a replacement is shown.
     */
    private var videoBokenSuggestionHintHandle: Handle? = null
    private var videoBokenNotSupportHintHandle: Handle? = null
    private var videoHdrSuggestionHintHandle: Handle? = null
    private var videoHdrNotSupportHintHandle: Handle? = null
    private var videoHisNotSupportHintHandle: Handle? = null
    private var videoNightSuggestionHintHandle: Handle? = null
    private var videoNightNotSupportHintHandle: Handle? = null
    var filterActionItem: SimpleActionItem<*>? = null
    private val closeVideoBokenHintOperation = UniqueDispatcherOperation()

    /**
     * Toggle Hyper Image Stabilization.
     */
    @AccessOnDependencyThread
    private fun toggleHis(hisCamera: HyperImageStabilizationCamera, forceEnable: Boolean? = null) {
        // prepare to toggle hyper
        closeVideoBokenHintOperation()
        closeVideoBokenHint()

        // All changes run while preview is suspended. The lambda returns SUCCEEDED unconditionally
        // so preview resumes even when no hint applies.
        this.onePlusCamera.suspendCameraPreview {
            // disable other video supplemental camcorders
            this.bokehCamcorder?.setEnabled(false)
            this.hdrCamcorder?.setEnabled(false)
            this.nightCamcorder?.setEnabled(false)

            // toggle video stabilization
            forceEnable?.also {
                hisCamera.setEnabled(it)
            } ?: kotlin.run {
                hisCamera.setEnabled(!hisCamera.isEnabled)
            }

            // notify camera invalidated
            this.invalidateCamera()
            // Stabilization can restrict available resolutions, so listeners must re-read the
            // video resolution. The other toggles rebind instead.
            this.notifyVideoResolutionInvalidated()

            // update UI
            this.updateFilterActionItemIconResource()
            this.updateFilterActionItemEnablingState()


            // show hints to user
            if (hisCamera.isEnabled) {
                // disable object tracking
                this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)

                // show hint to user
                this.resolutionManager?.also {
                    it.videoResolution?.also {
                        if (it.isValid) {
                            if (FEATURE_DISABLE_4K_HIS.isTrue) {
                                // With 4K stabilization disabled by feature flag, stabilization
                                // accepts only 1080p at 30 fps. A capture rate within 0.1 of 60
                                // (for example 59.94) or any height above 1080 (for example 2160)
                                // triggers the hint.
                                if ((it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1)) || it.height > 1080) {
                                    // Any earlier toast is closed before a new one is shown, so
                                    // repeated toggles never stack toasts. close() returns the
                                    // value stored back into the handle.
                                    if (this.videoHisNotSupportHintHandle.isValid) {
                                        this.videoHisNotSupportHintHandle = this.videoHisNotSupportHintHandle.close()
                                    }
                                    this.videoHisNotSupportHintHandle = this.onePlusCamera.showToast(
                                            this.getString(R.string.video_message_super_stable_only_support_1080p_30fps)
                                    )
                                }
                            } else if ((it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1) || it.is4KCineVideo)) {
                                if (this.videoHisNotSupportHintHandle.isValid) {
                                    this.videoHisNotSupportHintHandle = this.videoHisNotSupportHintHandle.close()
                                }
                                this.videoHisNotSupportHintHandle = this.onePlusCamera.showToast(
                                        this.getString(R.string.video_message_super_stable_only_support_30fps)
                                )
                            }
                        }
                    }
                }

            } else {
                // enable object tracking if necessary
                if (this.isObjectTrackingEnabled) {
                    // 0 is passed as-is to enableSimpleFeatureCamera.
                    this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                }
            }
            OperationResult.SUCCEEDED
        }
    }

    /**
     * Toggle 1080p Video Bokeh.
     */
    @AccessOnDependencyThread
    private fun toggleVideoBokeh(bokehCamcorder: BokehCamcorder, forceEnable: Boolean? = null) {
        // prepare to toggle video boken
        closeVideoBokenHintOperation()
        closeVideoBokenHint()

        this.onePlusCamera.suspendCameraPreview {
            this.hdrCamcorder?.setEnabled(false)
            this.hisCamera?.setEnabled(false)
            this.nightCamcorder?.setEnabled(false)

            // toggle video boken
            forceEnable?.also {
                bokehCamcorder.setEnabled(it)
            } ?: kotlin.run {
                bokehCamcorder.setEnabled(!bokehCamcorder.isEnabled)
            }

            // If the selected camera is unchanged, only the camcorder binding is redone so the new
            // enabled state takes effect. If selection now picks a different camera, invalidating
            // the camera rebuilds everything.
            if (this.selectCamera() == this.camera) {
                // re-bind camera to make toggle settings take effect
                this.unbindCamcorder()
                this.bindCamcorder()
            } else {
                // notify camera invalidated
                this.invalidateCamera()
            }

            // update UI
            this.updateFilterActionItemIconResource()
            this.updateFilterActionItemEnablingState()
            // The filter control stays disabled for as long as bokeh is enabled.
            this.filterActionItem?.enabled = !bokehCamcorder.isEnabled

            // show hints to user
            if (bokehCamcorder.isEnabled) {
                // disable object tracking
                this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)

                this.resolutionManager?.also {
                    it.videoResolution?.also {
                        // The hint depends on the resolution. Any non-1080p resolution, or 1080p
                        // whose capture rate is within 0.1 of 60, shows the not-supported hint.
                        // Valid 1080p at about 30 fps, or an invalid resolution, shows the
                        // suggestion hint instead.
                        if (it.isValid && (!it.is1080Video || (it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1)))) {//Video boken only supports 1080p without 60 fps.
                            this.showVideoBokenNotSupportHint()
                        } else {
                            this.showVideoBokenSuggestionHint()
                        }
                    }
                }

            } else {
                // enable object tracking if necessary
                if (this.isObjectTrackingEnabled) {
                    this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                }
            }
            OperationResult.SUCCEEDED
        }
    }


    /**
     * Toggle Video Hdr.
     */
    @AccessOnDependencyThread
    private fun toggleVideoHdr(hdrCamcorder: HdrCamcorder, forceEnable: Boolean? = null) {
        // prepare to toggle video hdr
        closeVideoBokenHintOperation()
        closeVideoBokenHint()

        this.onePlusCamera.suspendCameraPreview {
            this.bokehCamcorder?.setEnabled(false)
            this.hisCamera?.setEnabled(false)
            this.nightCamcorder?.setEnabled(false)
            // toggle video hdr
            forceEnable?.also {
                hdrCamcorder.setEnabled(it)
            } ?: kotlin.run {
                hdrCamcorder.setEnabled(!hdrCamcorder.isEnabled)
            }

            if (this.selectCamera() == this.camera) {
                // re-bind camera to make toggle settings take effect
                this.unbindCamcorder()
                this.bindCamcorder()
            } else {
                // notify camera invalidated
                this.invalidateCamera()
            }

            // update UI
            this.updateFilterActionItemIconResource()
            this.updateFilterActionItemEnablingState()

            // show hints to user
            if (hdrCamcorder.isEnabled) {
                // disable object tracking
                this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)
                this.resolutionManager?.also {
                    it.videoResolution?.also {
                        // HDR only rejects a valid resolution whose capture rate is within 0.1 of
                        // 60. Resolution height is not checked.
                        if (it.isValid && (it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1))) {
                            if (this.videoHdrNotSupportHintHandle.isValid) {
                                this.videoHdrNotSupportHintHandle = this.videoHdrNotSupportHintHandle.close()
                            }
                            this.videoHdrNotSupportHintHandle = this.onePlusCamera.showToast(
                                    this.getString(R.string.video_message_video_hdr_only_support_30fps)
                            )
                        }
                    }
                }

            } else {
                // enable object tracking if necessary
                if (this.isObjectTrackingEnabled) {
                    this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                }
            }
            OperationResult.SUCCEEDED
        }
    }

    /**
     * Toggle Video Night.
     */
    @AccessOnDependencyThread
    private fun toggleVideoNight(nightCamcorder: NightCamcorder, forceEnable: Boolean? = null) {
        // prepare to toggle video night
        closeVideoBokenHintOperation()
        closeVideoBokenHint()

        // toggle video night
        this.onePlusCamera.suspendCameraPreview {
            this.bokehCamcorder?.setEnabled(false)
            this.hdrCamcorder?.setEnabled(false)
            this.hisCamera?.setEnabled(false)

            forceEnable?.also {
                nightCamcorder.setEnabled(it)
            } ?: kotlin.run {
                nightCamcorder.setEnabled(!nightCamcorder.isEnabled)
            }

            if (this.selectCamera() == this.camera) {
                // re-bind camera to make toggle settings take effect
                this.unbindCamcorder()
                this.bindCamcorder()
            } else {
                // notify camera invalidated
                this.invalidateCamera()
            }

            // update UI
            this.updateFilterActionItemIconResource()
            this.updateFilterActionItemEnablingState()

            // show hints to user
            if (nightCamcorder.isEnabled) {
                // disable object tracking
                this.disableSimpleFeatureCamera(ObjectTrackingCamera::class.java)
                this.resolutionManager?.also {
                    it.videoResolution?.also {
                        // The check matches the bokeh condition: not-supported for non-1080p or
                        // 1080p near 60 fps. No suggestion hint is shown otherwise.
                        if (it.isValid && (!it.is1080Video || (it.hasCaptureRate && it.captureRate.isCloseTo(60.0, 0.1)))) {
                            if (this.videoNightNotSupportHintHandle.isValid) {
                                this.videoNightNotSupportHintHandle = this.videoNightNotSupportHintHandle.close()
                            }
                            this.videoNightNotSupportHintHandle = this.onePlusCamera.showToast(
                                    this.getString(R.string.video_message_night_only_support_30fps)
                            )
                        }
                    }
                }

            } else {
                // enable object tracking if necessary
                if (this.isObjectTrackingEnabled) {
                    this.enableSimpleFeatureCamera(ObjectTrackingCamera::class.java, 0)
                }
            }
            OperationResult.SUCCEEDED
        }


    }

    @AccessOnDependencyThread
    override fun unbindCamcorder(): Boolean {
        // Only the first valid binding handle is closed per call: bokeh, then HDR, then night,
        // then the base camcorder. The toggles disable the other supplemental camcorders first, so
        // normally at most one of these handles is valid. The result is true when any binding was
        // released.
        return if (bokehCamcorderBindingHandle.isValid) {
            bokehCamcorderBindingHandle = bokehCamcorderBindingHandle.close()
            true
        } else if (hdrCamcorderBindingHandle.isValid) {
            hdrCamcorderBindingHandle = hdrCamcorderBindingHandle.close()
            true
        } else if (nightCamcorderBindingHandle.isValid) {
            nightCamcorderBindingHandle = nightCamcorderBindingHandle.close()
            true
        } else {
            super.unbindCamcorder()
        }
    }
}
