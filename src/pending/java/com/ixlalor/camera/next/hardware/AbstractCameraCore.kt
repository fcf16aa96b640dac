package com.ixlalor.camera.next.hardware

import android.content.Context
import android.os.SystemClock
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.isReleased
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.camera.next.media.Image
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.concurrent.ConcurrentHashMap

abstract class AbstractCameraCore<TDevice : Any, TCameraInfo : CameraInfo>(private val context: Context, protected val cameraInfo : TCameraInfo) : DispatcherBaseObject(), CameraCore {

	/**
	 * Handle of registered preview frame callback.
	 */
	private inner class PreviewFrameCallbackHandle(val params: Camera.PreviewFrameCallbackParams, val callback : (Camera, Image) -> Unit) : Handle("PreviewFrameCallback") {

		/**
		 * Called when closing handle.
		 * @param flags Flags.
		 */
		override fun onClose(flags: Int) {
			// The handle may be closed from any thread, so removal is run on the dependency
			// thread; it scans every key because the handle does not record which list holds it.
			this@AbstractCameraCore.verifyAccessAndRun(Runnable {
				// remove from registered callbacks
				for (handles in this@AbstractCameraCore.previewFrameCallbackHandles.values)
					handles.remove(this@PreviewFrameCallbackHandle)
			})
		}
	}


	/**
	 * Handle to disable preview frame callback.
	 */
	private inner class PreviewFrameCallbackDisablingHandle : Handle("DisablePreviewFrameCallback") {

		/**
		 * Called when closing handle.
		 * @param flags Flags.
		 */
		override fun onClose(flags: Int) {
			// Closing one disabling handle lets the core re-enable preview frame callbacks,
			// presumably once no other disabling handle remains.
			this@AbstractCameraCore.enablePreviewFrameCallback(this)
		}
	}

	// Static fields.
	companion object {
		/**
		 * Static, so these totals add up across every camera core instance in the process.
		 */
		private var accumulatedWrapperBindingTimeNano = 0L
		private var accumulatedWrapperCreationTimeNano = 0L
		@Suppress("UNCHECKED_CAST")
		private val EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES: Camera.ExtraKey<HashSet<Dispatcher.Frame>> = Camera.ExtraKey.create("AbstractCameraCore.StopPreviewWaitingDispatcherFrames", HashSet::class.java as Class<HashSet<Dispatcher.Frame>>)
		// profile
		private val FEATURE_PROFILE_FOR_EACH_WRAPPER_TIMEOUT_MICROS = Feature.create("Profiling.AbstractCameraCore.ForEachWrapper.TimeoutMicros")
	}


	// Private fields.
	private var activeAccessTokenHandle: AccessTokenHandle? = null
	private var areOpeningCameraInterfacesCreated = false
	private var areStartingPreviewInterfacesCreated = false
	private var captureHandle: CaptureHandle? = null
	private var device: TDevice? = null
	private var isPreparingStartingPreview = false
	private var isPreviewReceived = false
	private var isStoppingPreview = false
	/**
	 * Volatile because preview parameters may be read off the dependency thread.
	 */
	@Volatile private var previewParams: Camera.PreviewParams? = null
	private var supportedPictureSizes: Set<Size>? = null
	private val bindingWrappers = HashMap<Any, CameraWrapper<*>>()
	private val cameraInterfaceBuilders = HashSet<CameraInterfaceBuilder<*>>()
	private val cameraInterfaces = HashMap<Class<Camera>, Camera?>()

    // Private fields.
    private val multiPictureCaptureDisablingHandles = HashSet<Handle>()
    private val previewFrameCallbackDisablingHandles = HashSet<PreviewFrameCallbackDisablingHandle>()
    /**
     * Concurrent map because handles may be looked up while frames are delivered on other threads;
     * keyed by an Int with a list of callbacks per key.
     */
    private val previewFrameCallbackHandles = ConcurrentHashMap<Int, MutableList<PreviewFrameCallbackHandle>>()

    /**
     * Volatile so threads other than the dependency thread see the latest preview state.
     */
    @Volatile private var previewState = OperationState.UNAVAILABLE
    private var previewStateWhenClosing = OperationState.UNAVAILABLE
	private val supportedPreviewSizes = HashMap<Int, Set<Size>>()
	/**
	 * Concurrent so accessWrappers can iterate it from threads other than the dependency thread.
	 */
	private val wrapperTable = ConcurrentHashMap<Any, CameraWrapper<*>>()

	// Private operations
	private val bindWrappersOperation = UniqueDispatcherOperation(this.dispatcher, this::bindWrappers)
	private val checkMultiPictureCaptureSupportingOperation = UniqueDispatcherOperation(this.dispatcher, this::checkMultiPictureCaptureSupporting)
	private val selectActiveSensorSizeOperation = UniqueDispatcherOperation(this.dispatcher) {
		// select active sensor size
		this.selectActiveSensorSize()
	}
	private val updateCaptureStateOperation = UniqueDispatcherOperation(this.dispatcher) {
		// update capture state
		this.updateCaptureState()
	}
	private val updatePreviewFrameCBSupportingStateOperation = UniqueDispatcherOperation(this.dispatcher) {

		this.updatePreviewFrameCBSupportingState()
	}
	private val updatePreviewStateOperation = UniqueDispatcherOperation(this.dispatcher) {
		// update preview status
		this.updatePreviewState()
	}

    // Performance check points
    private val deviceOpeningEndCheckPoint = PerformanceCheckPoint("EndOpeningDevice")
    private val deviceOpeningStartCheckPoint = PerformanceCheckPoint("StartOpeningDevice")
    /**
     * Volatile flag so only the first preview start is profiled with the check points below.
     */
    @Volatile private var isFirstPreviewStarting = true
    private val previewStartingEndCheckPoint = PerformanceCheckPoint("EndStartingPreview")
    private val previewStartingStartCheckPoint = PerformanceCheckPoint("StartStartingPreview")
    private val referenceKey = Any()


	/**
	 * Called to construct new instance.
	 */
	init {
		// Uses rawId with "/" when present, otherwise falls back to id with "-", so log tags stay
		// distinct for each camera.
		TAG = this.rawId.let {
			it?.let {
				"${javaClass.simpleName}/$it"
			} ?: "${javaClass.simpleName}-$id"
		}

		// enable logs
		this.enablePropertyLogs(Camera.PROP_ACTIVE_PICTURE_SIZE, 1)
		this.enablePropertyLogs(Camera.PROP_ACTIVE_SENSOR_SIZE, 1)
		this.enablePropertyLogs(Camera.PROP_CAPTURE_STATE, 1)
		this.enablePropertyLogs(Camera.PROP_IS_MULTI_PICTURE_CAPTURE_SUPPORTED, 1)
		this.enablePropertyLogs(Camera.PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED, 1)
		this.enablePropertyLogs(Camera.PROP_IS_PREVIEW_RECEIVED, 1)
		this.enablePropertyLogs(Camera.PROP_PREVIEW_OUTPUT_MODE, 1)
		this.enablePropertyLogs(Camera.PROP_PREVIEW_STATE, 1)
		this.enablePropertyLogs(Camera.PROP_REQUESTED_PICTURE_SIZE, 1)
		this.enablePropertyLogs(Camera.PROP_SHUTTER_STATE, 1)
		this.enablePropertyLogs(Camera.PROP_STATE, 1)

		// start camera thread
		CameraDeviceThread.start()

		// preparing interfaces
		this.checkMultiPictureCaptureSupportingOperation()
		// Builders are gathered into a local set first, so subclass overrides only see an empty
		// set they own.
		val builders = HashSet<CameraInterfaceBuilder<*>>()
		this.onPrepareCameraInterfaceBuilders(builders)
		this.cameraInterfaceBuilders.addAll(builders)
		// Interface creation is posted rather than run here, so it happens after construction has
		// finished, including subclass initialization, since this runs in the base class init.
		this.dispatcher.post(DispatcherPriority.SEND) {
			// invalidate active sensor size
			this.invalidateActiveSensorSize()
			this.createInterfaces(CameraInterfaceBuilder.CreationPolicy.NORMAL)
		}
	}

	/**
	 * Get application context.
	 */
	override fun getContext(): Context = this.context

	/**
	 * Perform action on all wrappers, binding pending wrappers first when called on dependency thread.
	 */
	@Suppress("UNCHECKED_CAST")
	protected fun <TWrapper : CameraWrapper<*>, TResult> accessWrappers(action: (Iterable<TWrapper>) -> TResult): TResult {
		// bind wrappers
		if (this.isDependencyThread)
			// Binding pending wrappers first means the action sees them fully bound on the
			// dependency thread; on other threads the concurrent table can still be iterated, but
			// some wrappers may not be bound yet.
			this.bindWrappersImmediately()

		// perform action
		return action(this.wrapperTable.values as Iterable<TWrapper>)
	}

	/**
	 * Acquire access token of camera.
	 */
	@AccessOnDependencyThread
	override fun acquireAccessToken(timeoutMillis: Long, callback: (Handle, String, Boolean) -> Unit): Handle {
		// check state
		this.verifyAccess()
		// A released core hands back Handle.INVALID instead of throwing, so callers must check the
		// handle.
		if (this.isReleased)
			return Handle.INVALID

		// create handle
		return AccessTokenHandle(timeoutMillis, callback)
	}

	/**
	 * Get interface decayed from this instance.
	 */
	@Suppress("UNCHECKED_CAST")
	@AccessOnDependencyThread
	override fun <TCamera : Camera> asInterface(type: Class<TCamera>): TCamera? {
		// check state
		this.verifyAccess()

		// check decayed class
		if (type.isAssignableFrom(javaClass))
			// The core itself implements the requested type, so it is returned directly and never
			// cached or built.
			return this as? TCamera

		// get existing instance
		if (cameraInterfaces.containsKey(type as Class<Camera>)) {
			// A cached null is returned as-is, so a type found unsupported once is not searched
			// for or built again on later calls.
			return cameraInterfaces[type as Class<Camera>] as? TCamera
		}

		// find one from wrapper
		var camInterface: TCamera? = null
		// Existing wrappers are checked before any builder, so a wrapper already in the table is
		// reused instead of building another instance of the same interface.
		for (wrapper in this.wrapperTable.values) {
			if (type.isAssignableFrom(wrapper.javaClass)) {
				if (CameraCore.FEATURE_TRACE_INTERFACE_CONVERSION.isTrue)
					Log.t(TAG, "asInterface() - Use $wrapper as interface ${type.simpleName} by $id")
				camInterface = wrapper as TCamera
				break
			}
		}

		// build camera interface
		if (camInterface == null) {
			val builderIter = cameraInterfaceBuilders.iterator()
			while (builderIter.hasNext()) {
				// check type
				val builder = builderIter.next()
				if (!type.isAssignableFrom(builder.cameraClass))
					continue

				// create interface instance
				val time = if (CameraCore.FEATURE_PROFILE_INTERFACE_CREATION.isTrue) SystemClock.elapsedRealtimeNanos() else 0L
				if (CameraCore.FEATURE_TRACE_INTERFACE_CONVERSION.isTrue)
					Log.t(TAG, "asInterface() - Building interface ${type.simpleName} by $id")
				try {
					camInterface = builder.build(this as Camera) as? TCamera
				}
				catch (ex: Throwable) {
					Log.e(TAG, "asInterface() - Error occurred while creating instance", ex)
					camInterface = null
				}
				if (CameraCore.FEATURE_PROFILE_INTERFACE_CREATION.isTrue) {
					val diff = SystemClock.elapsedRealtimeNanos() - time
					accumulatedWrapperCreationTimeNano += diff
					Log.p(TAG, "asInterface() - Interface: ${type.simpleName}, instance: $camInterface, time: ${diff / 1000} us")
				}
				// A builder that yields nothing stays in the pending set and may be tried again
				// for another type; only a successful builder is removed, so each builder produces
				// at most one instance.
				if (camInterface == null)
					continue

				// remove pending instance
				builderIter.remove()

				// bind wrapper
				if (camInterface is CameraWrapper<*>) {
					if (CameraCore.FEATURE_TRACE_INTERFACE_CONVERSION.isTrue)
						Log.t(TAG, "asInterface() - Bind $camInterface immediately")
					val bindingWrapperTime = if (CameraCore.FEATURE_PROFILE_WRAPPER_BINDING.isTrue) SystemClock.elapsedRealtimeNanos() else 0L
					// Dropping the pending entry before binding keeps the deferred binding pass
					// from binding this wrapper a second time.
					this.bindingWrappers.remove(camInterface.referenceKey)
					this.onBindWrapper(camInterface)
					camInterface.onBind(this as Camera)
					// Zero means binding profiling was off, so no time is measured or accumulated.
					if (bindingWrapperTime > 0) {
						val time = SystemClock.elapsedRealtimeNanos() - bindingWrapperTime
						accumulatedWrapperBindingTimeNano += time
						Log.p(TAG, "asInterface() - Wrapper: $camInterface, time: ${time / 1000} us")
					}
				}

				// check type
				if (type.isAssignableFrom(camInterface.javaClass)) {
					break
				}
				Log.w(TAG, "asInterface() - Type of instance $camInterface is not ${type.simpleName}")
			}
			if (camInterface == null && CameraCore.FEATURE_TRACE_INTERFACE_CONVERSION.isTrue)
				Log.t(TAG, "asInterface() - Interface ${type.simpleName} is unsupported by $id")
		}

		// update table
		cameraInterfaces.put(type as Class<Camera>, camInterface)
		return camInterface
	}
}
