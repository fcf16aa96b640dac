package com.ixlalor.camera.next.hardware.wrappers

import android.content.Context
import android.util.Size
import android.util.SizeF
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraBuilder
import com.ixlalor.camera.next.hardware.CameraCore
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.media.Image
import com.ixlalor.threading.DispatcherBaseObject

/**
 * Base for wrappers that forward nearly every Camera member to the wrapped camera; subclasses add
 * behavior through the overridable members and the receiver interfaces.
 */
abstract class AbstractCameraWrapper<TCamera : Camera, TCore : CameraCore>
		/**
		 * A null tag becomes an empty string, which makes init derive a tag from the class name
		 * and the core.
		 */
		constructor(tag: String?, camera: TCamera, bindToCamera: Boolean = true)
	: DispatcherBaseObject(tag ?: ""), CameraWrapper<TCamera> {


	/**
	 * Construct instance.
	 * @param camera Wrapped camera.
	 * @param bindToCamera True to bind to given camera.
	 */
	constructor(camera: TCamera, bindToCamera: Boolean = true): this(null, camera, bindToCamera)


	// Private fields
	private val bindingHandle: Handle?


	// Public properties
	private val className by lazy { this.javaClass.simpleName }
	/**
	 * Shared with the wrapped camera, so equality and hashing match across a whole wrapper chain.
	 */
	@ThreadSafe
	final override val core: TCore = camera.core as TCore

	/**
	 * Log tag: the given tag, or the class name with the camera's raw ID (the core's own string
	 * form when there is no raw ID).
	 */
	@Suppress("PropertyName")
	@JvmField
	val TAG: String = tag?.takeIf { it.isNotEmpty() } ?: (this.core.rawId?.let { "$className/$it" } ?: "$className-${this.core}")
	/**
	 * Identity-based hash from the base class, kept because hashCode() is overridden to follow the
	 * core.
	 */
	val referenceHashCode: Int = super.hashCode()
	@ThreadSafe
	final override val referenceKey = Any()
	/**
	 * Lazy because the wrapped camera's ID is read on first use, not while constructing.
	 */
	private val readableString by lazy { "{$className:$id}" }
	@ThreadSafe
	final override val wrappedCamera = camera


	// Initialize
	init {
		// initialize properties
		run {
		}

		// bind to camera
		bindingHandle = when {
			// Binding happens during construction, so the wrapped camera can call back into a
			// wrapper whose subclass fields are not yet initialized.
			bindToCamera -> camera.bindWrapper(this).also {
				// An invalid handle aborts construction, so a bound wrapper always holds a valid
				// binding handle.
				if (!it.isValid())
					throw RuntimeException("Failed to bind to $camera")
			}
			else -> null
		}
	}


	// Acquire token for accessing camera.
	override fun acquireAccessToken(timeoutMillis: Long, callback: (Handle, String, Boolean) -> Unit): Handle? =
			this.wrappedCamera.acquireAccessToken(timeoutMillis, callback)


	// Add property change callback.
	@AccessOnDependencyThread
	override fun <TValue> addCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>) {
		// Keys owned by Camera go to the wrapped camera, so callbacks see the camera's state
		// rather than this wrapper's own properties.
		when (key.ownerType) {
			Camera::class.java -> (this.wrappedCamera as Camera).addCallback(key, callback)
			else -> super.addCallback(key, callback)
		}
	}


	// Listen to event.
	@AccessOnDependencyThread
	override fun <TArgs : EventArgs> addHandler(key: EventKey<TArgs>, handler: EventHandler<TArgs>) {
		when (key.ownerType) {
			Camera::class.java -> (this.wrappedCamera as Camera).addHandler(key, handler)
			else -> super.addHandler(key, handler)
		}
	}


	// Get interface of camera implementation.
	override fun <TCamera : Camera> asInterface(type: Class<TCamera>): TCamera? =
			when {
				// Returns this wrapper when it satisfies the type itself, letting an outer wrapper
				// shadow an inner implementation.
				type.isAssignableFrom(this.javaClass) -> @Suppress("UNCHECKED_CAST") (this as TCamera)
				else -> this.wrappedCamera.asInterface(type)
			}


	// Bind to receiver.
	final override fun bindWrapper(cameraWrapper: CameraWrapper<*>): Handle? =
			this.wrappedCamera.bindWrapper(cameraWrapper)


	// Get Java class of camera builder.
	final override val builderClass: Class<out CameraBuilder>
		get() = this.wrappedCamera.builderClass


	// Calculate camera view angles.
	@AccessOnDependencyThread
	final override fun calculateViewAngles(): FloatArray =
			this.wrappedCamera.calculateViewAngles()


	// Capture picture.
	final override fun capture(params: Camera.CaptureParams): Handle? =
			this.wrappedCamera.capture(params)


	// Close camera.
	final override fun close() =
			this.wrappedCamera.close()


	// Application context.
	final override val context: Context
		get() = this.wrappedCamera.context


	// Copy latest preview frame.
	@ThreadSafe
	final override fun copyLatestPreviewFrame(): Image? =
			this.wrappedCamera.copyLatestPreviewFrame()


	// Distortion correction modes.
	@ThreadSafe
	final override val distortionCorrectionModes: Set<CameraInfo.DistortionCorrectionMode>
		get() = this.wrappedCamera.distortionCorrectionModes


	// Compare with other camera instance.
	// Here is the default implementation that compare the 'core' property of two instances.
	final override fun equals(other: Any?): Boolean {
		// Any Camera with the same core is equal, including the unwrapped camera or another
		// wrapper around it.
		val otherCamera = other as? Camera
		return this.core === otherCamera?.core
	}


	// Get focal length.
	@ThreadSafe
	final override val focalLength: Float
		get() = this.wrappedCamera.focalLength


	// Get property value.
	@Suppress("UNCHECKED_CAST")
	override fun <TValue> get(key: PropertyKey<TValue>): TValue = when {
		// Must stay in step with set() and the callback routing, or a value could be read from one
		// object and changed on another.
		key.ownerType == Camera::class.java -> (this.wrappedCamera as Camera).get(key)
		else -> super.get(key)
	}


	// Available picture sizes.
	@AccessOnDependencyThread
	final override val pictureSizes: Set<Size>
		get() = this.wrappedCamera.pictureSizes


	// Get available preview sizes.
	@AccessOnDependencyThread
	override fun getPreviewSizes(targetFrameRate: Double): Set<Size> =
			this.wrappedCamera.getPreviewSizes(targetFrameRate)


	// Number of hardware items.
	final override val hardwareCount
		get() = this.wrappedCamera.hardwareCount


	// Get hash code.
	// Here is the default implementation that returns hash code of 'core' property.
	final override fun hashCode(): Int =
			this.core.hashCode()


	// Camera ID.
	final override val id: String
		get() = this.wrappedCamera.id


	// Check whether a token is acquired for accessing camera or not.
	final override fun isAccessTokenAcquired(handle: Handle): Boolean =
			this.wrappedCamera.isAccessTokenAcquired(handle)


	// Flag to indicate that this camera is (or might be) compound camera device.
	@ThreadSafe
	final override val isCompound: Boolean
		get() = this.wrappedCamera.isCompound


	// Whether this camera can only be opened by special camera mode or not.
	final override val isSpecialModeOnly: Boolean
		get() = this.wrappedCamera.isSpecialModeOnly


	// Whether this is a system camera or not.
	@ThreadSafe
	final override val isSystem: Boolean
		get() = this.wrappedCamera.isSystem


	// Number of physical lenses.
	final override val lensCount: Int?
		get() = this.wrappedCamera.lensCount


	// Lens facing.
	final override val lensFacing: CameraInfo.LensFacing
		get() = this.wrappedCamera.lensFacing


	// Lens type.
	final override val lensType: CameraInfo.LensType
		get() = this.wrappedCamera.lensType


	// Release camera.
	override fun onRelease() {
		// unbind from camera
		Handle.close(this.bindingHandle)

		// release camera
		this.wrappedCamera.release()

		// call super
		super.onRelease()
	}


	// Open camera.
	final override fun open(accessTokenHandle: Handle): Boolean =
			this.wrappedCamera.open(accessTokenHandle)


	// Pre-correction sensor size in pixels.
	final override val preCorrectionSensorSizeInPixels
		get() = this.wrappedCamera.preCorrectionSensorSizeInPixels


	// Get raw ID.
	final override val rawId
		get() = this.wrappedCamera.rawId


	// Get format of images for preview frame through [PreviewFrameCallback].
	final override val rawPreviewFrameCallbackFormat: Int
		get() = this.wrappedCamera.rawPreviewFrameCallbackFormat


	// Register receiver for preview frames.
	final override fun registerPreviewFrameCallback(params: Camera.PreviewFrameCallbackParams, callback: (Camera, Image) -> Unit): Handle? =
			this.wrappedCamera.registerPreviewFrameCallback(params, callback)


	// Remove property change callback.
	@AccessOnDependencyThread
	override fun <TValue> removeCallback(key: PropertyKey<TValue>, callback: PropertyChangedCallback<TValue>?) {
		// Routes by the same rule as addCallback, so a callback is removed from the object it was
		// added to.
		when (key.ownerType) {
			Camera::class.java -> (this.wrappedCamera as Camera).removeCallback(key, callback)
			else -> super.removeCallback(key, callback)
		}
	}


	// Remove event handler.
	@AccessOnDependencyThread
	override fun <TArgs : EventArgs> removeHandler(key: EventKey<TArgs>, handler: EventHandler<TArgs>?) {
		// Routes by the same rule as addHandler, so a handler is removed from the object it was
		// added to.
		when (key.ownerType) {
			Camera::class.java -> (this.wrappedCamera as Camera).removeHandler(key, handler)
			else -> super.removeHandler(key, handler)
		}
	}


	// Camera role.
	final override val role: CameraInfo.Role
		get() = this.wrappedCamera.role


	// Sensor orientation.
	final override val sensorOrientation: Int
		get() = this.wrappedCamera.sensorOrientation


	// Get sensor physical size.
	@ThreadSafe
	final override val sensorPhysicalSize: SizeF
		get() = this.wrappedCamera.sensorPhysicalSize


	// Sensor size in pixels.
	final override val sensorSizeInPixels
		get() = this.wrappedCamera.sensorSizeInPixels


	// Set property value.
	@Suppress("UNCHECKED_CAST")
	override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean = when {
		// Camera-owned keys are written through to the wrapped camera; this wrapper keeps no copy
		// of them.
		key.ownerType == Camera::class.java -> (this.wrappedCamera as Camera).set(key, value)
		else -> super.set(key, value)
	}


	// Start camera output.
	final override fun startPreview(params: Camera.PreviewParams): Boolean =
			this.wrappedCamera.startPreview(params)


	// Stop preview.
	final override fun stopPreview(timeoutMillis: Long) =
			this.wrappedCamera.stopPreview(timeoutMillis)


	// Get the description of this instance represented in readable format.
	// The default implementation is the value of property named as 'readableString'.
	override fun toString(): String = this.readableString


	// Called when binding to wrapped camera.
	@AccessOnDependencyThread
	override fun onBind(wrappedCamera: TCamera) {
		// dummy
	}


	// Called when unbinding to wrapped camera.
	@AccessOnDependencyThread
	override fun onUnbind(wrappedCamera: TCamera) {
		// dummy
	}
}
