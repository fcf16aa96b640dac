package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.os.Bundle
import android.util.Log
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Device
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.emptyIntArray
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.media.setTitle
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.camcorder.HighSpeedCamcorderImpl
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.videoFrameRate
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.util.Feature

/**
 * High-speed camcorder implementation based on Camera2.
 */
class OPHighSpeedCamcorderImpl private constructor(camera: Camera2)
	: HighSpeedCamcorderImpl(camera), CaptureDecisionHandler, PreviewStateReceiver<Camera2> {

	// Called when unbinding from camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onUnbind(wrappedCamera: Camera2) {
		super<HighSpeedCamcorderImpl>.onUnbind(wrappedCamera)
	}


	// Called when binding to camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onBind(wrappedCamera: Camera2) {
		super<HighSpeedCamcorderImpl>.onBind(wrappedCamera)
	}


	/**
	 * Builder class for [OPHighSpeedCamcorderImpl].
	 */
	class Builder : AbstractCameraInterfaceBuilder<OPHighSpeedCamcorderImpl>(OPHighSpeedCamcorderImpl::class.java) {
		// Implementation of AbstractCameraInterfaceBuilder
		override fun build(camera: Camera): OPHighSpeedCamcorderImpl? {
			// Both Camera2 and OPCameraCore are required, since later code casts core to
			// OPCameraCore.
			if (camera !is Camera2 || camera !is OPCameraCore)
				return null
			// The capability list is cached per camera, so characteristics are read only once. A
			// missing key yields an empty array, which is treated as unsupported.
			var availableCapabilities = camera.persistentCache.getIntArray("OPCameraCore.AvailableCapabilities")
			if (availableCapabilities == null) {
				availableCapabilities = camera.characteristics[CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES, emptyIntArray()]!!
				camera.persistentCache.set("OPCameraCore.AvailableCapabilities", availableCapabilities)
			}
			// Only cameras that report constrained high-speed video get this camcorder; all others
			// make the builder return null.
			if (!availableCapabilities.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_CONSTRAINED_HIGH_SPEED_VIDEO)) {
				Log.w("OPHighSpeedCamcorderImpl", "$camera not support High Speed mode")
				return null
			}
			return OPHighSpeedCamcorderImpl(camera)
		}
	}

	// Companion object
	companion object {
		private val FEATURE_BIT_RATE_FOR_480_FPS = Feature.create("OPHighSpeedCamcorder.BitrateFor480Fps")
		private val FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT = Feature.create("OPHighSpeedCamcorder.UseOpenGLPreviewOutput")
		private val PREFIX_ALLIES1 = String(CharArray(4) { index ->
			when (index) {
				0, 3 -> 111
				1, 2 -> 112
				else -> 0
			}.toChar()
		})
		private const val TITLE_HFR_FPS_PREFIX = "slow_motion_hfr_"
		private const val TITLE_HFR_FPS_SUFFIX = ":0,0,0,0"
	}

	// Private fields
	private var disableCaptureDecisionHandle = Handle.INVALID
	private var disablePreviewFrameCallbackHandle = Handle.INVALID

	// Constructor
	init {
		// Capture decision is held disabled for as long as the camcorder is enabled and released
		// when it is disabled.
		this.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, object : PropertyChangedCallback<Boolean> {
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
				// check state
				if (args.newValue) {
					disableCaptureDecisionHandle = (core as OPCameraCore).disableCaptureDecision(TAG)
				} else
					disableCaptureDecisionHandle.close()
			}
		})
	}

	/**
	 * Specify default bit-rate for recording at 480fps.
	 */
	@ThreadSafe
	override val bitrateFor480Fps: Int
		get() = FEATURE_BIT_RATE_FOR_480_FPS.getInt(11534336)

	/**
	 * Called when start processing of preview capture result.
	 *
	 * @param previewParams Parameters for preview.
	 * @param previewResult Preview capture result.
	 * @param processingParams Parameters for preview capture result processing.
	 * @param selectedUnit Selected unit.
	 * @return Operation result.
	 */
	@AccessOnDependencyThread
	override fun onPrepareCaptureDecisionProcessing(previewParams: Camera.PreviewParams, previewResult: TotalCaptureResult,
	                                                processingParams: Bundle, selectedUnit: MutableSet<String>): OperationResult {
		// check state
		if (!this@OPHighSpeedCamcorderImpl.isEnabled)
			// While disabled this handler returns NONE and leaves processingParams unchanged.
			return OperationResult.NONE
		// set capture mode
		processingParams.putString("CaptureMode", "Slow-motion")
		// succeed
		return OperationResult.SUCCEEDED
	}

	/**
	 * Called to perform actual work for preparing media recorder.
	 *
	 * @param mediaRecorder Media recorder to prepare.
	 * @param params Internal recording parameters.
	 * @return True if preparation succeeded.
	 */
	@AccessOnWorkerThread
	override fun onPrepareMediaRecorder(mediaRecorder: MediaRecorder, params: CamcorderImpl.InternalRecordingParams): Boolean {
		// call super
		if (!super.onPrepareMediaRecorder(mediaRecorder, params))
			return false

		// check whether need to recording slow-motion video
		if (!Device.isSupportedOS1())
			return true
		// An unset (NaN) capture rate or frame rate falls back to 30. If both are unset the factor
		// is 1, so no title is written.
		val captureRate = if (this@OPHighSpeedCamcorderImpl.captureRate.isNaN()) 30 else this@OPHighSpeedCamcorderImpl.captureRate.toInt()
		val videoFrameRate = if (this@OPHighSpeedCamcorderImpl.videoFrameRate.isNaN()) 30.0 else this@OPHighSpeedCamcorderImpl.videoFrameRate
		// Slow-down factor. For example, 240 / 30.0 = 8.0 and 60 / 30.0 = 2.0 are both treated as
		// slow motion, while 30 / 30.0 = 1.0 is not.
		val multipleSlow = captureRate / videoFrameRate
		if (multipleSlow < 2) {
			Log.w(TAG, "onPrepareMediaRecorder() - Not recording slow motion, capture rate: $captureRate, frame rate: $videoFrameRate")
			return true
		}

		// setup title
		Log.d(TAG, "onPrepareMediaRecorder() - Prepare slow motion media recorder with allies1 gallery")
		// The title is "<prefix>_<rawId>slow_motion_hfr_<captureRate>:0,0,0,0", e.g. capture rate
		// 240 gives "..._slow_motion_hfr_240:0,0,0,0". A failed setTitle only logs; the recorder
		// still counts as prepared.
		if (!mediaRecorder.setTitle("${PREFIX_ALLIES1}_${rawId}$TITLE_HFR_FPS_PREFIX$captureRate$TITLE_HFR_FPS_SUFFIX"))
			Log.w(TAG, "onPrepareMediaRecorder() - Fail to set title")

		// complete
		return true
	}

	/**
	 * Set property value.
	 */
	@AccessOnDependencyThread
	override fun <TValue> set(key: PropertyKey<TValue>, newValue: TValue): Boolean {
		if (key == Camcorder.PROP_IS_CAMCORDER_ENABLED) {
			@Suppress("UNCHECKED_CAST")
			val isEnabled = newValue as Boolean
			@Suppress("UNCHECKED_CAST")
			if (super.set(key as PropertyKey<Boolean>, isEnabled)) {
				if (!isEnabled)
					// close() returns the handle that is assigned back, so a later enable sees it
					// as invalid and can request a new one.
					disablePreviewFrameCallbackHandle = disablePreviewFrameCallbackHandle.close()
				else if (useOpenGLPreviewOutput && disablePreviewFrameCallbackHandle.isInvalid)
					disablePreviewFrameCallbackHandle = core.disablePreviewFrameCallback()
				return true
			}
			return false
		}
		// Every other property goes straight to super without extra handling.
		return super.set(key, newValue)
	}

	/**
	 * Check the feature to decide whether HFR can use OpenGL preview output or not.
	 */
	@ThreadSafe
	override val useOpenGLPreviewOutput: Boolean
		get() = FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT.isTrue

}
