/*
 * Manages the device's cameras: it supplies the camera builders, applies the user's camera
 * settings to each camera, and adds device temperature data to preview requests. During
 * initialization it looks up a DeviceStateManager asynchronously and registers two callbacks. The
 * first runs when the camera list changes. The second runs when the owning activity starts
 * running. Both read the owner's settings again, then turn distortion correction on or off for
 * wide and multiple-lens cameras and turn mirroring on or off for front cameras. The camera-list
 * callback also wraps each new Camera2 whose core is OPCameraCore in a DeviceStateCamera. That
 * wrapper writes device and skin temperatures into every preview request and asks for the request
 * to be sent again when either temperature changes.
 */
package com.ixlalor.camera.hardware

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Device
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.DeviceStateManager
import com.ixlalor.camera.deviceTemperature
import com.ixlalor.camera.skinThermalTemperature
import com.ixlalor.camera.settings
import com.ixlalor.camera.hardware.camera2.OPCamera2Builder
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.hardware.camera2.wrappers.OPCamera2Wrapper
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraBuilder
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraManager
import com.ixlalor.camera.next.hardware.MirrorCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.OutputStreamInfo
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature

/**
 * OnePlus implementation of [CameraManager].
 */
class OPCameraManager private constructor(owner: ComponentOwner) : CameraManager(owner) {
	/**
	 * [ComponentBuilder] class for [OPCameraManager] component.
	 */
	class Builder(override val priority: ComponentCreationPriority = ComponentCreationPriority.LAUNCH) : ComponentBuilder {

		// Implementations.
		override fun create(vararg args: Any): Component? = if (args.isNotEmpty() && args[0] is ComponentOwner) OPCameraManager(args[0] as ComponentOwner) else null
		/**
		 * Returns true when the requested type is OPCameraManager or one of its supertypes, so a
		 * search for CameraManager::class.java also matches this builder.
		 */
		override fun isComponentTypeSupported(componentType: Class<*>?): Boolean = (componentType != null && componentType.isAssignableFrom(OPCameraManager::class.java))
	}


	/**
	 * Make [DeviceStateManager] capture device state to [Camera2] interface.
	 */
	private class DeviceStateCamera(camera: Camera2, private val deviceStateManager: DeviceStateManager) : OPCamera2Wrapper(camera), PreviewCaptureHandler {

	// Called when unbinding from camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onUnbind(wrappedCamera: Camera2) {
		super<OPCamera2Wrapper>.onUnbind(wrappedCamera)
	}


	// Called when binding to camera, through the wrapper base class.
	@AccessOnDependencyThread
	override fun onBind(wrappedCamera: Camera2) {
		super<OPCamera2Wrapper>.onBind(wrappedCamera)
	}

		// Constants.
		companion object {
			/**
			 * Battery and skin temperature list (float[2]).
			 */
			private val KEY_BATTERY_AND_SKIN_TEMPERATURE_LIST = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "BatteryAndSkinTemperatures", FloatArray::class.java)
		}

		// Callbacks.
		private val batteryAndSkinTemperatureCB = PropertyChangedCallback<Float> { _, _, _ -> core.requestSendPreviewRequest(this) }

		// Constructor.
		init
		{
			// setup callbacks
			deviceStateManager.addCallback(DeviceStateManager.PROP_DEVICE_TEMPERATURE, batteryAndSkinTemperatureCB)
			// Both properties use the same callback, so a change to either temperature triggers a
			// resend. The callback ignores the event arguments, because the new values are read
			// again when the request is prepared.
			deviceStateManager.addCallback(DeviceStateManager.PROP_SKIN_THERMAL_TEMPERATURE, batteryAndSkinTemperatureCB)
		}

		// Called to build preview capture requests.
		@AccessOnDependencyThread
		override fun onBuildPreviewCaptureRequests(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>): OperationResult =
				super<PreviewCaptureHandler>.onBuildPreviewCaptureRequests(device, captureSession, params, captureRequestBuilder, captureRequests)

		// Called when closing capture session.
		@AccessOnCameraDeviceThread
		override fun onClosingCaptureSession(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams): OperationResult =
				super<PreviewCaptureHandler>.onClosingCaptureSession(device, captureSession, params)

		// Called to prepare starting preview.
		@AccessOnDependencyThread
		override fun onPrepareStartingPreview(handle: Handle, device: CameraDevice, params: Camera.PreviewParams): OperationResult =
				super<PreviewCaptureHandler>.onPrepareStartingPreview(handle, device, params)

		// Called when preview capture is completed.
		@AccessOnDependencyThread
		override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) =
				super<PreviewCaptureHandler>.onPreviewCaptureCompleted(params, request, result, state)

		// Called to release preview resources.
		@AccessOnDependencyThread
		override fun onReleasePreviewResources(params: Camera.PreviewParams) =
				super<PreviewCaptureHandler>.onReleasePreviewResources(params)

		// Called select preview capture request template.
		@AccessOnDependencyThread
		override fun onSelectPreviewCaptureRequestTemplate(device: CameraDevice, params: Camera.PreviewParams, templateRef: Ref<Int>): OperationResult =
				super<PreviewCaptureHandler>.onSelectPreviewCaptureRequestTemplate(device, params, templateRef)

		// Called to select preview output streams.
		@AccessOnDependencyThread
		override fun onSelectPreviewStreams(device: CameraDevice, params: Camera.PreviewParams, availableStreams: MutableList<OutputStreamInfo>, selectedStreams: MutableList<OutputStreamInfo>): OperationResult =
				super<PreviewCaptureHandler>.onSelectPreviewStreams(device, params, availableStreams, selectedStreams)

		// Called to send preview request.
		@AccessOnCameraDeviceThread
		override fun onSendPreviewRequest(device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: MutableList<CaptureRequest>, captureCallback: CameraCaptureSession.CaptureCallback, isRepeating: Boolean): OperationResult =
				super<PreviewCaptureHandler>.onSendPreviewRequest(device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback, isRepeating)

		// Called when preview is stopping.
		@AccessOnCameraDeviceThread
		override fun onStoppingPreview(params: Camera.PreviewParams) =
				super<PreviewCaptureHandler>.onStoppingPreview(params)

		// Called to prepare Preview capture request.
		@AccessOnDependencyThread
		override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
			// Writes a two-element array in a fixed order, device temperature first and skin
			// temperature second. The values are read at the time the request is built, so each
			// rebuilt preview request carries the current readings.
			captureRequestBuilder.set(KEY_BATTERY_AND_SKIN_TEMPERATURE_LIST, FloatArray::class.java, floatArrayOf(
					deviceStateManager.deviceTemperature,
					deviceStateManager.skinThermalTemperature
			))
			// Always reports success, even though the temperature key is set unconditionally and
			// is not checked here.
			return OperationResult.SUCCEEDED
		}

		// Called on release.
		@AccessOnDependencyThread
		override fun onRelease() {
			super.onRelease()
			// Both removals are needed because the init block registered the same callback under
			// two properties; once the wrapper is released, temperature changes must stop
			// requesting preview resends.
			deviceStateManager.removeCallback(DeviceStateManager.PROP_DEVICE_TEMPERATURE, batteryAndSkinTemperatureCB)
			deviceStateManager.removeCallback(DeviceStateManager.PROP_SKIN_THERMAL_TEMPERATURE, batteryAndSkinTemperatureCB)
		}
	}


	// Constants
	companion object {
		/**
		 * Its value is parsed as an Int by expectedCameraCount. An empty value counts as not set.
		 */
		const val SYSTEM_PROPERTY_LOGIC_CAMERA_COUNT = "persist.vendor.camera.logic.count"
		val FEATURE_EXPECTED_CAMERA_COUNT = Feature.create("OPCameraManager.ExpectedCameraCount")
		/**
		 * A single shared list, so every manager instance returns the same builder object.
		 */
		val CAMERA_BUILDERS = listOf(OPCamera2Builder())
	}

	// Private fields
	private val deviceStateCameras = HashSet<Camera>()
	/**
	 * Stays null until the component search in onInitialize finds a DeviceStateManager. Until
	 * then, attachDeviceStateCameras does nothing.
	 */
	private var deviceStateManager: DeviceStateManager? = null
	/**
	 * Keys are the MirrorCamera interface objects returned by asInterface, not necessarily the
	 * Camera objects themselves. Each entry holds the handle from enable(0), and the handle is
	 * closed when mirroring is turned off.
	 */
	private val frontMirrorCameraEnablingHandles = HashMap<Camera, Handle>()


	/**
	 * Apply distortion correction value for camera.
	 *
	 * @param enabled Flag indicating whether distortion correction should be enabled or not.
	 */
	@AccessOnCameraDeviceThread
	@Suppress("NAME_SHADOWING")
	private fun applyDistortionCorrection(camera: Camera, enabled: Boolean) {
		// The mode is chosen in order of preference: OFF when disabled, then HIGH_QUALITY, then
		// FAST, otherwise OFF. For example, if the supported modes are FAST and OFF and the
		// setting is enabled, FAST is used. If the setting is disabled, OFF is used whatever the
		// camera supports.
		val supportedModes = camera.distortionCorrectionModes
		val mode = when {
			!enabled -> {
				Log.v(TAG, "applyDistortionCorrection() - Set distortion correction to $enabled to $camera")
				CameraInfo.DistortionCorrectionMode.OFF
			}
			supportedModes.contains(CameraInfo.DistortionCorrectionMode.HIGH_QUALITY) -> {
				 Log.d(TAG, "applyDistortionCorrection() - Use HIGH_QUALITY for $camera")
				 CameraInfo.DistortionCorrectionMode.HIGH_QUALITY
			}
			supportedModes.contains(CameraInfo.DistortionCorrectionMode.FAST) -> {
				Log.d(TAG, "applyDistortionCorrection() - Use FAST for $camera")
				CameraInfo.DistortionCorrectionMode.FAST
			}
			else -> {
				Log.w(TAG, "applyDistortionCorrection() - Distortion correction is unsupported by $camera")
				CameraInfo.DistortionCorrectionMode.OFF
			}
		}
		camera.set(Camera.PROP_DISTORTION_CORRECTION_MODE, mode)
	}

	// Apply global camera settings to all cameras.
	@AccessOnDependencyThread
	private fun applyGlobalCameraSettings() {
		// The owner is assumed to be a CameraActivity. Both settings default to true when they
		// have never been stored.
		val settings = (get(PROP_OWNER) as CameraActivity).settings
		val isDistortionCorrectionEnabled = settings.getBoolean("IsDistortionCorrectionEnabled", true)
		val isPictureMirrorEnabled = settings.getBoolean("IsPictureMirrorEnabled", true)
		get(PROP_CAMERAS).forEach {camera ->
			// apply settings
			when(camera.lensType) {
				// Only MULTIPLE and WIDE lenses receive a distortion correction value. Cameras
				// with other lens types keep whatever mode they already have.
				CameraInfo.LensType.MULTIPLE, CameraInfo.LensType.WIDE -> {
					applyDistortionCorrection(camera, isDistortionCorrectionEnabled)
				}
				else -> {}
			}

			// Mirroring is applied only to front-facing cameras. Back cameras are never added to
			// the handle map.
			if (camera.lensFacing == CameraInfo.LensFacing.FRONT)
			{
				applyPictureMirror(camera, isPictureMirrorEnabled)
			}
		}
	}

	// Apply picture mirror value for camera.
	@AccessOnCameraDeviceThread
	@Suppress("NAME_SHADOWING")
	private fun applyPictureMirror(camera: Camera?, enabled: Boolean) {
		// Returns without logging when the camera is null or does not provide the MirrorCamera
		// interface.
		val mirrorCamera = camera?.asInterface(MirrorCamera::class.java) ?: return
		if (enabled)
		{
			// This method runs again on every camera-list change and every time the activity
			// starts running. The check prevents a second enable handle from being opened while
			// one is already held.
			if (!frontMirrorCameraEnablingHandles.containsKey(mirrorCamera))
				frontMirrorCameraEnablingHandles[mirrorCamera] = mirrorCamera.enable(0)
		}
		else
			frontMirrorCameraEnablingHandles.remove(mirrorCamera)?.close()
		Log.v(TAG, "applyPictureMirror() - Set picture mirror enabled to $enabled to $mirrorCamera")
	}

	// Attach all [Camera2] to [DeviceStateManager].
	@AccessOnDependencyThread
	private fun attachDeviceStateCameras() {
		// The search callback in onInitialize calls this method once the manager is found. That
		// call catches up on any cameras that were listed before the manager was available.
		deviceStateManager?.let { deviceStateManager ->
			val cameras = get(PROP_CAMERAS)
			// Removes tracked cameras that are no longer listed. If such a camera object appears
			// again later, it fails the contains check below and is wrapped again.
			deviceStateCameras.removeIf {
				!cameras.contains(it)
			}
			cameras.forEach {
				// Wraps only Camera2 instances whose core is OPCameraCore, and skips cameras that
				// are already tracked, so each listed camera is wrapped at most once.
				if (!deviceStateCameras.contains(it) && (it is Camera2) && (it.core is OPCameraCore)) {
					deviceStateCameras.add(it)
					// The wrapper instance is not stored here. Only the camera is recorded in
					// deviceStateCameras.
					DeviceStateCamera(it, deviceStateManager)
				}
			}
		}
	}

	// Get expected camera count from system property, or from feature if the property is not set.
	@ThreadSafe
	override val expectedCameraCount: Int?
		get() = (Device.getSystemProperty(SYSTEM_PROPERTY_LOGIC_CAMERA_COUNT)?.takeIf { it.isNotEmpty() }?.toInt() ?: FEATURE_EXPECTED_CAMERA_COUNT.getInt())

	// Create list of all camera builders.
	override fun onCreateCameraBuilders(): List<CameraBuilder> {
		return CAMERA_BUILDERS
	}

	// Called to initialize.
	@AccessOnDependencyThread
	override fun onInitialize() {
		// The base initialization runs first, before this method looks up the owner or adds
		// callbacks.
		super.onInitialize()
		// find device state manager
		get(PROP_OWNER).findComponent(DispatcherPriority.DEFAULT, DeviceStateManager::class.java, ComponentSearchCallback<DeviceStateManager> {
			// The manager is stored before attaching, because attachDeviceStateCameras reads the
			// field and does nothing while it is null.
			deviceStateManager = it
			attachDeviceStateCameras()
		})

		// setup callback
		(get(PROP_OWNER) as BaseActivity).let {
			// On every camera-list change, settings are applied first and new cameras are then
			// attached to the device state manager.
			addCallback(PROP_CAMERAS) { _, _, _ ->
				applyGlobalCameraSettings()
				attachDeviceStateCameras()
			}
			it.addCallback(BaseActivity.PROP_IS_RUNNING) { _: PropertySource, _: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean> ->
				if (args.newValue)
					applyGlobalCameraSettings()
			}
		}
	}
}
