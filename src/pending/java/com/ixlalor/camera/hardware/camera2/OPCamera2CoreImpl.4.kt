package com.ixlalor.camera.hardware.camera2

import android.content.Context
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.hardware.camera2.CameraAccessException
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.SessionConfiguration
import android.os.Bundle
import android.os.Handler
import android.os.SystemClock
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.Log
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.diagnostics.diagnoseMemoryUsage
import com.ixlalor.camera.hardware.OPCameraCore
import com.ixlalor.camera.hardware.camera2.wrappers.CaptureDecisionHandler
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2CoreImpl
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.media.Image
import com.ixlalor.util.Feature
import java.util.concurrent.ConcurrentLinkedDeque

@Suppress("MemberVisibilityCanBePrivate")
open class OPCamera2CoreImpl(handler: Handler, cameraManager: CameraManager, cameraId: String)
	: Camera2CoreImpl(TAG, handler, cameraManager, cameraId), OPCameraCore {

	companion object {

		// Features.
		private val FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING = Feature.create("OPCamera2Core.ConvertToNv21ForPictureProcessing")
		private val FEATURE_DIAGNOSE_MEMORY_USAGE = Feature.create("OPCamera2Core.DiagnoseMemoryUsage")
		private val FEATURE_DISABLE_APP_PREVIEW_PROCESSING = Feature.create("OPCamera2Core.DisableAppPreviewProcessing")
		private val FEATURE_TRACE_GYROSCOPE = Feature.create("Tracing.OPCamera2Core.Gyroscope")

		// Extra data keys.
		private val EXTRA_CAPTURE_DECISION = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureDecision", CaptureDecision::class.java)
		private val EXTRA_CAPTURE_SESSION_CONFIG = Camera.ExtraKey.create("OPCaptureSession.SessionConfiguration", SessionConfiguration::class.java)

		private val EXTRA_CAPTURE_TIME = Camera.ExtraKey.create("OPCamera2CoreImpl.CaptureTime", Long::class.javaObjectType)
		private val EXTRA_MULTI_FRAME_COUNT = Camera.ExtraKey.create("OPCamera2CoreImpl.MultiFrameCount", Int::class.javaObjectType)
		private val EXTRA_GYROSCOPE_LISTENER = Camera.ExtraKey.create("OPCamera2CoreImpl.GyroscopeListener", SensorEventListener::class.java)
		internal val EXTRA_IS_GYROSCOPE_ENABLED = Camera.ExtraKey.create("OPCamera2CoreImpl.IsGyroscopeEnabled", Boolean::class.javaObjectType)
		internal val EXTRA_PIC_PROC_INFO = Camera.ExtraKey.create("OPCamera2CoreImpl.PictureProcessingInfo", PictureProcessingInfo::class.java)
	}
	private var picProcServiceActivationToken: String? = null
	internal var previewParams: Camera.PreviewParams? = null
	private var useAppPictureProcessing = false
	private var useAppPreviewPreprocessing = false
	private var useAsyncPictureProcessing = false
	private val bundlePool = ConcurrentLinkedDeque<Bundle>()
	private val gyroscopeEnablingHandles = HashSet<Handle>()
	private var isWaitingForConnectingPicProcService = false
	private var isWaitingForConnectingPreviewProcService = false
	/**
	 * Disable gyroscope.
	 */
	@AccessOnDependencyThread
	private fun disableGyroscope(handle: Handle?) {
		this.verifyAccess()
		// A handle that was never added, or was already removed, returns here, so closing a handle
		// twice has no effect on the count.
		if (!this.gyroscopeEnablingHandles.remove(handle))
			return
		if (FEATURE_TRACE_GYROSCOPE.isTrue)
			Log.t(TAG, "disableGyroscope() - ${this.gyroscopeEnablingHandles.size} remains")
		// The gyroscope stays on while any handle is still open; only the last one removed turns
		// it off.
		if (this.gyroscopeEnablingHandles.isNotEmpty())
			return
		this.previewParams?.let { previewParams->
			if (previewParams.extras.get(EXTRA_IS_GYROSCOPE_ENABLED) == true) {
				Log.d(TAG, "disableGyroscope() - Disable gyroscope")
				previewParams.extras.set(EXTRA_IS_GYROSCOPE_ENABLED, false)
				// Set the flag before posting, so a later enableGyroscope on the dependency thread
				// restarts the sensor, and the listener is unregistered off this thread on the
				// sensor thread.
				sensorThread.dispatcher.post(previewParams) { params -> this.disableGyroscope(params) }
			}
		}
	}

	/**
	 * Disable gyroscope.
	 */
	@AccessOnWorkerThread
	private fun disableGyroscope(params: Camera.PreviewParams) {
		// get gyroscope listener.
		val listener = params.extras.get(EXTRA_GYROSCOPE_LISTENER)
		// No listener means enableGyroscope(params) never ran for these params, so there is
		// nothing to unregister.
		if (listener == null)
			return
		// disable gyroscope.
		try {
			val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
			Log.d(TAG, "disableGyroscope() - Disable gyroscope")
			// Zero means tracing is off; elapsedRealtime is never zero after boot, so the check
			// below only logs when tracing.
			val startTime = if (FEATURE_TRACE_GYROSCOPE.isTrue) SystemClock.elapsedRealtime() else 0
			sensorManager.unregisterListener(listener)
			if (startTime > 0)
				Log.t(TAG, "enableGyroscope() - Take ${SystemClock.elapsedRealtime() - startTime} ms")
		}
		catch (t: Throwable) {
			Log.w(TAG, "disableGyroscope() - Failed to disable gyroscope", t)
		}
	}

	/**
	 * Enable gyroscope.
	 */
	@AccessOnWorkerThread
	override fun enableGyroscope(flags: Int): Handle {
		this.verifyAccess()
		// create handle.
		val handle = SimpleHandle("EnableGyroscope") { h -> this.disableGyroscope(h) }
		// The handle is counted even when there are no preview params yet, so closing it later
		// still balances the set.
		this.gyroscopeEnablingHandles.add(handle)
		// check preview parameters.
		val previewParams = this.previewParams
		if (previewParams != null) {
			if (FEATURE_TRACE_GYROSCOPE.isTrue)
				Log.t(TAG, "enableGyroscope() - ${this.gyroscopeEnablingHandles.size} handle(s)")
			// check state.
			if (previewParams.extras.get(EXTRA_IS_GYROSCOPE_ENABLED) == true)
				// The sensor is already requested for these params; the handle only adds to the
				// count.
				return handle
			// enable gyroscope.
			Log.d(TAG, "enableGyroscope() - Enable gyroscope")
			previewParams.extras.set(EXTRA_IS_GYROSCOPE_ENABLED, true)
			sensorThread.dispatcher.post(previewParams) { params -> this.enableGyroscope(params) }
		}
		else {
			if (FEATURE_TRACE_GYROSCOPE.isTrue)
				Log.t(TAG, "enableGyroscope() - Enable before starting preview, ${this.gyroscopeEnablingHandles.size} handle(s)")
			else
				Log.w(TAG, "enableGyroscope() - Enable before starting preview")
		}
		return handle
	}

	/**
	 * Enable gyroscope.
	 */
	@AccessOnWorkerThread
	private fun enableGyroscope(params: Camera.PreviewParams) {
		// check preview parameters.
		if (!this.isCurrentPreviewParams(params))
			return
		// get gyroscope listener.
		var listener: SensorEventListener? = params.extras.get(EXTRA_GYROSCOPE_LISTENER)
		if (listener == null) {
			listener = object : SensorEventListener {
				override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
				override fun onSensorChanged(event: SensorEvent?) {}
			}
			// The listener is kept in the params extras so disableGyroscope(params) can unregister
			// the same instance.
			params.extras.set(EXTRA_GYROSCOPE_LISTENER, listener)
		}
		// enable gyroscope.
		try {
			val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
			val sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
			if (sensor != null) {
				Log.d(TAG, "enableGyroscope() - Enable gyroscope")
				val startTime = if (FEATURE_TRACE_GYROSCOPE.isTrue) SystemClock.elapsedRealtime() else 0
				// The listener ignores every event; registering it only keeps the gyroscope
				// running at game rate while preview is on.
				sensorManager.registerListener(listener, sensor, SensorManager.SENSOR_DELAY_GAME)
				if (startTime > 0)
					Log.t(TAG, "enableGyroscope() - Take ${SystemClock.elapsedRealtime() - startTime} ms")
			}
			else {
				Log.e(TAG, "enableGyroscope() - No gyroscope")
			}
		}
		catch (t: Throwable) {
			Log.e(TAG, "enableGyroscope() - Failed to enable gyroscope", t)
		}
	}

	/**
	 * Estimate memory size, in byte, which required to take all pictures.
	 */
	@ThreadSafe
	override fun estimatePictureProcessingMemoryUsage(pictureStream: OutputStreamInfo, pictureCount: Int): Long {
		// Zero or negative counts need no memory.
		if (pictureCount <= 0)
			return 0
		else if (FEATURE_CONVERT_TO_NV21_FOR_PICTURE_PROCESSING.isTrue && pictureStream.format == ImageFormat.YUV_420_888)
			return Image.getEstimatedImageBytes(pictureStream.width, pictureStream.height, ImageFormat.NV21, pictureCount)
		return Image.getEstimatedImageBytes(pictureStream.width, pictureStream.height, pictureStream.format, pictureCount)
	}

	final override val isAppPictureProcessingEnabled: Boolean
		get() = this.useAppPictureProcessing

	final override val isAppPreviewPreprocessingEnabled: Boolean
		get() = this.useAppPreviewPreprocessing

	/**
	 * Check whether asynchronous application picture processing is enabled or not.
	 *
	 * @return True if application picture processing is asynchronous.
	 */
	override fun isAsyncAppPictureProcessingEnabled(): Boolean {
		return this.useAsyncPictureProcessing
	}

	override val logicalLenses: Int

	/**
	 * Obtain [Bundle] for extra data.
	 *
	 * @return [Bundle] instance.
	 */
	@ThreadSafe
	internal fun obtainBundle(): Bundle {
		// Takes the most recently returned bundle first; an empty pool falls back to a new Bundle.
		return bundlePool.pollLast() ?: Bundle()
	}

	/**
	 * Called when all capture decision completed.
	 *
	 * @param previewParams Preview parameters of the capture decision.
	 * @param result Result of completed.
	 * @param data Data of the capture decision.
	 * @param tag Tag of the capture decision.
	 */
	@AccessOnDependencyThread
	protected open fun onCaptureDecisionCompleted(previewParams: Camera.PreviewParams, result: OperationResult, data: Bundle, tag: Bundle) {
		// check result
		if (result != OperationResult.SUCCEEDED) {
			Log.e(TAG, "onCaptureDecisionCompleted() - Failed")
			return
		}

		// notify capture decision handlers.
		this.forEachWrapper(CaptureDecisionHandler::class.java) { handler ->
			val wrappedResult = handler.onCaptureDecisionCompleted(previewParams, result, data, tag)
			when (wrappedResult) {
				OperationResult.NONE,
				OperationResult.SUCCEEDED -> {}
				else -> {
					Log.e(TAG, "onCaptureDecisionCompleted() - Failed by $handler")
					this.notifyError(Camera.Error.BACKGROUND_SERVICE_ERROR)
					// Returning false stops the loop, so later handlers are skipped once one fails
					// and the error is reported once.
					return@forEachWrapper false
				}
			}
			true
		}

		// update capture information.
		val decision = previewParams.extras.get(EXTRA_CAPTURE_DECISION)
		if (decision != null) {
			// Missing keys give 0 for both modes.
			decision.bracketMode = data.getInt("BracketMode", 0)
			decision.sceneMode = data.getInt("ApsSceneMode", 0)
		}
	}

	/**
	 * Called when capturing picture.
	 */
	@AccessOnCameraDeviceThread
	@Throws(CameraAccessException::class)
	override fun onCapture(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, wrappersResult: OperationResult, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
		// diagnose memory usage
		if (FEATURE_DIAGNOSE_MEMORY_USAGE.isTrue)
			getOnePlusCamera().context.diagnoseMemoryUsage("Diagnose memory usage before capturing.")
		val captureStartResult = super.onCapture(device, captureSession, params, wrappersResult, captureRequestBuilder, captureRequests, captureCallback)
		// Capture time and frame count are recorded only once the capture actually started.
		if (captureStartResult == OperationResult.FAILED)
			return OperationResult.FAILED
		// remember capture time
		params.extras.set(EXTRA_CAPTURE_TIME, SystemClock.elapsedRealtime())

		// remember count of multi-frame
		if (params.isSingleShot && captureRequests.isNotEmpty() && captureRequests[0].isNotEmpty())
			params.extras.set(EXTRA_MULTI_FRAME_COUNT, captureRequests[0].size)
		return captureStartResult
	}

	/**
	 * Called when complete capturing picture.
	 *
	 * @param params  Camera capture parameters used to capture picture.
	 * @param result Operation result
	 */
	@AccessOnDependencyThread
	override fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
		// notify picture processing to cancel if need
		if (result != OperationResult.SUCCEEDED) {
			val info = params.extras.get(EXTRA_PIC_PROC_INFO)
			if (info != null) {
				info.cancellingAllProcessingNeeded = true
			}
		}
		super.onCaptureCompleted(params, result)
	}

	/**
	 * Called when check whether able to start preview or not.
	 */
	@AccessOnDependencyThread
	override fun onCheckCanStartPreview(): Boolean {
		// call super
		if (!super.onCheckCanStartPreview())
			return false
		// check OnePlus camera service connection
		if (FEATURE_DISABLE_APP_PREVIEW_PROCESSING.isFalse && this.isWaitingForConnectingPreviewProcService) {
			Log.w(TAG, "onCheckCanStartPreview() - Waiting for preview processing service connection")
			return false
		}
		if (this.isWaitingForConnectingPicProcService) {
			Log.w(TAG, "onCheckCanStartPreview() - Waiting for picture processing service connection")
			return false
		}
		// check activation of processing service
		if (this.picProcServiceActivationToken == null) {
			Log.w(TAG, "onCheckCanStartPreview() - Waiting for activating picture processing service")
			return false
		}
		return true
	}

	/**
	 * Called when creating capture session.
	 */
	@AccessOnCameraDeviceThread
	@Throws(CameraAccessException::class)
	override fun onCreateCaptureSession(device: CameraDevice, sessionConfiguration: SessionConfiguration, params: Camera.PreviewParams): Boolean {
		// The configuration is stored on the params before any path returns, so it is kept whether
		// the session is made here or by the base class.
		params.extras.set(EXTRA_CAPTURE_SESSION_CONFIG, sessionConfiguration)

		// create capture session
		if (null == sessionConfiguration.inputConfiguration && HardwarePlatform.getCurrent() < HardwarePlatform.SM8250) {
			val callback: CameraCaptureSession.StateCallback = sessionConfiguration.stateCallback
			var surfaces = mutableListOf<Surface>()
			for (ocf in sessionConfiguration.outputConfigurations) {
				// Outputs with no surface attached are left out of the list.
				ocf.surface?.let {
					surfaces.add(it)
				}
			}

			// Other session types fall through to the base class.
			when (sessionConfiguration.sessionType) {
				SessionConfiguration.SESSION_REGULAR -> {
					device.createCaptureSession(surfaces, callback, this.dispatcher.handler)
					return true
				}
				SessionConfiguration.SESSION_HIGH_SPEED -> {
					device.createConstrainedHighSpeedCaptureSession(surfaces, callback, this.dispatcher.handler)
					return true
				}
			}
		}
		return super.onCreateCaptureSession(device, sessionConfiguration, params)
	}
}
