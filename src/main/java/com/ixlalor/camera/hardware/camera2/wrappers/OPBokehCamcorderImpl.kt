package com.ixlalor.camera.hardware.camera2.wrappers

import android.graphics.ImageFormat
import android.graphics.Rect
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandleSet
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isCloseTo
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.calculateScalerCropRegion
import com.ixlalor.camera.next.hardware.camera2.camcorder.CamcorderImpl
import com.ixlalor.camera.next.hardware.camera2.get
import com.ixlalor.camera.next.hardware.camera2.newCameraCharacteristicsKey
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.util.Feature
import com.ixlalor.camera.next.hardware.Camcorder.Profile
import com.ixlalor.camera.next.hardware.Camera.PreviewParams
import com.ixlalor.camera.next.hardware.Camera.CaptureParams

/**
 * OnePlus bokeh Camcorder class with Camera2.
 */
internal class OPBokehCamcorderImpl : CamcorderImpl, BokehCamcorder {

	// Companion objects.
	companion object
	{
		// Cache keys.
		private const val CACHE_KEY_IS_RT_YUV_SUPPORTED = "OPCamcorderImpl.IsRealtimeYuvSupported"

		// Feature.
		private val FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT = Feature.create("OPBokehCamcorder.UseOpenGLPreviewOutput")

		// Constants.
		private val KEY_IS_REALTIME_YUV_SUPPORTED = newCameraCharacteristicsKey<Int>(OPCameraMetadata.KEY_PREFIX_CAMERA_CHARACTERISTICS + "isSupportVideoWithRtYuv", Int::class.javaObjectType)

		/**
		 * Bokeh stream configuration mode for full-resolution image or video size.
		 */
		private const val STREAM_CONFIG_MODE_FULL_BOKEH = 0xA00A

		/**
		 * Bokeh stream configuration mode for half-resolution image or video size.
		 */
		private const val STREAM_CONFIG_MODE_HALF_BOKEH = 0xA011

		/**
		 * Threshold to compare zoom value.
		 */
		private const val THRESHOLD_SAME_ZOOM = 0.0001f
	}


	// Private fields.
	/// Disable CaptureDecision handle.
	private var disableCaptureDecisionHandle = Handle.INVALID
	/// Handle of disabling handle set.
	private var disablingHandleSet: Handle = Handle.INVALID
	/// Handle of enabling handle set.
	private var enablingHandleSet: Handle = Handle.INVALID


	/**
	 * Initialize new OPBokehCamcorderImpl instance.
	 * @param camera Camera.
	 */
	private constructor(camera: Camera2) : super(camera) {
		// get core
		val core = this.core as OPCameraCore

		// check whether supporting realtime YUV
		this.isPreviewFrameCallbackSupported = core.persistentCache.getBoolean(CACHE_KEY_IS_RT_YUV_SUPPORTED).let {
			// The cached answer is used when present, so the characteristics key is read and
			// stored only on the first construction; a missing key counts as 0, meaning not
			// supported.
			if (it != null)
				it
			else
				(this.characteristics[KEY_IS_REALTIME_YUV_SUPPORTED, 0]!! != 0).also { supporting ->
					core.persistentCache.set(CACHE_KEY_IS_RT_YUV_SUPPORTED, supporting)
				}
		}

		// handle property changes
		this.addCallback(Camcorder.PROP_IS_CAMCORDER_ENABLED, object : PropertyChangedCallback<Boolean>
		{
			override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>)
			{
				// While the camcorder is enabled, capture decision stays disabled through this
				// handle; closing it on disable restores capture decision.
				if (e.newValue) {
					this@OPBokehCamcorderImpl.disableCaptureDecisionHandle = (this@OPBokehCamcorderImpl.core as OPCameraCore).disableCaptureDecision(this@OPBokehCamcorderImpl.TAG)
				} else {
					this@OPBokehCamcorderImpl.disableCaptureDecisionHandle.close()
				}
			}
		})

		// enable property logs
		this.enablePropertyLogs(Camcorder.PROP_IS_CAMCORDER_ENABLED, 1)
		this.enablePropertyLogs(BokehCamcorder.PROP_ZOOM, 1)
	}

	/**
	 * Check whether setting zoom is supported during previewing or not.
	 */
	@ThreadSafe
	override val canSetDiscreteZoomWhenPreviewActive: Boolean = false
	/**
	 * Check whether preview frame callback is supported or not.
	 */
	@ThreadSafe
	override val isPreviewFrameCallbackSupported: Boolean
	/**
	 * Check whether video snapshot is enabled or not.
	 */
	@ThreadSafe
	override val isVideoSnapshotEnabled: Boolean = false
	/**
	 * Get list of supported discrete zoom factors.
	 */
	@ThreadSafe
	override val supportedDiscreteZoomFactors: List<Float> = emptyList()


	// Apply scaler crop region.
	@AccessOnDependencyThread
	private fun applyScalerCropRegion(captureRequestBuilder: CaptureRequestBuilder, digitalZoom: Float)
	{
		// The crop region follows the current zoom, scaled from the active sensor size, so the
		// picture matches the preview field of view.
		captureRequestBuilder.set(CaptureRequest.SCALER_CROP_REGION, Rect::class.java, (this as Camera2).calculateScalerCropRegion((this.core as Camera2Core)[Camera.PROP_ACTIVE_SENSOR_SIZE], digitalZoom))
	}


	// Prepare Capture request for taking picture.
	@AccessOnDependencyThread
	override fun onPrepareCaptureRequest(device: CameraDevice, params: CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
		// check state
		if (!(this as Camcorder).isEnabled)
			// NONE lets other handlers prepare the request when the camcorder is off; only a base
			// failure is reported as FAILED.
			return OperationResult.NONE

		// handle callback
		if (super.onPrepareCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
			return OperationResult.FAILED

		// apply scaler crop region
		this.applyScalerCropRegion(captureRequestBuilder, this.zoom)

		// completed
		return OperationResult.SUCCEEDED
	}


	// Prepare Capture request for preview session.
	@AccessOnDependencyThread
	override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult
	{
		// check state
		if (!(this as Camcorder).isEnabled)
			return OperationResult.NONE

		// handle callback
		if (super.onPreparePreviewCaptureRequest(device, params, captureRequestBuilder) == OperationResult.FAILED)
			return OperationResult.FAILED

		// apply scaler crop region
		this.applyScalerCropRegion(captureRequestBuilder, this.zoom);

		// completed
		return OperationResult.SUCCEEDED
	}


	// Select session type.
	@AccessOnDependencyThread
	override fun onSelectCaptureSessionType(device: CameraDevice, params: PreviewParams, sessionTypeRef: Ref<Int>): OperationResult
	{
		// check state
		if (!(this as Camcorder).isEnabled)
			return OperationResult.NONE

		// select session type
		val sessionType = if (this.zoom.isCloseTo(1f, THRESHOLD_SAME_ZOOM))
			// Only a zoom within 0.0001 of 1 uses the full-resolution bokeh mode; any other zoom,
			// such as 1.5, selects the half-resolution mode.
			STREAM_CONFIG_MODE_FULL_BOKEH
		else
			STREAM_CONFIG_MODE_HALF_BOKEH

		// check current type
		sessionTypeRef.get()?.let {
			// A type already chosen by another handler is kept only if it matches this one; a
			// different value fails the whole selection rather than being overwritten.
			if (it == sessionType)
				return OperationResult.SUCCEEDED
			Log.e(this.TAG, "onSelectCaptureSessionType() - Session type has been set to $it")
			return OperationResult.FAILED
		}

		// apply session type
		sessionTypeRef.set(sessionType)
		return OperationResult.SUCCEEDED
	}


	// Select picture stream format.
	@AccessOnDependencyThread
	override fun onSelectPictureStreamFormat(device: CameraDevice, params: PreviewParams, formatRef: Ref<Int>): OperationResult
	{
		// check state
		if (this.isDisabled)
			return OperationResult.NONE

		// check feature
		if (this.isBackCamera && BokehCamcorder.FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_BACK.isFalse)
			return OperationResult.NONE
		if (this.isFrontCamera && BokehCamcorder.FEATURE_FORCE_USING_JPEG_VIDEO_SNAPSHOT_FRONT.isFalse)
			return OperationResult.NONE

		// check current format
		formatRef.get()?.let {
			// A format already set to something other than JPEG cannot be changed here, so
			// selection fails instead of silently switching.
			if (it != ImageFormat.JPEG) {
				Log.e(this.TAG, "onSelectPictureStreamFormat() - Format was set to $it")
				return OperationResult.FAILED
			}
			return OperationResult.SUCCEEDED
		}

		// set format to JPEG
		formatRef.set(ImageFormat.JPEG)
		return OperationResult.SUCCEEDED
	}


	// Select profile.
	@AccessOnDependencyThread
	override fun onSelectProfile(videoSize: Size, captureRate: Double, frameRate: Double): Profile?
	{
		return Profile.getDefaultProfile(videoSize, captureRate, frameRate, this[Camcorder.PROP_VIDEO_ENCODER].toInt())
	}


	// Peek supported video sizes for specific frame rate.
	@AccessOnDependencyThread
	override fun peekVideoSizes(targetFrameRate: Double): Set<Size>
	{
		// Only the unspecified rate, NaN, yields 1920x1080; any explicit frame rate yields no
		// sizes.
		return if (targetFrameRate.isNaN())
			setOf(Size(1920, 1080))
		else
			emptySet()
	}


	// Set property value.
	@AccessOnDependencyThread
	override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean
	{
		return when (key) {
			BokehCamcorder.PROP_ZOOM -> {
				@Suppress("UNCHECKED_CAST")
				this.setZoomProp(value as Float)
			}
			Camcorder.PROP_IS_CAMCORDER_ENABLED -> {
				@Suppress("UNCHECKED_CAST")
				if (super.set(key as PropertyKey<Boolean>, value as Boolean)) {
					if (!value) {
						this.disablingHandleSet.close()
						this.enablingHandleSet.close()
					} else if (this.disablingHandleSet.isInvalid) {
						// A new set is built only when none is held, so enabling twice does not
						// disable zoom twice; closing the set on disable releases the zoom lock.
						this.disablingHandleSet = HandleSet().also { handleSet ->
							(this as Camera).asInterface(ZoomCamera::class.java)?.let {
								handleSet.addHandle(it.disable())
							}
						}
					}
					return true
				}
				false
			}
			else -> super.set(key, value)
		}
	}


	/**
	 * Set zoom property.
	 */
	@AccessOnDependencyThread
	private fun setZoomProp(zoom: Float): Boolean
	{
		// verify access
		this.verifyAccess()

		// check state
		if (this.zoom == zoom)
			// Exact equality is used here, while supported factors below are matched within
			// 0.0001.
			return false

		// cannot change zoom when preview is active
		if (!this.canSetDiscreteZoomWhenPreviewActive && this.isPreviewActive)
		{
			Log.e(this.TAG, "setZoomProp() - Cannot change zoom when preview is active")
			return false
		}

		// check supported lens
		var targetZoom: Float? = null
		// The list is always empty in this class, so the loop never matches and every zoom change
		// that passes the checks above is rejected with a log.
		val supportedZoomFactors = this.supportedDiscreteZoomFactors
		for (supportedZoom in supportedZoomFactors)
		{
			if (supportedZoom.isCloseTo(zoom, THRESHOLD_SAME_ZOOM))
			{
				targetZoom = supportedZoom
				break
			}
		}
		if (targetZoom == null)
		{
			Log.e(this.TAG, "setZoomProp() - Unsupported zoom: $zoom, supported zoom: $supportedZoomFactors")
			return false
		}

		// reset current preview settings for zoom
		(this.core as Camera2Core).requestSendPreviewRequest(this)

		// change configuration
		return super.set(BokehCamcorder.PROP_ZOOM, targetZoom)
	}


	// Override to enable/disable OpenGL preview output
	@ThreadSafe
	override val useOpenGLPreviewOutput: Boolean
		get() = FEATURE_USE_OPEN_GL_PREVIEW_OUTPUT.isTrue


	/**
	 * Builder of OPBokehCamcorderImpl.
	 */
	class Builder : AbstractCameraInterfaceBuilder<OPBokehCamcorderImpl>(OPBokehCamcorderImpl::class.java)
	{
		// Perform building.
		override fun build(camera: Camera): OPBokehCamcorderImpl?
		{
			// Only Camera2 devices that are also OPCameraCore, on SM8250 or newer platforms, with
			// logicalLenses exactly 16 or 64, get this interface; others get null.
			if (camera !is Camera2 || camera !is OPCameraCore || HardwarePlatform.current < HardwarePlatform.SM8250 ||
				!(camera.logicalLenses == 16 || camera.logicalLenses == 64))
			{
				return null
			}
			return OPBokehCamcorderImpl(camera)
		}
	}
}
