/*
 * Implements the shared life cycle of one camera on top of a device object that subclasses supply.
 * It covers access tokens, opening and closing the device, starting and stopping preview, and
 * capturing, and each of these runs as a small state machine held in read-only properties: camera
 * state, preview state and capture state. Public calls run on the dependency thread and post
 * device work to CameraDeviceThread. The device side reports back through the complete* methods,
 * which move to the dependency thread before changing state. Bound wrappers are kept in
 * wrapperTable and receive life-cycle callbacks; interfaces are built from CameraInterfaceBuilder
 * sets and cached, and preview frames are passed to callbacks grouped by image format.
 */
package com.ixlalor.camera.next.hardware

import android.content.Context
import android.hardware.camera2.CameraAccessException
import android.os.RemoteException
import android.os.SystemClock
import android.util.Size
import android.util.SizeF
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.EventArgs
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.wrappers.CameraStateReceiver
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.shareOwnershipOrNull
import com.ixlalor.diagnostics.PerformanceCheckPoint
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import com.ixlalor.util.MutableSize
import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.ConcurrentHashMap
import kotlin.math.roundToInt

/**
 * Generic over the device object kept after opening (TDevice) and the static camera description
 * (TCameraInfo). Fixed facts such as id, lens facing and sensor sizes are read straight from
 * cameraInfo, while the state that changes lives in this instance. Subclasses supply the abstract
 * device steps (open, close, start and stop preview, capture, stop capture) and may override the
 * open on* hooks to take part in each transition.
 */
abstract class AbstractCameraCore<TDevice : Any, out TCameraInfo : CameraInfo>(override val context: Context, protected val cameraInfo : TCameraInfo) : DispatcherBaseObject(), CameraCore {

    /**
     * Handle to register/unregister preview frame callback.
     */
    private inner class PreviewFrameCallbackHandle(
            val params: Camera.PreviewFrameCallbackParams,
            val callback: (camera: Camera, image: Image) -> Unit) : Handle("PreviewFrameCallback") {

        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            // onClose may run on any thread, but the callback lists are changed on the dependency
            // thread, so off that thread the removal is posted there instead of done inline.
            if (isDependencyThread)
                unregisterPreviewFrameCallback(this)
            else
                dispatcher.post { unregisterPreviewFrameCallback(this) }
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
			// Preview frame callbacks are re-enabled only when the last disabling handle has been
			// closed; see enablePreviewFrameCallback.
			this@AbstractCameraCore.enablePreviewFrameCallback(this)
		}
	}

	// Static fields.
	companion object {

        /**
         * These profiling totals live in the companion object, so every camera instance adds to
         * the same counters; reportAccumulatedProfilingResult prints and resets them when opening
         * the camera or starting preview.
         */
        private var accumulatedWrapperBindingTimeNano: Long = 0

        /** Accumulated time of creating interface (nano second). */
        private var accumulatedWrapperCreationTimeNano = 0L
		/**
		 * Extra stored in PreviewParams.extras that holds the dispatcher frames on which
		 * stopPreview calls are waiting; onReleasePreviewResources removes the set and pops each
		 * frame. The unchecked cast is needed because a class literal cannot carry the HashSet's
		 * type argument.
		 */
		@Suppress("UNCHECKED_CAST")
		private val EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES: Camera.ExtraKey<HashSet<Dispatcher.Frame>> = Camera.ExtraKey.create("AbstractCameraCore.StopPreviewWaitingDispatcherFrames", HashSet::class.java as Class<HashSet<Dispatcher.Frame>>)
        /**
         * Threshold timeout in microseconds for executing action for each camera wrapper on target
         * wrapper type, with enabling profiler if it exceeded, otherwise set to zero to disable profiler.
         */
        private val FEATURE_PROFILE_FOR_EACH_WRAPPER_TIMEOUT_MICROS = Feature.create("Profiling.AbstractCameraCore.ForEachWrapper.TimeoutMicros")


        /**
         * Report accumulated profiling result.
         * @param currentOperationName Name of current operation.
         */
        @AccessOnDependencyThread
        private fun reportAccumulatedProfilingResult(currentOperationName: String) {
            // report result of wrapper creation
            if (accumulatedWrapperCreationTimeNano > 0) {
                // Totals are kept in nanoseconds and printed in whole milliseconds by integer
                // division, so 2,500,000 ns prints as 2 ms; the counter is reset so the next
                // report covers only later work.
                Log.p(AbstractCameraCore::class.java.simpleName, "Accumulated time of creating wrappers to '$currentOperationName': ${(accumulatedWrapperCreationTimeNano / 1000000)} ms")
                accumulatedWrapperCreationTimeNano = 0
            }

            // report result of wrapper binding
            if (accumulatedWrapperBindingTimeNano > 0) {
                // Same report and reset for the time spent in onBindWrapper and the wrappers'
                // onBind.
                Log.p(AbstractCameraCore::class.java.simpleName, "Accumulated time of binding wrappers to '$currentOperationName': ${(accumulatedWrapperBindingTimeNano / 1000000)} ms")
                accumulatedWrapperBindingTimeNano = 0
            }
        }
	}


    /**
     * At most one access token handle is active at a time; open() accepts only this handle, and
     * onAccessTokenAcquired refuses a new token while this is set.
     */
    private var activeAccessTokenHandle: AccessTokenHandle? = null
    /**
     * Guard flags so each creation policy's builders run once per instance: BEFORE_OPENING_CAMERA
     * on the first open, and BEFORE_STARTING_PREVIEW (the flag below) on the first preview start.
     */
    private var areOpeningCameraInterfacesCreated = false

    // Private variables
    private var areStartingPreviewInterfacesCreated = false

    /**
     * Handle of ongoing capturing operation.
     */
    private var captureHandle: CaptureHandle? = null

    /**
     * Get device which has been opened. Defined device type in subclass.
     */
    protected var device: TDevice? = null
        /**
         * Only this class assigns the device: onDeviceOpenCompleted stores it once opening
         * succeeds and onDeviceCloseCompleted clears it; null means there is no device to send
         * work to.
         */
        private set
	/**
	 * True from an accepted onPrepareStartingPreview until completePreparingStartingPreview runs;
	 * stopPreview and close clear it, so a late preparation result is ignored.
	 */
	private var isPreparingStartingPreview = false
	/**
	 * Backing value for PROP_IS_PREVIEW_RECEIVED; get and setReadOnly route that key here instead
	 * of to the base property store.
	 */
	private var isPreviewReceived = false
    /**
     * Set while continueStoppingPreview has a device stop in flight, so a second continuation is
     * refused; onReleasePreviewResources clears it.
     */
    private var isStoppingPreview = false
    /**
     * Current preview parameters, volatile because isCurrentPreviewParams compares them by
     * identity from any thread. They are set when preview starting is prepared and cleared when
     * preview stops, fails or the device closes.
     */
    @Volatile
    private var previewParams: Camera.PreviewParams? = null

    // Supported picture sizes.
    private var supportedPictureSizes: Set<Size>? = null

    // Private fields.
    private val bindingWrappers = HashMap<Any, CameraWrapper<*>>()
	/**
	 * Builders that have not produced an instance yet. createInterfaces removes each matching
	 * builder before running it, while asInterface removes a builder only after it returns an
	 * instance.
	 */
	private val cameraInterfaceBuilders = HashSet<CameraInterfaceBuilder<*>>()
	/**
	 * Cache of interface lookups keyed by class; null results are stored too, so asInterface
	 * answers a type already found unsupported without searching again.
	 */
	private val cameraInterfaces = HashMap<Class<Camera>, Camera?>()

    // Private fields.
    private val multiPictureCaptureDisablingHandles = HashSet<Handle>()
    // Handles for preview frame callbacks
    private val previewFrameCallbackDisablingHandles = HashSet<PreviewFrameCallbackDisablingHandle>()
    /**
     * Callback handles grouped by Image format. The map is concurrent because
     * forEachPreviewFrameCallbackFormat and hasPreviewFrameCallbacks read its keys from any
     * thread; the lists themselves are changed by the dependency-thread register and unregister
     * methods.
     */
    private val previewFrameCallbackHandles = ConcurrentHashMap<Int, MutableList<PreviewFrameCallbackHandle>>()

    /**
     * Backing value for PROP_PREVIEW_STATE, read directly by get and changed through setReadOnly
     * so wrappers and listeners hear of each transition.
     */
    @Volatile private var previewState = OperationState.UNAVAILABLE
    /**
     * Preview state recorded by close() just before it forces preview to UNAVAILABLE;
     * onDeviceClosed uses it to choose between the full onPreviewStopped path and a plain resource
     * release.
     */
    private var previewStateWhenClosing = OperationState.UNAVAILABLE
	/**
	 * Preview sizes cached per frame-rate key (rate times 100, rounded, or null for NaN); see
	 * getPreviewSizes.
	 */
	private val supportedPreviewSizes = HashMap<Int?, Set<Size>>()
    /**
     * Every bound wrapper keyed by referenceKey, including those whose binding callbacks still
     * wait in bindingWrappers; it is concurrent so forEachWrapper can walk it from any thread.
     */
    private val wrapperTable = ConcurrentHashMap<Any, CameraWrapper<*>>()

	// Private operations
	private val bindWrappersOperation = UniqueDispatcherOperation(this.dispatcher, this::bindWrappers)
	/**
	 * Recomputes PROP_IS_MULTI_PICTURE_CAPTURE_SUPPORTED from the set of disabling handles.
	 */
	private val checkMultiPictureCaptureSupportingOperation = UniqueDispatcherOperation(this.dispatcher, this::checkMultiPictureCaptureSupporting)
	/**
	 * Runs selectActiveSensorSize; scheduled by invalidateActiveSensorSize, which refuses while
	 * preview is active.
	 */
	private val selectActiveSensorSizeOperation = UniqueDispatcherOperation(this.dispatcher) {
		// select active sensor size
		this.selectActiveSensorSize()
	}
	/**
	 * Recomputes PROP_CAPTURE_STATE from the preview state; several paths cancel it and call
	 * updateCaptureState directly when they need the new state before returning.
	 */
	private val updateCaptureStateOperation = UniqueDispatcherOperation(this.dispatcher) {
		// update capture state
		this.updateCaptureState()
	}
	/**
	 * Recomputes PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED after preview state or the disabling
	 * handles change.
	 */
	private val updatePreviewFrameCBSupportingStateOperation = UniqueDispatcherOperation(this.dispatcher) {

		this.updatePreviewFrameCBSupportingState()
	}
	/**
	 * Recomputes PROP_PREVIEW_STATE from the camera state; invalidatePreviewState schedules it.
	 */
	private val updatePreviewStateOperation = UniqueDispatcherOperation(this.dispatcher) {
		// update preview status
		this.updatePreviewState()
	}

    // Performance check points
    internal val deviceOpeningEndCheckPoint = PerformanceCheckPoint("EndOpeningDevice")
    /**
     * Check points bracketing device opening and preview starting. They are marked only when
     * FEATURE_PROFILE_OPEN_CAMERA or FEATURE_PROFILE_START_PREVIEW is on, and
     * onDeviceOpenCompleted and onPreviewStartCompleted log the intervals.
     */
    private val deviceOpeningStartCheckPoint = PerformanceCheckPoint("StartOpeningDevice")

    /**
     * Set by onDeviceOpened and cleared by stopPreview, so only the first preview start after
     * opening also logs the time since device opening began.
     */
    @Volatile
    internal var isFirstPreviewStarting = false
        private set
    private val previewStartingEndCheckPoint = PerformanceCheckPoint("EndStartingPreview")
    internal val previewStartingStartCheckPoint = PerformanceCheckPoint("StartStartingPreview")

    // Public properties.
    final override val referenceKey : Any = Any()

    /**
     * Log tag which names the class and the camera.
     * Uses rawId with "/" when present, otherwise falls back to id with "-", so log tags stay
     * distinct for each camera.
     */
    @Suppress("PropertyName")
    @JvmField
    val TAG: String = this.rawId.let {
        it?.let {
            "${javaClass.simpleName}/$it"
        } ?: "${javaClass.simpleName}-$id"
    }


	/**
	 * Called to construct new instance.
	 */
	init {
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
		this.checkMultiPictureCaptureSupportingOperation.invoke()
		// The subclass fills a fresh set through onPrepareCameraInterfaceBuilders, and that set is
		// then merged into cameraInterfaceBuilders.
		val builders = HashSet<CameraInterfaceBuilder<*>>()
		this.onPrepareCameraInterfaceBuilders(builders)
		this.cameraInterfaceBuilders.addAll(builders)
		// Sensor size selection and NORMAL-policy interface creation are posted with SEND priority
		// rather than run inside the constructor.
		this.dispatcher.post(DispatcherPriority.SEND) {
			// invalidate active sensor size
			this.invalidateActiveSensorSize()
			this.createInterfaces(CameraInterfaceBuilder.CreationPolicy.NORMAL)
		}
	}

	/**
	 * Perform action on all wrappers, binding pending wrappers first when called on dependency thread.
	 */
	@Suppress("UNCHECKED_CAST")
	protected fun <TWrapper : CameraWrapper<*>, TResult> accessWrappers(action: (Iterable<TWrapper>) -> TResult): TResult {
		// bind wrappers
		if (this.isDependencyThread)
			// Pending wrappers are bound only when already on the dependency thread; from another
			// thread the action sees the table as it is, which may include wrappers whose onBind
			// has not run yet.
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
		// A released camera hands out Handle.INVALID instead of a token handle.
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
			// First case: this core itself implements the requested type.
			return this as? TCamera

		// get existing instance
		if (cameraInterfaces.containsKey(type as Class<Camera>)) {
			// Cached result, which may be null for a type already found unsupported.
			return cameraInterfaces[type as Class<Camera>] as? TCamera
		}

		// find one from wrapper
		var camInterface: TCamera? = null
		// Second case: a bound wrapper whose class fits the type serves as the interface; the
		// first match in table order wins.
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
			// Third case: run pending builders whose cameraClass fits the type. A successful
			// builder is removed, and a wrapper it produces is bound at once instead of waiting
			// for the deferred binding pass.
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
					// A builder that throws counts as producing nothing, and the loop moves to the
					// next builder.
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
				// On null the builder stays in cameraInterfaceBuilders, so a createInterfaces pass
				// or a lookup for another type can still run it.
				if (camInterface == null)
					continue

				// remove pending instance
				builderIter.remove()

				// bind wrapper
				if (camInterface is CameraWrapper<*>) {
					if (CameraCore.FEATURE_TRACE_INTERFACE_CONVERSION.isTrue)
						Log.t(TAG, "asInterface() - Bind $camInterface immediately")
					val bindingWrapperTime = if (CameraCore.FEATURE_PROFILE_WRAPPER_BINDING.isTrue) SystemClock.elapsedRealtimeNanos() else 0L
					// If the new wrapper is still queued for deferred binding it is taken out of
					// the queue first, so bindWrappers does not bind it a second time.
					this.bindingWrappers.remove(camInterface.referenceKey)
					this.onBindWrapper(camInterface)
					(camInterface as CameraWrapper<Camera>).onBind(this)
					if (bindingWrapperTime > 0) {
						val time = SystemClock.elapsedRealtimeNanos() - bindingWrapperTime
						accumulatedWrapperBindingTimeNano += time
						Log.p(TAG, "asInterface() - Wrapper: $camInterface, time: ${time / 1000} us")
					}
				}

				// check type
				if (type.isAssignableFrom(camInterface.javaClass)) {
					// The first instance of the requested type ends the search; otherwise the loop
					// goes on with the next builder.
					break
				}
				Log.w(TAG, "asInterface() - Type of instance $camInterface is not ${type.simpleName}")
			}
			if (camInterface == null && CameraCore.FEATURE_TRACE_INTERFACE_CONVERSION.isTrue)
				Log.t(TAG, "asInterface() - Interface ${type.simpleName} is unsupported by $id")
		}

		// update table
		cameraInterfaces.put(type as Class<Camera>, camInterface)
		// The outcome, found or null, is stored for the type just above, so a later call for the
		// same type returns from the cache.
		return camInterface
	}

    // Class for binding wrapper.
    private inner class WrapperHandle(wrapper: CameraWrapper<*>) : Handle("CameraWrapper") {

        /** Wrapper instance. */
        val wrapper = wrapper

        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            // unbind wrapper
            this@AbstractCameraCore.unbindWrapper(this)
        }
    }

    /**
     * Bind wrapper.
     */
    @AccessOnDependencyThread
    override fun bindWrapper(cameraWrapper: CameraWrapper<*>): Handle {
        // check self state
        this.verifyAccess()
        if (this.isReleased)
            return Handle.INVALID

        // verify wrapper
        if (!this.verifyCameraWrapper(cameraWrapper))
            // verifyCameraWrapper decides whether the wrapper wraps this camera; by default it
            // compares wrappedCamera with this core through equals.
            return Handle.INVALID

        // bind wrapper
        val bindKey = cameraWrapper.referenceKey
        // A wrapper whose referenceKey is already bound keeps its place: the earlier entry is put
        // back and the newcomer gets an invalid handle, so duplicates are rejected.
        val oldWrapper = this.wrapperTable.put(bindKey, cameraWrapper)
        if (oldWrapper != null) {
            this.wrapperTable.put(bindKey, oldWrapper)
            return Handle.INVALID
        }
        else {
            // The wrapper is visible in wrapperTable at once, but its onBindWrapper and onBind
            // calls wait in bindingWrappers until bindWrappersOperation runs or a caller forces
            // binding.
            val handle = WrapperHandle(cameraWrapper)
            this.wrapperTable.put(bindKey, cameraWrapper)
            this.bindingWrappers[bindKey] = cameraWrapper
            this.bindWrappersOperation.schedule()
            return handle
        }
    }

    /**
     * Bind wrappers to this instance.
     */
    @AccessOnDependencyThread
    private fun bindWrappers() {
        // check pending binding wrappers
        if (this.bindingWrappers.isEmpty())
            return

        // collect wrappers
        val wrappers = this.bindingWrappers.values.toTypedArray()
        // The queue is copied and cleared before any callback runs, so a wrapper bound from inside
        // an onBind goes into the queue for a later pass instead of changing the map being read.
        val profileTime = CameraCore.FEATURE_PROFILE_WRAPPER_BINDING.isTrue
        this.bindingWrappers.clear()

        // bind wrappers
        wrappers.forEach { wrapper ->
            // profile
            val elapsedTime = if (profileTime)
                    SystemClock.elapsedRealtimeNanos()
                else
                    0L

            // invoke event
            if (CameraCore.FEATURE_TRACE_WRAPPER_BINDING.isTrue)
                Log.t(TAG, "bindWrappers() - Bind $wrapper")
            // onBindWrapper lets the subclass react before the wrapper's own onBind runs.
            this.onBindWrapper(wrapper)
            (wrapper as CameraWrapper<Camera>).onBind(this)

            // profile
            if (profileTime) {
                val period = SystemClock.elapsedRealtimeNanos() - elapsedTime
                accumulatedWrapperBindingTimeNano += period
                Log.p(TAG, "bindWrappers() - Wrapper: $wrapper, time: ${period / 1000L} us")
            }
        }
    }

    /**
     * Bind all pending wrappers immediately.
     */
    @AccessOnDependencyThread
    private fun bindWrappersImmediately() {
        // check dependency thread
        if (!this.isDependencyThread) {
            // Off the dependency thread the call is sent there and waited on with a 5000 ms
            // argument; if invoke returns false it only logs, and the caller continues without the
            // wrappers having been bound.
            if (!this.dispatcher.invoke(5000) { this.bindWrappersImmediately() })
                Log.e(TAG, "bindWrappersImmediately() - Failed to wait for dependency thread")
            return
        }

        // bind pending wrapper immediately
        if (!this.bindingWrappers.isEmpty()) {
            if (CameraCore.FEATURE_TRACE_WRAPPER_BINDING.isTrue)
                Log.t(TAG, "bindWrappersImmediately()")
            // The queue is drained through the operation itself, passing false, rather than by
            // calling bindWrappers directly.
            this.bindWrappersOperation.invoke(false)
        }
    }

    /**
     * Create camera interfaces.
     *
     * @param policy Policy.
     */
    @AccessOnDependencyThread
    private fun createInterfaces(policy: CameraInterfaceBuilder.CreationPolicy) {
        // Runs each pending builder whose creationPolicy equals the given policy; builders with
        // other policies stay for their own pass.
        Log.d(TAG, "createInterfaces() - Policy: $policy")
        val profileTime = CameraCore.FEATURE_PROFILE_INTERFACE_CREATION.isTrue
        // count includes only builders that returned an instance and is used only in the closing
        // log line.
        var count = 0

        // collect builders
        val builders = this.cameraInterfaceBuilders.toTypedArray()

        // build instances
        builders.forEach { builder ->
            // check policy
            if (builder.creationPolicy != policy)
                return@forEach

            // remove builder
            this.cameraInterfaceBuilders.remove(builder)

            // build instance
            val clazz = builder.cameraClass as Class<Camera>
            // The builder was removed before it runs, so a builder that throws or returns null is
            // not tried again by this policy.
            var instance: Camera?
            val elapsedTime = if (profileTime)
                    SystemClock.elapsedRealtimeNanos()
                else
                    0L
            try {
                if (CameraCore.FEATURE_TRACE_INTERFACE_CONVERSION.isTrue)
                    Log.t(TAG, "createInterfaces() - Building interface ${clazz.simpleName} by $id")
                // Errors while building are logged and treated as a null instance. The result is
                // then cached under the builder's own cameraClass, and a cached null makes
                // asInterface answer that class as unsupported without trying again.
                instance = builder.build(this)
            }
            catch (ex: Throwable) {
                Log.e(TAG, "createInterfaces() - Failed to build interface ${clazz.simpleName} by $id", ex)
                instance = null
            }
            if (profileTime) {
                val period = SystemClock.elapsedRealtimeNanos() - elapsedTime
                accumulatedWrapperCreationTimeNano += period
                Log.p(TAG, "createInterfaces() - Interface: ${clazz.simpleName}, instance: $instance, time: ${period / 1000} us")
            }

            // add interface
            this.cameraInterfaces[clazz] = instance

            // increase count
            if (instance != null)
                ++count
        }

        // complete
        Log.d(TAG, "createInterfaces() - $count instance(s) created")
    }

    /**
     * Starts a capture only from READY capture state with preview parameters present. It moves
     * capture state to STARTING, creates the CaptureHandle that tracks this capture, opens a
     * 'PrepareCapture' preparation action and asks the subclass to prepare. Closing the
     * preparation actions leads through completeCapturePreparationAction to
     * completePreparingCapturing, which sends the capture to the device thread.
     */
    @AccessOnDependencyThread
    override fun capture(params: Camera.CaptureParams): Handle {
        // check state
        this.verifyAccess()
        if (this[Camera.PROP_CAPTURE_STATE] != Camera.CaptureState.READY) {
            Log.e(TAG, "capture() - Current capture state is ${this[Camera.PROP_CAPTURE_STATE]}")
            return Handle.INVALID
        }
        val previewParams = this.previewParams
        if (previewParams == null) {
            Log.e(TAG, "capture() - No preview parameters")
            return Handle.INVALID
        }

        // check parameters
        if (!params.isValid) {
            Log.e(TAG, "capture() - Invalid parameter")
            return Handle.INVALID
        }

        if (params.isMultiPictureShot && !this.isMultiPictureCaptureSupported) {
            Log.e(TAG, "capture() - Multi-picture capture is unsupported")
            return Handle.INVALID
        }

        // set capture status
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.STARTING)) {
            // A false result from setReadOnlyAndCheckFinalValue is treated as the start being
            // interrupted, and no capture handle is created.
            Log.w(TAG, "capture() - Interrupted")
            return Handle.INVALID
        }
        // The handle holds a new CaptureParams built from the caller's, and isCurrentCaptureParams
        // compares against this instance by identity, so the caller's own object never matches.
        val captureHandle = CaptureHandle(Camera.CaptureParams(params)).also { this.captureHandle = it }

        // clear capture error
        this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.NONE)

        // perform preparation action
        val preparationHandle = this.performCapturePreparationAction("PrepareCapture")
        // An invalid preparation handle ends the attempt; UNKNOWN is set as capture error unless a
        // more specific error was already reported.
        if (preparationHandle.isInvalid) {
            Log.w(TAG, "capture() - Failed to perform preparation action")
            this.captureHandle = null
            if (this[Camera.PROP_CAPTURE_ERROR] == Camera.CaptureError.NONE)
                this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)
            return Handle.INVALID
        }

        // prepare
        try {
            Log.w(TAG, "capture() - Prepare")
            // IN_PROGRESS leaves closing preparationHandle to the subclass; with SUCCEEDED the
            // core closes it through a posted task, so completion runs after capture() has
            // returned. In both cases isPreparing marks that completePreparingCapturing is still
            // expected.
            when (this.onPrepareCapturing(preparationHandle, previewParams, captureHandle.params)) {
                OperationResult.IN_PROGRESS -> captureHandle.isPreparing = true
                OperationResult.SUCCEEDED -> {
                    // complete preparation action asynchronously
                    this.dispatcher.post(DispatcherPriority.SEND, 0) { preparationHandle.close() }
                    captureHandle.isPreparing = true
                }
                else -> {
                    Log.e(TAG, "capture() - Failed to prepare")

                    // complete preparation action
                    this.captureHandle = null
                    // Closing with FLAG_FAILED reaches completeCapturePreparationAction, which
                    // returns at once because captureHandle was cleared on the line before.
                    preparationHandle.close(CameraCore.FLAG_FAILED)
                    if (this[Camera.PROP_CAPTURE_ERROR] == Camera.CaptureError.NONE)
                        this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)
                    // Both the failure result and the exception path below reset the state to
                    // READY.
                    if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.READY))
                        Log.w(TAG, "capture() - Capture Interrupted, reset state failed")
                    return Handle.INVALID
                }
            }
        }
        catch (ex: Throwable) {
            // An exception from onPrepareCapturing gets the same clean-up as a failed result.
            Log.e(TAG, "capture() - Error occurred while preparing", ex)

            // complete preparation action
            this.captureHandle = null
            preparationHandle.close(CameraCore.FLAG_FAILED)
            if (this[Camera.PROP_CAPTURE_ERROR] == Camera.CaptureError.NONE)
                this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)
            if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.READY))
                Log.w(TAG, "capture() - Capture Interrupted, reset state failed")

            // complete
            return Handle.INVALID
        }

        // complete
        return captureHandle
    }

    /**
     * Checks whether multi-picture capture should be supported or not and update property.
     */
    @AccessOnDependencyThread
    private fun checkMultiPictureCaptureSupporting() {
        // Multi-picture capture counts as supported exactly when no disabling handle is open.
        this.setReadOnly(Camera.PROP_IS_MULTI_PICTURE_CAPTURE_SUPPORTED, this.multiPictureCaptureDisablingHandles.isEmpty())
    }

    /**
     * Close camera.
     */
    @AccessOnDependencyThread
    override fun close() {
        // check state
        this.verifyAccess()
        // Only OPENING, OPENED and ERROR go on to close; CLOSED returns silently, and any other
        // state, such as CLOSING, only logs.
        var isOpening = false
        val state = this.state
        when (state) {
            Camera.State.OPENING -> {
                Log.w(TAG, "close() - Close when opening")
                isOpening = true
            }
            Camera.State.OPENED,
            Camera.State.ERROR -> { }
            Camera.State.CLOSED -> return
            else -> {
                Log.w(TAG, "close() - Current state is $state")
                return
            }
        }

        // close
        Log.w(TAG, "close() - Close '$rawId'")
        // Close order: bind pending wrappers, end any capture, drop a pending preview preparation,
        // record and clear the preview state, mark CLOSING, and only then hand the device to the
        // camera device thread.
        this.bindWrappersImmediately()
        this.stopCapturingForStoppingPreview()
        this.isPreparingStartingPreview = false
        // Recorded for onDeviceClosed, because preview state is forced to UNAVAILABLE just below.
        this.previewStateWhenClosing = this.get(Camera.PROP_PREVIEW_STATE)
        this.updatePreviewStateOperation.cancel()
        // onPreviewStopped runs only if the preview state really changed; with the state now
        // UNAVAILABLE it passes its own state check and releases preview resources.
        if (this.setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.UNAVAILABLE)) {
            this.previewParams?.let { previewParams ->
                this.onPreviewStopped(previewParams)
                this.previewParams = null
            }
        }
        this.setReadOnly(Camera.PROP_IS_PREVIEW_RECEIVED, false)
        this.setReadOnly(Camera.PROP_STATE, Camera.State.CLOSING)
        val device = this.device
        var isNoDevice = false
        if (device == null) {
            if (!isOpening) {
                Log.w(TAG, "close() - No device to close, RAW ID : '$rawId', skip closing")
                isNoDevice = true
            }
            else
                Log.w(TAG, "close() - No device to close, RAW ID : '$rawId'")
        }
        // The device is closed on the camera device thread; completeClosingDevice is called there
        // only when onCloseDevice did not return IN_PROGRESS, otherwise the subclass calls it once
        // the close finishes.
        if (!isNoDevice) {
            // close device on camera device thread
            val closeAction = {
                if (this.closeDeviceSafely(device as TDevice) != OperationResult.IN_PROGRESS)
                    this.completeClosingDevice(device as TDevice)
            }
            // A return of 0 from post is treated as failure; onDeviceCloseCompleted is then posted
            // with a null device, as is done when there is no device to close.
            if (CameraDeviceThread.current().dispatcher.post(closeAction) == 0L) {
                Log.e(TAG, "close() - Failed to start closing camera device '$rawId'")
                this.dispatcher.post(DispatcherPriority.SEND, null, this::onDeviceCloseCompleted as (Any?) -> Unit)
            }
        }
        else
            this.dispatcher.post(DispatcherPriority.SEND, null, this::onDeviceCloseCompleted as (Any?) -> Unit)

        // notify camera closing
        this.forEachWrapper(CameraStateReceiver::class.java) { receiver: CameraStateReceiver<*> ->
            receiver.onClosing()
            // Returning true from the action keeps forEachWrapper going through every
            // CameraStateReceiver.
            true
        }
    }

    /**
     * Close camera device and catch any error.
     */
    @AccessOnCameraDeviceThread
    internal fun closeDeviceSafely(device: TDevice): OperationResult =
            try {
                // Any throwable from onCloseDevice becomes FAILED, which the close paths handle
                // like SUCCEEDED: closing completes at once, and only IN_PROGRESS defers
                // completion.
                Log.w(TAG, "closeDeviceSafely() - Close camera device '$rawId' [start]")
                val result = this.onCloseDevice(device)
                Log.w(TAG, "closeDeviceSafely() - Close camera device '$rawId' [end]")
                result
            } catch (ex: Throwable) {
                Log.e(TAG, "closeDeviceSafely() - Unhandled error occurred while close camera device '$rawId'", ex)
                OperationResult.FAILED
            }

    /**
     * Capture action handle.
     */
    private inner class CaptureActionHandle(val actionName: String) : Handle("CaptureAction-$actionName") {
        /**
         * Complete handle.
         */
        fun complete() {
            // Used by dropCaptureActions to end actions that are being discarded along with their
            // capture.
            closeDirectly()
        }

        /**
         * Called when closing handle.
         */
        override fun onClose(flags: Int) {
            // Reports the end of one capture action; FLAG_FAILED in flags marks it as failed.
            this@AbstractCameraCore.completeCaptureAction(this, flags)
        }
    }

    /**
     * Handle for capture preparation action.
     *
     */
    private inner class CapturePreparationActionHandle// Public constructor.
    (
            /**
             * Get name of current action.
             */
            val actionName: String) : Handle("CapturePreparationAction-$actionName") {

        /**
         * Complete capture preparation action explicitly.
         */
        fun complete() {
            // Used by dropCapturePreparationActions to end preparation actions that are being
            // discarded.
            closeDirectly()
        }

        override fun onClose(flags: Int) {
            this@AbstractCameraCore.completeCapturePreparationAction(this, flags)
        }
    } // CapturePreparationActionHandle

    // Complete capture action
    @AccessOnDependencyThread
    private fun completeCaptureAction(handle: CaptureActionHandle, flags: Int) {
        this.verifyAccess()
        // No current capture means this action outlived its capture, so there is nothing to
        // complete.
        val captureHandle = this.captureHandle ?: return
        val actionHandles = captureHandle.captureActionHandles
        // A handle already dropped or belonging to an earlier capture is not in the set and is
        // ignored. A failure ends the capture as FAILED at once, even with other actions still
        // open, while success completes it only when the last action is removed.
        if (!actionHandles.remove(handle))
            return
        if ((flags and CameraCore.FLAG_FAILED) != 0) { // Failed
            Log.e(TAG, "completeCaptureAction() - \'${handle.actionName}\' failed, ${actionHandles.size} remains")
            // completeCapturing is posted rather than called, so it runs on a later dispatcher
            // turn after this close has finished.
            this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completeCapturing)
        } else { // Succeeded
            Log.d(TAG, "completeCaptureAction() - \'${handle.actionName}\' completed, ${actionHandles.size} remains")
            if (!actionHandles.isEmpty()) // Still has capture actions
                return

            // Complete capturing
            this.dispatcher.post(captureHandle, OperationResult.SUCCEEDED, this::completeCapturing)
        }
    }

    // Complete capture preparation action
    @AccessOnDependencyThread
    private fun completeCapturePreparationAction(handle: CapturePreparationActionHandle, flags: Int) {
        this.verifyAccess()
        val captureHandle = this.captureHandle ?: return
        val actionHandles = captureHandle.capturePreparationActionHandles
        // Same counting as completeCaptureAction, for preparation actions: a failure ends
        // preparation as FAILED at once, and success waits for the last preparation action and is
        // then posted with SEND priority.
        if (!actionHandles.remove(handle))
            return
        if ((flags and CameraCore.FLAG_FAILED) != 0) { // Failed
            Log.e(TAG, "completeCapturePreparationAction() - \'${handle.actionName}\' failed, ${actionHandles.size} remains")
            this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completePreparingCapturing)
        } else { // Succeeded
            Log.d(TAG, "completeCapturePreparationAction() - \'${handle.actionName}\' completed, ${actionHandles.size} remains")
            if (!actionHandles.isEmpty()) // Still has capture preparation actions
                return

            // Complete preparing capturing
            this.dispatcher.post(DispatcherPriority.SEND, captureHandle, OperationResult.SUCCEEDED, this::completePreparingCapturing)
        }
    }

    // Complete capturing capture
    @AccessOnDependencyThread
    private fun completeCapturing(captureHandle: CaptureHandle, result: OperationResult) {
        // check capture handle
        if (this.captureHandle != captureHandle) {
            Log.e(TAG, "completeCapturing() - Invalid capture handle")
            return
        }

        // check capture state
        val captureState: Camera.CaptureState? = this.get(Camera.PROP_CAPTURE_STATE)
        // Completion is accepted from STARTING, CAPTURING and STOPPING; any other capture state
        // means the capture already ended, so the call is ignored.
        when (captureState) {
            Camera.CaptureState.STARTING -> if (captureHandle.isPreparing)  // Preparing for capture
                Log.w(TAG, "completeCapturing() - Complete while preparing")
            else
                Log.w(TAG, "completeCapturing() - Complete while starting")
            Camera.CaptureState.CAPTURING -> Log.v(TAG, "completeCapturing()")
            Camera.CaptureState.STOPPING -> {}
            else -> return
        }

        // drop capture preparation actions
        this.dropCapturePreparationActions(captureHandle)

        // drop capture actions
        this.dropCaptureActions(captureHandle)

        // update state
        captureHandle.isPreparing = false
        // Moving to STOPPING before onCaptureCompleted makes performCaptureAction and
        // performCapturePreparationAction refuse new actions for this capture.
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.STOPPING)) {
            // interrupted
            Log.w(TAG, "completeCapturing() - Interrupted")
            return
        }

        // notify capture completion
        this.onCaptureCompleted(captureHandle.params, result)

        // update capture state
        this.updateCaptureStateOperation.cancel()
        // With the default onReleaseCaptureResources, captureHandle is already null here, so
        // updateCaptureState derives the state from preview state alone, for example READY while
        // preview runs and onCheckCanCapture allows it.
        this.updateCaptureState()
    }

    // Complete closing device
    @ThreadSafe
    fun completeClosingDevice(device: TDevice?) {
        // Callable from any thread; off the dependency thread the completion is posted there with
        // SEND priority.
        if (this.isDependencyThread) {
            this.onDeviceCloseCompleted(device)
        } else {
            this.dispatcher.post(DispatcherPriority.SEND, device, this::onDeviceCloseCompleted)
        }
    }

    // Complete opening device
    @ThreadSafe
    protected fun completeOpeningDevice(device: TDevice?, error: Camera.Error? = null) {
        // Callable from any thread once opening ends; a null device means opening failed, and
        // error, when given, becomes PROP_ERROR in onDeviceOpenFailed.
        if (this.isDependencyThread) {
            onDeviceOpenCompleted(device, error)
        } else {
            this.dispatcher.post(DispatcherPriority.SEND, device, error, this::onDeviceOpenCompleted)
        }
    }

    // Complete preparing capturing
    @AccessOnDependencyThread
    private fun completePreparingCapturing(captureHandle: CaptureHandle, result: OperationResult) {
        // Runs once preparation ends. The result is ignored unless capture state is still
        // STARTING, the handle is still the current capture and it is still preparing, so a
        // preparation finishing after a stop or for an older capture changes nothing.
        this.verifyAccess()

        // check capture state
        if (this.get(Camera.PROP_CAPTURE_STATE) != Camera.CaptureState.STARTING) {
            Log.w(TAG, "completePreparingCapturing() - Capture state is ${this.get(Camera.PROP_CAPTURE_STATE)}")
            return
        }

        // check capture handle
        if (this.captureHandle != captureHandle) {
            Log.e(TAG, "completePreparingCapturing() - Not current capture")
            return
        }

        // check preparation state
        if (!captureHandle.isPreparing) {
            Log.w(TAG, "completePreparingCapturing() - Not preparing")
            return
        }

        // update state
        captureHandle.isPreparing = false

        // check result
        if (result != OperationResult.SUCCEEDED) { // Preparing failed
            // Failed preparation releases the capture resources and asks
            // updateCaptureStateOperation to recompute the capture state; onCaptureCompleted is
            // not called on this path.
            Log.e(TAG, "completePreparingCapturing() - Failed to prepare")
            this.onReleaseCaptureResources(captureHandle.params)
            this.updateCaptureStateOperation.invoke()
            return
        }

        // perform action after preparation
        if (this.onCapturePrepared(captureHandle.params) != OperationResult.SUCCEEDED) {
            Log.e(TAG, "completePreparingCapturing() - Failed to perform action after preparation")
            this.onReleaseCaptureResources(captureHandle.params)
            this.updateCaptureStateOperation.invoke()
            return
        }

        // perform capture action
        val device = this.device
        // A 'Capture' action is opened before onCapture runs, so the capture cannot complete until
        // that action is closed by the device-thread task or by the subclass.
        val handle = this.performCaptureAction("Capture")
        if (handle.isInvalid) {
            Log.e(TAG, "completePreparingCapturing() - Failed to perform capture action")
            this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completeCapturing)
        } else if (device == null) {
            Log.e(TAG, "completePreparingCapturing() - No camera device")
            this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completeCapturing)
        } else {
            // CAPTURING is set only after the device thread accepted the task; each failure on
            // this path ends the capture through a posted completeCapturing with FAILED.
            if (CameraDeviceThread.current().dispatcher.post(this.completePreparingCapturingRunnable(handle, device, captureHandle)) != 0L) {
                this.updateCaptureStateOperation.cancel()
                this.setReadOnly(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.CAPTURING)
            } else {
                Log.e(TAG, "completePreparingCapturing() - Failed to post to camera device thread")
                this.dispatcher.post(captureHandle, OperationResult.FAILED, this::completeCapturing)
            }
        }
    }

    // Complete preparing starting preview
    // Build the action which sends capture on camera device thread after preparation; the capture
    // action handle is closed on dependency thread once capturing has been started or has failed.
    private fun completePreparingCapturingRunnable(handle: Handle, device: TDevice, captureHandle: CaptureHandle): () -> Unit = {
        val result = try {
            // Runs on the camera device thread. SUCCEEDED closes the capture action, and failure
            // or an exception closes it with FLAG_FAILED, both posted to the dependency thread;
            // IN_PROGRESS leaves closing to the subclass, which received the handle.
            this.onCapture(handle, device, captureHandle.params)
        } catch (e: Throwable) {
            Log.e(TAG, "completePreparingCapturing() - Unhandled error occurred while capturing", e)
            OperationResult.FAILED
        }
        when (result) {
            OperationResult.IN_PROGRESS -> {}
            OperationResult.SUCCEEDED -> this.dispatcher.post(DispatcherPriority.SEND) { handle.close() }
            else -> {
                Log.e(TAG, "completePreparingCapturing() - Failed to capture")
                this.dispatcher.post(DispatcherPriority.SEND) { handle.close(CameraCore.FLAG_FAILED) }
            }
        }
    }

    // Build the action which starts preview on camera device thread after preparation.
    private fun completePreparingStartingPreviewRunnable(device: TDevice, params: Camera.PreviewParams): () -> Unit =
        StartPreviewTask(this, device, params)

    @AccessOnDependencyThread
    protected fun completePreparingStartingPreview(params: Camera.PreviewParams, result: OperationResult) {
        // Second step of startPreview, called with the preparation result. It is ignored unless
        // preview is still STARTING and preparation is still pending, and both stopPreview and
        // close clear that pending flag.
        this.verifyAccess()

        // check preview state
        if (this.get(Camera.PROP_PREVIEW_STATE) != OperationState.STARTING) {
            Log.w(TAG, "completePreparingStartingPreview() - Preview state is ${this.get(Camera.PROP_PREVIEW_STATE)}")
            return
        }

        // check preparation state
        if (!this.isPreparingStartingPreview) {
            Log.w(TAG, "completePreparingStartingPreview() - Not preparing")
            return
        }

        // update state
        this.isPreparingStartingPreview = false

        // check result
        if (result != OperationResult.SUCCEEDED) {
            // Failed preparation releases preview resources, forgets the parameters and leaves
            // preview in ERROR.
            Log.e(TAG, "completePreparingStartingPreview() - Failed to prepare starting preview")
            this.onReleasePreviewResources(params)
            this.previewParams = null
            this.setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.ERROR)
            return
        }

        // start previewing on device thread
        val device = this.device
        if (device != null) {
            // On success the device thread runs a StartPreviewTask built from this core, the
            // device and the parameters; meanwhile capture state is recomputed, which gives
            // PREPARING while preview is STARTING if onCheckCanCapture allows it.
            if (CameraDeviceThread.current().dispatcher.post(this.completePreparingStartingPreviewRunnable(device, params)) != 0L) {
                this.updateCaptureStateOperation.schedule()
            } else {
                Log.e(TAG, "completePreparingStartingPreview() - Failed to post to device thread")
                this.completeStartingPreview(params, OperationResult.FAILED)
            }
        } else {
            Log.e(TAG, "completePreparingStartingPreview() - No camera device")
            this.completeStartingPreview(params, OperationResult.FAILED)
        }
    }

    // Protected fields
    final override val core: CameraCore
        get() = this

    /**
     * Complete starting preview with given result.
     */
    @ThreadSafe
    internal fun completeStartingPreview(params: Camera.PreviewParams, result: OperationResult) {
        // Callable from any thread; the result is handled on the dependency thread by
        // onPreviewStartCompleted.
        if (this.isDependencyThread)
            this.onPreviewStartCompleted(params, result)
        else
            this.dispatcher.post(DispatcherPriority.SEND, params, result, this::onPreviewStartCompleted)
    }

    /**
     * Complete stopping capture with given result.
     */
    @ThreadSafe
    protected fun completeStoppingCapturing(params: Camera.CaptureParams, result: OperationResult) {
        // switch to dependency thread
        if (!this.isDependencyThread) {
            // The call re-posts itself to the dependency thread, then accepts only the current
            // capture, matched by params identity, while capture state is STOPPING.
            this.dispatcher.post(params, result, this::completeStoppingCapturing)
            return
        }

        // check state
        val captureHandle = this.captureHandle
        if (captureHandle == null) {
            Log.w(TAG, "completeStoppingCapturing() - No capture handle")
            return
        }
        if (captureHandle.params !== params) {
            Log.w(TAG, "completeStoppingCapturing() - Not current capture")
            return
        }
        if (get(Camera.PROP_CAPTURE_STATE) != Camera.CaptureState.STOPPING)
            return

        Log.v(TAG, "completeStoppingCapturing() - $result")

        // wait for pending capture actions
        if (captureHandle.captureActionHandles.isNotEmpty()) {
            // Completion waits while capture actions are still open; when the last one closes,
            // completeCaptureAction posts completeCapturing, which then finishes the capture with
            // the actions' result.
            Log.w(TAG, "completeStoppingCapturing() - Waiting for ${captureHandle.captureActionHandles.size} capture action(s)")
            return
        }

        // complete
        this.onCaptureCompleted(params, result)
        this.updateCaptureStateOperation.cancel()
        this.updateCaptureState()
    }

    /**
     * Complete stopping preview.
     */
    @ThreadSafe
    protected fun completeStoppingPreview(params: Camera.PreviewParams) {
        // The identity check runs on the calling thread before posting, so a stop reported for
        // replaced parameters is dropped early; onPreviewStopCompleted checks for STOPPING again.
        if (!this.isCurrentPreviewParams(params)) {
            Log.w(TAG, "completeStoppingPreview() - Not current preview")
            return
        }
        if (this.isDependencyThread)
            this.onPreviewStopCompleted(params)
        else
            this.dispatcher.post(DispatcherPriority.SEND, params, this::onPreviewStopCompleted)
    }

    /**
     * Check whether given camera wrapper is bound to this camera.
     */
    @AccessOnDependencyThread
    protected fun containsCameraWrapper(cameraWrapper: CameraWrapper<*>): Boolean {
        // ConcurrentHashMap.contains tests values, so this looks for the wrapper object among the
        // bound wrappers rather than by key.
        return this.wrapperTable.contains(cameraWrapper)
    }

    /**
     * Continue stopping preview, stop preview on device thread if needed.
     */
    @AccessOnDependencyThread
    private fun continueStoppingPreview(needStopPreview: Boolean) {
        // check state
        if (this.previewState != OperationState.STOPPING) {
            // Second step of stopping preview, run once no capture blocks it. It refuses unless
            // preview is STOPPING and no device stop is already in flight, then ends any capture
            // and sends onStopPreview to the device thread.
            Log.w(TAG, "continueStoppingPreview() - Preview state is $previewState")
            return
        }
        if (this.isStoppingPreview) {
            Log.w(TAG, "continueStoppingPreview() - Already stopping preview")
            return
        }
        // Missing parameters are logged but do not stop the call: capture is still ended, and the
        // device stop is skipped because there are no parameters to pass.
        val params = this.previewParams ?: run {
            Log.e(TAG, " continueStoppingPreview() - No preview parameters")
            null
        }

        // stop capturing first
        this.isStoppingPreview = true
        // isStoppingPreview is set before capture is ended because ending it reaches
        // onReleaseCaptureResources, whose posted continuation checks this flag and then does
        // nothing.
        this.stopCapturingForStoppingPreview()

        // stop preview on device thread
        val device = this.device
        if (needStopPreview && device != null) {
            if (params != null)
                this.onPreparingStoppingPreview(params)
            val r = {
                try {
                    if (params != null) {
                        Log.v(TAG, "continueStoppingPreview() - Stop preview")
                        // IN_PROGRESS leaves calling completeStoppingPreview to the subclass; any
                        // other result, or an exception, completes the stop right away.
                        if (this.onStopPreview(device, params) != OperationResult.IN_PROGRESS)
                            this.completeStoppingPreview(params)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "continueStoppingPreview() - Unhandled error occurred while stopping preview", e)
                    if (params != null)
                        this.completeStoppingPreview(params)
                }
            }
            if (CameraDeviceThread.current().dispatcher.post(r) == 0L)
                Log.e(TAG, "continueStoppingPreview() - Failed to post to device thread")
        } else {
            // Reached without a device, or when stopPreview passed false because preview was
            // already STOPPING; nothing is sent and the flag is cleared again.
            Log.d(TAG, "continueStoppingPreview() - No need to stop preview")
            this.isStoppingPreview = false
        }
    }

    /**
     * Disable multi-picture capture until returned handle get closed.
     *
     * @param flags Flags.
     * @return Handle to disable multi-picture capture.
     */
    @AccessOnDependencyThread
    override fun disableMultiPictureCapture(flags: Int): Handle {
        // Each call adds its own handle; multi-picture capture stays unsupported until every such
        // handle is closed, and each close reaches enableMultiPictureCapture.
        verifyAccess()
        return SimpleHandle("DisableMultiPictureCapture") { handle: Handle -> this.enableMultiPictureCapture(handle) }.also { handle ->
            this.multiPictureCaptureDisablingHandles.add(handle)
            this.checkMultiPictureCaptureSupportingOperation.invoke()
        }
    }

    /**
     * Disable preview callback
     */
    @AccessOnDependencyThread
    final override fun disablePreviewFrameCallback(): Handle {
        // The supported flag is recomputed before returning, so
        // PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED is false once this call returns.
        verifyAccess()
        return PreviewFrameCallbackDisablingHandle().also {
            this.previewFrameCallbackDisablingHandles.add(it)
            this.updatePreviewFrameCBSupportingStateOperation.cancel()
            this.updatePreviewFrameCBSupportingState()
        }
    }

    final override val distortionCorrectionModes
        get() = this.cameraInfo.distortionCorrectionModes

    /**
     * Drop all capture actions
     */
    @AccessOnDependencyThread
    private fun dropCaptureActions(captureHandle: CaptureHandle) {
        // check state
        if (captureHandle.captureActionHandles.isEmpty())
            return

        // drop all
        for (handle in captureHandle.captureActionHandles) {
            // Each remaining action is completed and the set is then cleared, so none of them
            // counts toward completing the capture afterwards.
            Log.w(TAG, "dropCaptureActions() - Drop ${handle.actionName}")
            handle.complete()
        }
        captureHandle.captureActionHandles.clear()
    }

    /**
     * Drop all capture preparation actions
     */
    @AccessOnDependencyThread
    private fun dropCapturePreparationActions(captureHandle: CaptureHandle) {
        // check state
        if (captureHandle.capturePreparationActionHandles.isEmpty())
            return

        // drop all
        for (handle in captureHandle.capturePreparationActionHandles) {
            // Same as dropCaptureActions, for preparation actions.
            Log.w(TAG, "dropCapturePreparationActions() - Drop ${handle.actionName}")
            handle.complete()
        }
        captureHandle.capturePreparationActionHandles.clear()
    }

    /**
     * Enable multi-picture capture after [handle] get closed and there is no other handles.
     *
     * @param handle Handle to disable multi-picture capture.
     */
    @AccessOnDependencyThread
    private fun enableMultiPictureCapture(handle: Handle) {
        verifyAccess()

        // Only the close of the last disabling handle leads to support being recomputed; a handle
        // not in the set is ignored.
        if (this.multiPictureCaptureDisablingHandles.remove(handle) && this.multiPictureCaptureDisablingHandles.isEmpty())
            this.checkMultiPictureCaptureSupportingOperation.schedule()
    }

    /**
     * Enable preview frame callback
     */
    @AccessOnDependencyThread
    private fun enablePreviewFrameCallback(handle: PreviewFrameCallbackDisablingHandle) {
        verifyAccess()
        // Only the close of the last disabling handle schedules the recompute, with SEND priority;
        // a handle not in the set is ignored.
        if (this.previewFrameCallbackDisablingHandles.remove(handle) && this.previewFrameCallbackDisablingHandles.isEmpty())
            this.updatePreviewFrameCBSupportingStateOperation.schedule(priority = DispatcherPriority.SEND)
    }

    /**
     * Equality is identity of the core: any Camera whose core is this instance equals it.
     */
    override fun equals(other: Any?) = this === (other as? Camera)?.core

    final override val focalLength
        get() = this.cameraInfo.focalLength

    /**
     * Execute an action for each enabled preview frame callback format.
     */
    @ThreadSafe
    protected fun forEachPreviewFrameCallbackFormat(action: (format: Int) -> Unit) {
        // call action
        for (format in previewFrameCallbackHandles.keys)
            // Formats are the keys of previewFrameCallbackHandles, and a format stays listed while
            // at least one callback for it is registered.
            action(format)
    }

    /**
     * Execute an action for each camera wrapper which is assignable to target [TWrapper].
     *
     * @param wrapperType Target wrapper type.
     * @param action Action to perform.
     */
    @ThreadSafe
    fun <TWrapper : CameraWrapper<*>> forEachWrapper(wrapperType: Class<out TWrapper>, action: (wrapper: TWrapper) -> Boolean) {
        // check profiling feature
        val profileTimeoutMicros = FEATURE_PROFILE_FOR_EACH_WRAPPER_TIMEOUT_MICROS.getLong(0L)
        // The feature value is a threshold in microseconds, and 0 turns profiling off. Example:
        // with 500, a walk taking 1,200,000 ns is 1200 us and is logged with a short stack trace.
        val startTime = if (profileTimeoutMicros > 0) SystemClock.elapsedRealtimeNanos() else 0L

        // bind wrappers immediately
        if (this.isDependencyThread)
            // Binding is forced only on the dependency thread, as in accessWrappers.
            this.bindWrappersImmediately()

        // go through cached binder table
        for (binder in this.wrapperTable.values) {
            // The action returns false to stop the walk early, as the selection methods do once a
            // wrapper has decided.
            if (wrapperType.isAssignableFrom(binder.javaClass))
                if (!action(binder as TWrapper))
                    break
        }

        // checking execution time
        if (startTime > 0) {
            val timeUsed = (SystemClock.elapsedRealtimeNanos() - startTime) / 1000
            if (timeUsed >= profileTimeoutMicros) {
                Log.p(TAG, "forEachWrapper() - Type: ${wrapperType.simpleName}, duration: $timeUsed us")
                Log.printShortStackTrace(TAG)
            }
        }
    }

    /**
     * Execute an action for each camera wrapper which is assignable to target [TWrapper] which can
     * be realized at runtime.
     *
     * @param action Action to perform.
     */
    @ThreadSafe
    protected inline fun <reified TWrapper : CameraWrapper<*>> forEachWrapper(noinline action: (wrapper: TWrapper) -> Boolean) {
        // Reified form: the wrapper class is taken from the type argument.
        this.forEachWrapper(TWrapper::class.java, action)
    }

    @Suppress("UNCHECKED_CAST")
    override fun <TValue> get(key: PropertyKey<TValue>): TValue {
        // The two properties the core keeps itself are read from fields; every other key goes to
        // the base property store.
        return when (key) {
            Camera.PROP_IS_PREVIEW_RECEIVED -> isPreviewReceived as TValue
            Camera.PROP_PREVIEW_STATE -> previewState as TValue
            else -> super.get(key)
        }
    }

    /**
     * Get picture sizes supported by current camera device.
     */
    @AccessOnDependencyThread
    override val pictureSizes: Set<Size>
        get() {
            // Computed once and cached until invalidatePictureSizes; a released camera gets an
            // empty set. The subclass selects first and wrappers may then replace the set, and a
            // failure at either step yields an empty set, which is cached as well.
            this.verifyAccess()
            if (this.isReleased)
                return emptySet()

            return this.supportedPictureSizes ?: run {

                // select picture sizes
                val supportedSizes = HashSet<Size>()
                // Wrappers are bound first so every PictureSizesSelector takes part in the
                // selection.
                this.bindWrappersImmediately()
                if (this.onSelectPictureSizes(supportedSizes) != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "getPictureSizes() - Failed to select picture sizes")
                    return@run emptySet<Size>()
                }

                // select picture sizes by wrappers
                if (this.onSelectPictureSizesByWrappers(supportedSizes) == OperationResult.FAILED) {
                    Log.e(TAG, "getPictureSizes() - Failed to select picture sizes by wrapper")
                    return@run emptySet<Size>()
                }

                // Reached when wrappers returned SUCCEEDED or NONE; NONE keeps the subclass's
                // selection unchanged.
                Log.v(TAG, "getPictureSizes() - Sizes: $supportedSizes")
                supportedSizes.toSet()

            }.also { this.supportedPictureSizes = it }
        }

    /**
     * Handle to access camera.
     */
    private inner class AccessTokenHandle(timeoutMillis: Long, val callback: Function3<Handle, String, Boolean, Unit>) : Handle("CameraAccessToken"), Function3<Handle?, String, Boolean, Unit> {

        // Internal handle
        val internalHandle:Handle? = CameraAccessManager.acquireCameraAccessToken(this@AbstractCameraCore, timeoutMillis, this)

        /**
         * The handle passes itself as the callback to CameraAccessManager: invoke receives the
         * grant result, and closing releases the internal handle through releaseAccessToken.
         */
        override fun onClose(flags: Int) {
            this@AbstractCameraCore.releaseAccessToken(this)
        }

        /**
         * Called back with the result of acquiring the token; the handle and id arguments are not
         * used.
         */
        override fun invoke(handle: Handle?, id: String, tokenAcquired: Boolean) {
            this@AbstractCameraCore.onAccessTokenAcquired(this, tokenAcquired)
        }
    }

    /**
     * Handle for capturing.
     *
     * @property params Capture parameters.
     */
    private inner class CaptureHandle(val params: Camera.CaptureParams) : Handle("Capture") {

        /** Whether capture is preparing or not. */
        var isPreparing: Boolean = false

        /** Handles for capture actions. */
        val captureActionHandles: HashSet<CaptureActionHandle> = HashSet()

        /** Handles for capture preparation actions. */
        val capturePreparationActionHandles: HashSet<CapturePreparationActionHandle> = HashSet()

        /**
         * Complete capturing explicitly.
         */
        fun complete() {
            this.closeDirectly()
        }

        override fun onClose(flags: Int) {
            // Closing stops capturing only while this handle is still the current capture, so
            // closing an older handle has no effect.
            this@AbstractCameraCore.verifyAccess()
            if (this@AbstractCameraCore.captureHandle === this)
                this@AbstractCameraCore.stopCapturing()
        }
    } // CaptureHandle


    final override val hardwareCount: Int
        get() = this.cameraInfo.hardwareCount

    final override val id: String
        get() = this.cameraInfo.id

    final override val isSpecialModeOnly: Boolean
        get() = this.cameraInfo.isSpecialModeOnly

    final override val lensCount: Int?
        get() = this.cameraInfo.lensCount

    final override val lensFacing: CameraInfo.LensFacing
        get() = this.cameraInfo.lensFacing

    final override val lensType: CameraInfo.LensType
        get() = this.cameraInfo.lensType

    @AccessOnDependencyThread
    override fun getPreviewSizes(targetFrameRate: Double): Set<Size> {
        verifyAccess()
        if (isReleased)
            return emptySet()

        // Frame rates are keyed as rate times 100, rounded: 30.0 becomes 3000 and 29.97 becomes
        // 2997, while NaN maps to the null key.
        val frameRateInt = (if (targetFrameRate.isNaN()) null else (targetFrameRate * 100).roundToInt())
        // Each key is computed once and cached, failures included as an empty set, until
        // invalidatePreviewSizes clears the map.
        return supportedPreviewSizes[frameRateInt] ?: run {
            var result: Set<Size>
            val supportedSizes = HashSet<Size>()
            bindWrappersImmediately()
            if (onSelectPreviewSizes(targetFrameRate, supportedSizes) != OperationResult.SUCCEEDED) {
                Log.e(TAG, "getPreviewSizes() - Failed to select preview sizes")
                result = emptySet()
            } else if (onSelectPreviewSizesByWrappers(targetFrameRate, supportedSizes) == OperationResult.FAILED) {
                Log.e(TAG, "getPreviewSizes() - Failed to select preview sizes by wrapper")
                result = emptySet()
            } else {
                // Wrappers returning NONE leave the subclass's sizes as they are; a wrapper
                // returning SUCCEEDED adds its sizes to them.
                Log.v(TAG, "getPreviewSizes() - Frame rate: $targetFrameRate, sizes: $supportedSizes")
                result = supportedSizes.toSet()
            }
            supportedPreviewSizes[frameRateInt] = result
            result
        }
    }

    /**
     * True while any format has at least one registered preview frame callback.
     */
    protected val hasPreviewFrameCallbacks: Boolean
        get() = !this.previewFrameCallbackHandles.isEmpty()

    override fun hashCode(): Int {
        return this.id.hashCode()
    }

    @AccessOnDependencyThread
    override fun invalidateActiveSensorSize() {
        // check state
        this.verifyAccess()
        // The active sensor size may change only while preview is not running; the new size is
        // chosen later by selectActiveSensorSizeOperation.
        if (this.isPreviewActive)
            throw IllegalArgumentException("Cannot invalidate when preview is active")

        this.selectActiveSensorSizeOperation.schedule(DispatcherPriority.SEND)
    }

    @AccessOnDependencyThread
    override fun invalidatePictureSizes() {
        this.verifyAccess()
        // The event is raised only when a cached value is actually dropped, so repeated calls
        // raise nothing.
        if (this.supportedPictureSizes != null) {
            Log.d(TAG, "invalidatePictureSizes()")
            this.supportedPictureSizes = null
            raise(Camera.EVENT_PICTURE_SIZES_INVALIDATED, EventArgs.EMPTY)
        }
    }

    @AccessOnDependencyThread
    override fun invalidatePreviewSizes() {
        this.verifyAccess()
        // Same as invalidatePictureSizes: the event is raised only when cached sizes existed.
        if (!this.supportedPreviewSizes.isEmpty()) {
            Log.d(TAG, "invalidatePreviewSizes()")
            this.supportedPreviewSizes.clear()
            this.raise(Camera.EVENT_PREVIEW_SIZES_INVALIDATED, EventArgs.EMPTY)
        }
    }

    @ThreadSafe
    protected fun invalidatePreviewState(priority: DispatcherPriority = DispatcherPriority.SEND) {
        // Callable from any thread; updatePreviewState runs later through its operation.
        this.updatePreviewStateOperation.schedule(priority)
    }

    override fun isAccessTokenAcquired(handle: Handle): Boolean {
        // Identity check against the single active token handle.
        return this.activeAccessTokenHandle === handle
    }

    @ThreadSafe
    final override fun isCurrentCaptureParams(params: Camera.CaptureParams?): Boolean {
        if (params != null) {
            // Identity, not equality, decides whether parameters belong to the running capture;
            // the handle is read once into a local before comparing.
            val captureHandle = this.captureHandle;
            if (params === captureHandle?.params) {
                return true
            }
        }
        return false
    }

    @ThreadSafe
    final override fun isCurrentPreviewParams(params: Camera.PreviewParams?): Boolean {
        return (params != null && params === this.previewParams)
    }

    /**
     * Callbacks count as disabled while any disabling handle is open or when
     * FEATURE_ENABLE_PREVIEW_FRAME_CB_BY_DEFAULT is false.
     */
    protected val isPreviewFrameCallbackDisabled: Boolean
        get() = (this.previewFrameCallbackDisablingHandles.isNotEmpty() || CameraCore.FEATURE_ENABLE_PREVIEW_FRAME_CB_BY_DEFAULT.isFalse)

    @ThreadSafe
    protected fun notifyCaptureError(params: Camera.CaptureParams, error: Camera.CaptureError) {
        // change to dependency thread
        if (!this.isDependencyThread) {
            // Errors reported from other threads are re-posted here; an error for parameters that
            // are no longer the current capture is dropped.
            this.dispatcher.post(params, error, this::notifyCaptureError)
            return
        }

        // check parameters
        if (!this.isCurrentCaptureParams(params))
            return

        // report error
        this.setReadOnly(Camera.PROP_CAPTURE_ERROR, error);
    }

    @ThreadSafe
    fun notifyError(error: Camera.Error) {
        // report error on dependency thread
        val r: () -> Unit = {
            this.setReadOnly(Camera.PROP_ERROR, error)
        }
        // Set directly on the dependency thread, otherwise posted with SEND priority; a refused
        // post only logs.
        if (this.isDependencyThread) {
            r()
            return
        }
        if (this.dispatcher.post(DispatcherPriority.SEND, r) == 0L)
            Log.e(TAG, "notifyError() - Failed to post to dependency thread")
    }

    @ThreadSafe
    protected fun notifyPreviewFrameCallback(params: Camera.PreviewParams, frame: Image) {
        // get frame on Camera thread
        if (!this.isDependencyThread) {
            // Off the dependency thread the frame is passed on through shareOwnershipOrNull, and
            // the posted call gets releaseFrame true so it releases that shared frame when done.
            // If sharing yields null the frame is skipped, and if posting is refused the shared
            // frame is released here.
            val frameOnCameraThread = frame.shareOwnershipOrNull() ?: return  // OK to ignore async frame
            if (this.dispatcher.post(params, frameOnCameraThread, true, this::notifyPreviewFrameCallback) == 0L) {
                frameOnCameraThread.release();
            }
            return
        }
        this.notifyPreviewFrameCallback(params, frame, false)
    }

    @AccessOnDependencyThread
    private fun notifyPreviewFrameCallback(params: Camera.PreviewParams, frame: Image, releaseFrame: Boolean) {
        // Frames for replaced parameters or an inactive preview are dropped, but the finally block
        // still releases a frame that was shared for this call.
        try {
            // check parameters
            if (!this.isCurrentPreviewParams(params)) {
                Log.w(TAG, "notifyPreviewFrameCallback() - Not current preview params, skip")
                return
            }

            // check preview state
            if (!this.isPreviewActive)
                return

            // update state
            this.setReadOnly(Camera.PROP_IS_PREVIEW_RECEIVED, true)
            // An accepted frame sets PROP_IS_PREVIEW_RECEIVED to true even when callbacks are
            // turned off by the feature or by PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED.
            if (CameraCore.FEATURE_DISABLE_CALLING_PREVIEW_FRAME_CALLBACKS.isTrue)
                return

            // check state
            if (this.get(Camera.PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED) == false)
                // Only an explicit false blocks callbacks; the null value used before preview has
                // started does not.
                return

            // call callbacks
            (this.previewFrameCallbackHandles[frame.format] ?: return).forEach { handle ->
                if (handle.isValid)
                    // Callbacks receive only frames of their registered format, and handles
                    // already closed but still in the list are skipped.
                    handle.callback(this, frame)
            }
        } finally {
            if (releaseFrame)
                frame.release()
        }
    }

    @ThreadSafe
    protected fun notifyPreviewFrameCallback(handle: Handle, frame: Image) {
        // check handle
        @Suppress("UNCHECKED_CAST")
        val callbackHandle = (handle as? AbstractCameraCore<TDevice, TCameraInfo>.PreviewFrameCallbackHandle) ?: return
        if (handle.isInvalid)
            return

        // get frame on Camera thread
        if (!this.isDependencyThread) {
            // Same hand-off to the dependency thread as the parameters-based variant.
            val frameOnCameraThread = (frame.shareOwnershipOrNull() ?: return) // OK to ignore async frame
            if (this.dispatcher.post(callbackHandle, frameOnCameraThread, true, this::notifyPreviewFrameCallback) == 0L)
                frameOnCameraThread.release()
            return
        }
        this.notifyPreviewFrameCallback(callbackHandle, frame, false)
    }

    @AccessOnDependencyThread
    private fun notifyPreviewFrameCallback(handle: PreviewFrameCallbackHandle, frame: Image, releaseFrame: Boolean) {
        // Delivers to one callback handle regardless of format and without the preview parameters
        // check; unlike the other variant it does not set PROP_IS_PREVIEW_RECEIVED.
        try {
            // check preview state
            if (!this.isPreviewActive)
                return

            // check state
            if (CameraCore.FEATURE_DISABLE_CALLING_PREVIEW_FRAME_CALLBACKS.isTrue)
                return

            // check state
            if (this.get(Camera.PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED) == false)
                return

            // call callback
            handle.callback(this, frame)
        } finally {
            if (releaseFrame)
                frame.release()
        }
    }

    /**
     * A token arriving after release, or while another token is active, is given back at once by
     * closing its internal handle, and the caller's callback is told false. Otherwise the handle
     * becomes active only if acquired is true, and the callback receives that result.
     */
    private fun onAccessTokenAcquired(handle: AccessTokenHandle, acquired: Boolean) {
        // check state
        if (this.isReleased) {
            Log.w(TAG, "onAccessTokenAcquired() - Camera has been released")
            Handle.close(handle.internalHandle)
            handle.callback(handle, this.id,false)
            return
        }
        if (this.activeAccessTokenHandle != null) {
            Log.e(TAG, "onAccessTokenAcquired() - Conflict with current handle : ${this.activeAccessTokenHandle}")
            Handle.close(handle.internalHandle)
            handle.callback(handle, this.id,false)
            return
        }

        // save current handle
        Log.v(TAG, "onAccessTokenAcquired() - Handle : $handle, acquired : $acquired")
        if (acquired)
            this.activeAccessTokenHandle = handle

        // report result
        handle.callback(handle, this.id, acquired)
    }

    @AccessOnDependencyThread
    protected open fun onCaptureCompleted(params: Camera.CaptureParams, result: OperationResult) {
        // Default completion sets the shutter back to PREVIEWING if preview has started, sets
        // UNKNOWN for a failure without a specific error, and then releases capture resources,
        // which clears captureHandle.
        Log.w(TAG, "onCaptureCompleted()")

        // update property
        if (this.get(Camera.PROP_PREVIEW_STATE) == OperationState.STARTED)
            this.setReadOnly(Camera.PROP_SHUTTER_STATE, Camera.ShutterState.PREVIEWING)
        if (result == OperationResult.FAILED && this.get(Camera.PROP_CAPTURE_ERROR) == Camera.CaptureError.NONE)
            this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)

        // release resources
        this.onReleaseCaptureResources(params)
    }

    @AccessOnDependencyThread
    protected open fun onCaptureFailed(params: Camera.CaptureParams) {
        // Sets a generic error unless a specific one was already reported.
        if (this.get(Camera.PROP_CAPTURE_ERROR) == Camera.CaptureError.NONE)
            this.setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.UNKNOWN)
    }

    @AccessOnDependencyThread
    protected open fun onCapturePrepared(params: Camera.CaptureParams): OperationResult? {
        // The default accepts every prepared capture; any other result, including null, makes
        // completePreparingCapturing release the capture.
        return OperationResult.SUCCEEDED
    }


    /**
     * Notify that capture is started.
     * @param params Capture parameters.
     */
    @AccessOnDependencyThread
    protected open fun onCaptureStarted(params: Camera.CaptureParams) {
    }

    @AccessOnDependencyThread
    fun onCaptureStartCompleted(params: Camera.CaptureParams?, result: OperationResult?) {
        // Reports for a capture that is no longer current are ignored. On failure the error is set
        // and completeCapturing is posted with FAILED, which drops the capture's actions and ends
        // it.
        val captureHandle = this.captureHandle;
        if (captureHandle == null) {
            return;
        }

        // check parameters
        if (captureHandle.params !== params) {
            return;
        }

        // notify starting
        if (result == OperationResult.SUCCEEDED) {
            onCaptureStarted(params)
        } else {
            onCaptureFailed(params)
            this.dispatcher.post(DispatcherPriority.SEND, captureHandle, OperationResult.FAILED, this::completeCapturing)
        }
    }

    /**
     * Handle event of camera device close completed.
     */
    @AccessOnDependencyThread
    internal fun onDeviceCloseCompleted(device: TDevice?) {
        // Completion counts only while CLOSING and only for the device currently held; a report
        // for another device is ignored.
        if ((this as Camera).state != Camera.State.CLOSING) { // Interrupted
            Log.w(TAG, "onDeviceCloseCompleted() - Current state is ${get(Camera.PROP_STATE)}")
            return
        }
        if (this.device != device) {
            return
        }
        Log.w(TAG, "onDeviceCloseCompleted()")
        // The device is cleared before onDeviceClosed, so overrides already see no device.
        this.device = null
        onDeviceClosed()
        forEachWrapper<CameraStateReceiver<*>> {
            it.onClosed()
            true
        }
    }

    /**
     * Handle event of camera device closed.
     */
    @AccessOnDependencyThread
    protected open fun onDeviceClosed() {
        // preview
        val oldPreviewParams = previewParams
        // Preview that had started, was stopping or had failed goes through onPreviewStopped;
        // parameters of a preview that never got that far are only released.
        when (previewStateWhenClosing) {
            OperationState.STARTED,
            OperationState.STOPPING,
            OperationState.ERROR -> oldPreviewParams?.let { onPreviewStopped(it) }
            else -> oldPreviewParams?.let { onReleasePreviewResources(it) }
        }

        // update state
        setReadOnly(Camera.PROP_CAPTURE_ERROR, Camera.CaptureError.NONE)
        setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.UNAVAILABLE)
        setReadOnly(Camera.PROP_STATE, Camera.State.CLOSED)
        previewParams = null
    }

    /**
     * Handle event of error of camera device.
     */
    @AccessOnDependencyThread
    protected open fun onDeviceError(error: Camera.Error) {
        // update state
        setReadOnly(Camera.PROP_ERROR, error)
        // Device errors move the camera to ERROR, a state from which close() is still accepted.
        setReadOnly(Camera.PROP_STATE, Camera.State.ERROR)
    }

    /**
     * Handle event of camera device open completed.
     */
    @AccessOnDependencyThread
    private fun onDeviceOpenCompleted(device: TDevice?, error: Camera.Error? = null) {

        // check performance
        if (Camera.FEATURE_PROFILE_OPEN_CAMERA.isTrue) {
            // With open profiling on, the interval since deviceOpeningStartCheckPoint is logged;
            // with only preview profiling on, the end point is just marked for
            // onPreviewStartCompleted.
            deviceOpeningEndCheckPoint.check { it.logDuration(TAG, deviceOpeningStartCheckPoint) }
        }
        else if (Camera.FEATURE_PROFILE_START_PREVIEW.isTrue) {
            deviceOpeningEndCheckPoint.check()
        }

        // check current state
        val curState = get(Camera.PROP_STATE)
        // A completion in any state other than OPENING does not keep the device. While CLOSING,
        // the device is closed on the device thread and onDeviceCloseCompleted runs with null,
        // which matches the still-null device field; in other states the device is only closed.
        if (curState != Camera.State.OPENING) { // Interrupted
            Log.w(TAG, "onDeviceOpenCompleted() - Current state is $curState")
            // close device
            when (curState) {
                Camera.State.CLOSING -> {
                    if (device != null) {
                        CameraDeviceThread.current().dispatcher.post {
                            closeDeviceSafely(device)
                            dispatcher.post(null, ::onDeviceCloseCompleted)
                        }
                    }
                    else {
                        Log.w(TAG, "onDeviceOpenCompleted() - No camera device to close")
                        onDeviceCloseCompleted(null)
                    }
                }
                else -> {
                    if (device != null)
                        CameraDeviceThread.current().dispatcher.post(device, ::closeDeviceSafely)
                }
            }
            return
        }
        // A non-null device means success; null, with an optional error, means failure.
        if (device != null) {
            Log.w(TAG, "onDeviceOpenCompleted()")
            this.device = device
            onDeviceOpened()
        }
        else {
            Log.e(TAG, "onDeviceOpenCompleted() - Failed to open device")
            onDeviceOpenFailed(error)
        }
    }

    /**
     * Handle event of camera device opened.
     */
    @AccessOnDependencyThread
    protected open fun onDeviceOpened() {

        // update state
        if (!setReadOnlyAndCheckFinalValue(Camera.PROP_STATE, Camera.State.OPENED)) {
            Log.w(TAG, "onDeviceOpened() - Interrupted")
            return
        }

        // Marks the first preview start after this open, so onPreviewStartCompleted also logs the
        // time since device opening began.
        isFirstPreviewStarting = true

        // notify wrappers
        forEachWrapper<CameraStateReceiver<*>> {
            it.onOpened()
            true
        }

        // update state
        invalidatePreviewState()
    }

    /**
     * Handle event of camera device open failure.
     */
    @AccessOnDependencyThread
    protected open fun onDeviceOpenFailed(error: Camera.Error? = null) {

        // notify
        forEachWrapper<CameraStateReceiver<*>> {
            it.onOpenFailed()
            true
        }

        // update state
        setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.UNAVAILABLE)
        // Preview becomes UNAVAILABLE and the error, when given, is set before the camera state
        // turns to ERROR.
        if (error != null) {
            setReadOnly(Camera.PROP_ERROR, error)
        }
        setReadOnly(Camera.PROP_STATE, Camera.State.ERROR)
    }

    /**
     * Handle event of preview start completed.
     */
    @AccessOnDependencyThread
    private fun onPreviewStartCompleted(params: Camera.PreviewParams, result: OperationResult) {

        // check current state
        if (get(Camera.PROP_PREVIEW_STATE) !== OperationState.STARTING) {
            // Results arriving after preview has left STARTING, for example after stopPreview, are
            // ignored.
            Log.w(TAG, "onPreviewStartCompleted() - Preview state is ${get(Camera.PROP_PREVIEW_STATE)}")
            return
        }

        // check performance
        if (Camera.FEATURE_PROFILE_START_PREVIEW.isTrue) {
            previewStartingEndCheckPoint.check {
                it.logDuration(TAG, previewStartingStartCheckPoint)
                // For the first preview after opening, the span from the start of device opening
                // is logged as well.
                if (isFirstPreviewStarting) {
                    it.logDuration(TAG, deviceOpeningStartCheckPoint)
                }
            }
        }

        // report result
        if (result == OperationResult.SUCCEEDED)
            onPreviewStarted(params)
        else
            onPreviewStartFailed(params)
    }

    /**
     * Handle event of camera preview started.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewStarted(params: Camera.PreviewParams) {

        // check current state
        if (get(Camera.PROP_PREVIEW_STATE) !== OperationState.STARTING)
            return

        // The pending preview-state update is cancelled so it cannot overwrite STARTED; capture
        // state and frame callback support are then scheduled with SEND priority.
        updatePreviewStateOperation.cancel()
        updatePreviewFrameCBSupportingStateOperation.schedule(DispatcherPriority.SEND)
        updateCaptureStateOperation.schedule(DispatcherPriority.SEND)

        // update state
        setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.STARTED)
        setReadOnly(Camera.PROP_SHUTTER_STATE, Camera.ShutterState.PREVIEWING)
    }

    /**
     * Handle event of preview start failure.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewStartFailed(params: Camera.PreviewParams) {

        // check current state
        if (get(Camera.PROP_PREVIEW_STATE) !== OperationState.STARTING)
            return

        // A failed start releases resources, forgets the parameters and leaves preview in ERROR,
        // from which stopPreview still sends a device stop.
        onReleasePreviewResources(params)
        previewParams = null

        // update state
        updatePreviewStateOperation.cancel()
        setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.ERROR)
        updateCaptureStateOperation.schedule()
    }

    /**
     * Handle event of preview stop completed.
     */
    @AccessOnDependencyThread
    private fun onPreviewStopCompleted(params: Camera.PreviewParams) {

        // check current state
        if (get(Camera.PROP_PREVIEW_STATE) !== OperationState.STOPPING)
            return

        onPreviewStopped(params)
    }

    /**
     * Handle event of preview stop.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewStopped(params: Camera.PreviewParams) {

        // check current state
        val curState = get(Camera.PROP_PREVIEW_STATE)
        // Accepts STOPPING from a normal stop and UNAVAILABLE set by close(); any other state
        // means the report is out of date.
        when (curState) {
            OperationState.STOPPING,
            OperationState.UNAVAILABLE -> {
            }
            else -> return
        }

        // Resources are released first, which pops any stopPreview waits; then capture and preview
        // states are recomputed at once, and a preview left in STOPPING is moved to READY.
        onReleasePreviewResources(params)
        previewParams = null

        // update state
        setReadOnly(Camera.PROP_SHUTTER_STATE, Camera.ShutterState.CLOSED)
        updateCaptureStateOperation.cancel()
        updateCaptureState()
        updatePreviewStateOperation.cancel()
        updatePreviewState()
        if (get(Camera.PROP_PREVIEW_STATE) === OperationState.STOPPING) {
            setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.READY)
        }
        setReadOnly(Camera.PROP_IS_PREVIEW_RECEIVED, false)
    }

    /**
     * Release all resources.
     */
    @AccessOnDependencyThread
    override fun onRelease() {
        // Pending wrappers are released first, then the entries of wrapperTable; a wrapper that
        // throws is logged and the loop goes on with the rest, and both maps are emptied before
        // the base release.
        verifyAccess()

        // release binding wrappers
        if (!bindingWrappers.isEmpty()) {
            Log.w(TAG, "onRelease() - Release ${bindingWrappers.size} binding wrapper(s)")
            val wrappers = bindingWrappers.values.toTypedArray()
            for (wrapper in wrappers) {
                try {
                    wrapper.release()
                }
                catch (ex: Throwable) {
                    Log.w(TAG, "onRelease() - Unhandled error occurred while releasing wrapper $wrapper", ex)
                }
            }
            bindWrappersOperation.cancel()
            bindingWrappers.clear()
        }

        // release all wrappers
        if (!wrapperTable.isEmpty()) {
            Log.w(TAG, "onRelease() - Release ${wrapperTable.size} wrapper(s)")
            val wrappers = wrapperTable.values.toTypedArray()
            for (wrapper in wrappers) {
                try {
                    wrapper.release()
                }
                catch (ex: Throwable) {
                    Log.w(TAG, "onRelease() - Unhandled error occurred while releasing wrapper $wrapper", ex)
                }
            }
            wrapperTable.clear()
        }

        // call super
        super.onRelease()
    }

    /**
     * Release resources related to capture.
     */
    @AccessOnDependencyThread
    protected open fun onReleaseCaptureResources(params: Camera.CaptureParams) {
        // Clearing captureHandle ends the capture for every check that reads it. If stopPreview
        // was held back by the capture, the stop is continued on a later turn unless preview has
        // left STOPPING or a device stop is already in flight.
        captureHandle = null
        if (previewState === OperationState.STOPPING) {
            dispatcher.post(DispatcherPriority.SEND) {
                if (previewState !== OperationState.STOPPING || isStoppingPreview) {
                    return@post
                }
                Log.w(TAG, "onReleaseCaptureResources() - Continue stopping preview")
                continueStoppingPreview(true)
            }
        }
    }

    /**
     * Release resources related to preview.
     */
    @AccessOnDependencyThread
    protected open fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Clears the stopping flag and ends every stopPreview wait registered on these parameters
        // by popping its frame.
        isStoppingPreview = false

        val frames = params.extras.remove(EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES)
        if (frames != null) {
            Log.w(TAG, "onReleasePreviewResources() - Pop waiting frames")
            for (frame in frames)
                frame.pop()
        }
    }

    /**
     * Called to select active sensor size.
     */
    @AccessOnDependencyThread
    protected open fun onSelectActiveSensorSize(selectedSize: MutableSize): OperationResult {
        // With distortion correction supported and set to OFF, the pre-correction sensor size is
        // used; in every other case sensorSizeInPixels is used.
        selectedSize.set(when {
            this.isDistortionCorrectionModeSupported &&
                    this[Camera.PROP_DISTORTION_CORRECTION_MODE] == CameraInfo.DistortionCorrectionMode.OFF -> preCorrectionSensorSizeInPixels
            else -> sensorSizeInPixels
        })
        return OperationResult.SUCCEEDED
    }

    /**
     * Called to select active sensor size by camera wrappers.
     * Only implementation of [SensorSizeSelector] will be notified.
     */
    @AccessOnDependencyThread
    protected open fun onSelectActiveSensorSizeByWrappers(selectedSize: MutableSize): OperationResult {
        // The first wrapper answering SUCCEEDED or failing ends the walk; if every wrapper answers
        // NONE, the result stays NONE and selectActiveSensorSize falls back to
        // onSelectActiveSensorSize.
        var result = OperationResult.NONE
        forEachWrapper<SensorSizeSelector<*>> {
            when (it.onSelectActiveSensorSize(selectedSize)) {
                OperationResult.SUCCEEDED -> {
                    result = OperationResult.SUCCEEDED
                    Log.d(TAG, "onSelectActiveSensorSizeByWrappers() - Selected by $it")
                    false
                }
                OperationResult.NONE -> true
                else -> {
                    Log.e(TAG, "onSelectActiveSensorSizeByWrappers() - Failed by $it")
                    result = OperationResult.FAILED
                    false
                }
            }
        }
        return result
    }

    /**
     * Select sizes for picture.
     * This method should be called in dependency thread.
     * @param selectedSizes Set to receive all selected sizes.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onSelectPictureSizesByWrappers(selectedSizes: MutableSet<Size>): OperationResult {
        // select by wrappers
        var result = OperationResult.NONE
        // The first selector not answering NONE decides. It works on a copy seeded with the
        // current sizes, and on SUCCEEDED the copy replaces selectedSizes; NONE clears the copy so
        // the next selector starts fresh. Example: with sizes {A, B}, a selector that removes B
        // and succeeds leaves {A}.
        val tempSizes = HashSet<Size>()
        this.forEachWrapper(PictureSizesSelector::class.java) { selector ->
            // select picture sizes
            tempSizes.addAll(selectedSizes)
            when (selector.onSelectPictureSizes(tempSizes)) {
                OperationResult.NONE -> {
                    tempSizes.clear()
                    return@forEachWrapper true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(TAG, "onSelectPictureSizesByWrappers() - Selected by $selector")
                    selectedSizes.clear()
                    selectedSizes.addAll(tempSizes)
                    result = OperationResult.SUCCEEDED
                }
                else -> {
                    Log.e(TAG, "onSelectPictureSizesByWrappers() - Failed by $selector")
                    result = OperationResult.FAILED
                }
            }

            // complete
            false
        }

        // complete
        return result
    }

    /**
     * Select sizes for preview.
     * This method should be called in dependency thread.
     * @param targetFrameRate Target frame rate to run preview.
     * @param selectedSizes Set to receive all selected sizes.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected open fun onSelectPreviewSizesByWrappers(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult {
        // select by wrappers
        var result = OperationResult.NONE
        // Unlike picture selection, each selector starts from an empty set and its sizes are added
        // to the subclass's, so a wrapper can add sizes but cannot remove any; as there, the first
        // selector not answering NONE ends the walk.
        val tempSizes = HashSet<Size>()
        this.forEachWrapper(PreviewSizesSelector::class.java) { selector ->
            // select preview sizes
            when (selector.onSelectPreviewSizes(targetFrameRate, tempSizes)) {
                OperationResult.NONE -> {
                    tempSizes.clear()
                    return@forEachWrapper true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(TAG, "onSelectPreviewSizesByWrappers() - Selected by $selector")
                    selectedSizes.addAll(tempSizes)
                    tempSizes.clear()
                    result = OperationResult.SUCCEEDED
                }
                else -> {
                    Log.e(TAG, "onSelectPreviewSizesByWrappers() - Failed by $selector")
                    result = OperationResult.FAILED
                }
            }

            // complete
            false
        }

        // complete
        return result
    }

    /**
     * Open camera device with given access token.
     * @param accessTokenHandle Active access token handle.
     * @return True if camera is opening or opened.
     */
    @AccessOnDependencyThread
    override fun open(accessTokenHandle: Handle): Boolean {
        // check handle
        this.verifyAccess()
        // Requires the active access token. A camera already OPENING or OPENED reports true
        // without doing anything, and only CLOSED starts a new open.
        if (this.isReleased)
            return false
        if (accessTokenHandle != this.activeAccessTokenHandle) {
            Log.w(TAG, "open() - Invalid access token handle : $accessTokenHandle")
            return false
        }

        // check state
        val state = this[Camera.PROP_STATE]
        when (state) {
            Camera.State.CLOSED -> {} // can open
            Camera.State.OPENED, Camera.State.OPENING -> return true // already inside
            else -> {
                Log.w(TAG, "open() - Current state is $state")
                return false
            }
        }
        Log.w(TAG, "open() - Open '$rawId'")

        // create interfaces
        if (!this.areOpeningCameraInterfacesCreated) {
            this.areOpeningCameraInterfacesCreated = true
            this.createInterfaces(CameraInterfaceBuilder.CreationPolicy.BEFORE_OPENING_CAMERA)
        }

        // bind wrappers
        this.bindWrappersImmediately()

        // [Profiling]
        Companion.reportAccumulatedProfilingResult("OpenCamera")

        // open on camera thread
        val openingRunnable = {
            Log.w(TAG, "open() - Start opening camera device '$rawId'")
            try {
                // onOpenDevice either returns SUCCEEDED with deviceRef filled, where an empty ref
                // goes on as a failed open, or IN_PROGRESS, leaving completeOpeningDevice to the
                // subclass; other results and exceptions complete with no device.
                val deviceRef = SimpleRef<TDevice>()
                if (Camera.FEATURE_PROFILE_OPEN_CAMERA.isTrue
                        || Camera.FEATURE_PROFILE_START_PREVIEW.isTrue){
                    // [Profiling]
                    deviceOpeningStartCheckPoint.check()
                }
                when (this.onOpenDevice(deviceRef)) {
                    OperationResult.SUCCEEDED -> {
                        val device = deviceRef.get()
                        if (device == null)
                            Log.e(TAG, "open() - No device opened")
                        this.completeOpeningDevice(device)
                    }
                    OperationResult.IN_PROGRESS -> {} // operation is executing
                    else -> {
                        Log.e(TAG, "open() - Failed to open camera device")
                        this.completeOpeningDevice(null)
                    }
                }
            } catch (e: Throwable) {
                Log.e(TAG, "open() - Unhandled error while opening camera device '$rawId'", e)
                this.completeOpeningDevice(null)
            }
        }
        // The state becomes OPENING only after the device thread accepted the task. On refusal
        // onDeviceOpenCompleted is posted with no device, finds the state is not OPENING and
        // returns.
        if (CameraDeviceThread.current().dispatcher.post(DispatcherPriority.SEND, openingRunnable) == 0L) {
            Log.e(TAG, "open() - Failed to start opening camera device '$rawId'")
            this.dispatcher.post(null, null, this::onDeviceOpenCompleted)
            return false
        }

        // update state
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_STATE, Camera.State.OPENING)) {
            Log.w(TAG, "open() - Interrupted")
            return false
        }

        // call back
        this.forEachWrapper(CameraStateReceiver::class.java) { receiver ->
            receiver.onOpening()
            true
        }

        // invalidate preview state
        this.invalidatePreviewState()

        // complete
        return true
    }

    /**
     * Perform capture action.
     * This method should be only called in dependency thread.
     * @param name Name of action.
     * @param flags Operation flags.
     * @param action Action. If handle has been closed, action will not be called anymore.
     * @return Handle of capture action. Invalid handle if there is no capture going on.
     */
    @AccessOnDependencyThread
    override fun performCaptureAction(name: String, flags: Int, action: (() -> OperationResult)?): Handle {
        // check state
        this.verifyAccess()
        // Actions can be added while a capture is current and not STOPPING, and each open action
        // keeps the capture from completing. A given action runs on a later dispatcher turn, is
        // skipped if the handle was closed meanwhile, and its result closes the handle: NONE or
        // SUCCEEDED normally, failure with FLAG_FAILED, while IN_PROGRESS leaves it open.
        val captureHandle = this.captureHandle
        if (captureHandle == null) {
            Log.e(TAG, "performCaptureAction() - Not capturing")
            return Handle.INVALID
        }
        if (this[Camera.PROP_CAPTURE_STATE] == Camera.CaptureState.STOPPING) {
            Log.w(TAG, "performCaptureAction() - Capture state is ${this[Camera.PROP_CAPTURE_STATE]}")
            return Handle.INVALID
        }

        // create handle
        val handle = CaptureActionHandle(name)
        captureHandle.captureActionHandles += handle
        Log.d(TAG, "performCaptureAction() - Create '$name', total ${captureHandle.captureActionHandles.size}")

        // start action
        if (action != null) {
            this.dispatcher.post {
                // check handle
                if (!handle.isValid)
                    return@post

                // complete
                when (action()) {
                    OperationResult.NONE, OperationResult.SUCCEEDED -> handle.close()
                    OperationResult.IN_PROGRESS -> {}
                    else -> {
                        Log.e(TAG, "performCaptureAction() - '$name' failed")
                        handle.close(CameraCore.FLAG_FAILED)
                    }
                }
            }
        }

        // complete
        return handle
    }

    /**
     * Perform capture preparation action.
     * This method should be only called in dependency thread.
     * @param name Name of action.
     * @param action Action. If handle has been closed, action will not be called anymore.
     * @return Handle of capture preparation action. Invalid handle if there is no capture going on.
     */
    @AccessOnDependencyThread
    override fun performCapturePreparationAction(name: String, flags: Int, action: (() -> OperationResult)?): Handle {
        // check state
        this.verifyAccess()
        // Same contract as performCaptureAction, for the preparation phase; open preparation
        // actions hold back completePreparingCapturing.
        val captureHandle = this.captureHandle
        if (captureHandle == null) {
            Log.e(TAG, "performCapturePreparationAction() - Not capturing")
            return Handle.INVALID
        }
        if (this[Camera.PROP_CAPTURE_STATE] == Camera.CaptureState.STOPPING) {
            Log.w(TAG, "performCapturePreparationAction() - Capture state is ${this[Camera.PROP_CAPTURE_STATE]}")
            return Handle.INVALID
        }

        // create handle
        val handle = CapturePreparationActionHandle(name)
        captureHandle.capturePreparationActionHandles += handle
        Log.d(TAG, "performCapturePreparationAction() - Create '$name', total ${captureHandle.capturePreparationActionHandles.size}")

        // start action
        if (action != null) {
            this.dispatcher.post {
                // check handle
                if (!handle.isValid)
                    return@post

                // complete
                when (action()) {
                    OperationResult.NONE, OperationResult.SUCCEEDED -> handle.close()
                    OperationResult.IN_PROGRESS -> {}
                    else -> {
                        Log.e(TAG, "performCapturePreparationAction() - '$name' failed")
                        handle.close(CameraCore.FLAG_FAILED)
                    }
                }
            }
        }

        // complete
        return handle
    }

    /**
     * Get the pre-correction size of camera sensor in pixels.
     */
    final override val preCorrectionSensorSizeInPixels: Size get() = this.cameraInfo.preCorrectionSensorSizeInPixels

    /**
     * Get raw ID of camera.
     */
    final override val rawId: String
        get() = this.cameraInfo.rawId

    /**
     * Release access token.
     */
    @AccessOnDependencyThread
    private fun releaseAccessToken(handle: AccessTokenHandle) {
        // In both cases the internal token is closed; only the active handle also frees the slot
        // for a new token.
        this.verifyAccess()
        Log.v(TAG, "releaseAccessToken() - Handle : $handle")

        if (this.activeAccessTokenHandle == handle) {
            Log.v(TAG, "releaseAccessToken() - Release active handle : $handle")
            this.activeAccessTokenHandle = null
            Handle.close(handle.internalHandle)
        } else {
            Log.v(TAG, "releaseAccessToken() - Release handle : $handle")
            Handle.close(handle.internalHandle)
        }
    }

    /**
     * Register callback for preview frame.
     */
    @AccessOnDependencyThread
    override fun registerPreviewFrameCallback(params: Camera.PreviewFrameCallbackParams, callback: (camera: Camera, image: Image) -> Unit): Handle {
        // check state
        this.verifyAccess()
        // The handle keeps a clone of the parameters; its format picks the list the handle is
        // filed under and, on unregistering, the list it is removed from.
        if (this.isReleased)
            return Handle.INVALID

        // check format
        val clonedParams = params.clone()
        val format = clonedParams.format
        if (!this.isPreviewFrameFormatSupported(format)) {
            Log.e(TAG, "registerPreviewFrameCallback() - Unsupported format: $format")
            return Handle.INVALID
        }

        // create handle
        val handle = PreviewFrameCallbackHandle(clonedParams, callback)
        // Lists are created per format on first use; unregisterPreviewFrameCallback removes a list
        // once it becomes empty.
        var callbackHandles = this.previewFrameCallbackHandles[format]
        if (callbackHandles == null) {
            callbackHandles = ArrayList()
            this.previewFrameCallbackHandles[format] = callbackHandles
        }
        callbackHandles.add(handle)

        // call back
        this.onPreviewFrameCallbackRegistered(handle, clonedParams, callback)

        // complete
        return handle
    }

    final override val role: CameraInfo.Role get() = this.cameraInfo.role

    override val sensorOrientation: Int
        get() = this.cameraInfo.sensorOrientation

    override val sensorPhysicalSize: SizeF
        get() = this.cameraInfo.sensorPhysicalSize

    override val sensorSizeInPixels: Size
        get() = this.cameraInfo.sensorSizeInPixels

    @AccessOnDependencyThread
    private fun selectActiveSensorSize() {
        // check thread
        this.verifyAccess()

        // check state
        require(!this.isPreviewActive) { "Cannot invalidate when preview is active" }

        // select size by wrappers first, then by this core
        val size = MutableSize()
        // Wrappers are asked first, and NONE falls back to the core's own choice. Any failure
        // reports Camera.Error.UNKNOWN through notifyError and leaves PROP_ACTIVE_SENSOR_SIZE
        // unchanged.
        when (this.onSelectActiveSensorSizeByWrappers(size)) {
            OperationResult.NONE -> {
                if (this.onSelectActiveSensorSize(size) != OperationResult.SUCCEEDED) {
                    Log.e(TAG, "selectActiveSensorSize() - Failed to select active sensor size[$size]")
                    this.notifyError(Camera.Error.UNKNOWN)
                    return
                }
            }
            OperationResult.SUCCEEDED -> {}
            else -> {
                Log.e(TAG, "selectActiveSensorSize() - Failed to select active sensor size[$size] by wrappers")
                this.notifyError(Camera.Error.UNKNOWN)
                return
            }
        }

        // update property
        this.setReadOnly(Camera.PROP_ACTIVE_SENSOR_SIZE, size.toSize())
    }

    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Requested picture size and distortion correction mode are refused with an exception
        // while preview is active. A mode not listed by cameraInfo returns false, and an accepted
        // mode change invalidates the active sensor size, whose choice depends on the mode.
        when {
            key == Camera.PROP_REQUESTED_PICTURE_SIZE ->
                if (this.isPreviewActive)
                    throw IllegalStateException("Cannot change requested picture size when preview is active")

            key == Camera.PROP_DISTORTION_CORRECTION_MODE -> {
                if (this.isPreviewActive)
                    throw IllegalStateException("Cannot change distortion correction mode when preview is active")
                if (!this.distortionCorrectionModes.contains(value as CameraInfo.DistortionCorrectionMode))
                    return false
                if (super.set(key, value)) {
                    this.invalidateActiveSensorSize()
                    return true
                }
                return false
            }
        }
        return super.set(key, value)
    }

    // Notify change of a property whose value the core keeps itself.
    private fun <T> notifyCorePropertyChanged(key: PropertyKey<T>, oldValue: T, newValue: T) =
        this.notifyPropertyChanged(key, oldValue, newValue)

    @AccessOnDependencyThread
    override fun <TValue> setReadOnly(key: PropertyKey<TValue>, value: TValue): Boolean {
        when {
            key == Camera.PROP_IS_PREVIEW_RECEIVED -> {
                // Setting the current value returns false without notifying; otherwise the field
                // changes first and listeners then get the old and new values.
                val booleanValue = value as Boolean
                if (booleanValue == this.isPreviewReceived)
                    return false
                this.isPreviewReceived = booleanValue
                @Suppress("UNCHECKED_CAST")
                notifyCorePropertyChanged(key as PropertyKey<Boolean>, !booleanValue, booleanValue)
                return true
            }

            key == Camera.PROP_PREVIEW_STATE -> {
                @Suppress("UNCHECKED_CAST")
                val newState = value as OperationState
                // Wrappers implementing PreviewStateReceiver hear of each transition before
                // property listeners.
                if (newState == this.previewState)
                    return false
                val oldState = this.previewState
                this.previewState = newState
                this.forEachWrapper(PreviewStateReceiver::class.java) { it.onPreviewStateChanged(oldState, newState); return@forEachWrapper true }
                @Suppress("UNCHECKED_CAST")
                notifyCorePropertyChanged(key as PropertyKey<OperationState>, oldState, newState)
                return true
            }
        }
        return super.setReadOnly(key, value)
    }

    @AccessOnDependencyThread
    override fun startPreview(params: Camera.PreviewParams): Boolean {
        // check thread
        this.verifyAccess()

        // check state
        if (this.isReleased)
            return false
        // Only READY starts a preview; a repeated call while STARTING or STARTED succeeds only
        // with equal parameters.
        when (val state = this.get(Camera.PROP_PREVIEW_STATE)) {
            OperationState.READY -> {}
            OperationState.STARTING, OperationState.STARTED -> {
                if (this.previewParams == params)
                    return true
                Log.e(TAG, "startPreview() - Cannot start preview with different parameters")
                return false
            }
            else -> {
                Log.w(TAG, "startPreview() - Preview state is $state")
                return false
            }
        }

        // update state
        @Suppress("UNCHECKED_CAST")
        this.setReadOnly(Camera.PROP_PREVIEW_SIZE as PropertyKey<Size?>, params.size)

        // create interfaces
        if (!this.areStartingPreviewInterfacesCreated) {
            this.areStartingPreviewInterfacesCreated = true
            this.createInterfaces(CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW)
        }

        // bind wrappers to ensure other preview wrappers exist
        this.bindWrappersImmediately()

        // report profiling data
        reportAccumulatedProfilingResult("StartPreview")

        // update state
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_PREVIEW_STATE, OperationState.STARTING)) {
            Log.e(TAG, "startPreview() - Interrupted")
            return false
        }

        // starting preview
        val newParams = Camera.PreviewParams(params)
        // Preparation runs on a new PreviewParams instance, which becomes previewParams and the
        // identity that later checks compare against. SUCCEEDED posts the second step,
        // completePreparingStartingPreview, while IN_PROGRESS leaves calling it to the subclass.
        when (this.onPrepareStartingPreview(newParams)) {
            OperationResult.SUCCEEDED -> {
                this.dispatcher.post(DispatcherPriority.SEND, newParams, OperationResult.SUCCEEDED, this::completePreparingStartingPreview)
                this.isPreparingStartingPreview = true
                this.previewParams = newParams
            }
            OperationResult.IN_PROGRESS -> {
                this.isPreparingStartingPreview = true
                this.previewParams = newParams
            }
            else -> {
                Log.e(TAG, "startPreview() - Failed to prepare starting preview")
                this.onReleasePreviewResources(params)
                this.setReadOnly(Camera.PROP_PREVIEW_STATE, OperationState.ERROR)
                this.previewParams = null
                return false
            }
        }
        // onPrepareStartingPreview or listeners may have moved preview away from STARTING; the
        // start is then abandoned and the parameters are dropped.
        if (this.get(Camera.PROP_PREVIEW_STATE) != OperationState.STARTING) {
            Log.e(TAG, "startPreview() - Interrupted")
            this.isPreparingStartingPreview = false
            this.previewParams = null
            return false
        }
        return true
    }

    @AccessOnDependencyThread
    protected fun stopCapturing(): Boolean {
        // check thread
        this.verifyAccess()

        // check capture handle
        val captureHandle = this.captureHandle ?: return false

        // check state
        val captureState = this.get(Camera.PROP_CAPTURE_STATE)
        // STARTING and CAPTURING move to STOPPING; an existing STOPPING counts as success, and any
        // other state as nothing to stop.
        when(captureState) {
            Camera.CaptureState.STARTING -> {
                if (captureHandle.isPreparing) {
                    Log.w(TAG, "stopCapturing() - Stop while preparing")
                } else {
                    Log.w(TAG, "stopCapturing() - Stop while starting")
                }
            }
            Camera.CaptureState.CAPTURING -> { Log.w(TAG, "stopCapturing()") }
            Camera.CaptureState.STOPPING -> return true
            else -> return false
        }
        captureHandle.isPreparing = false

        // cancel operation
        this.updateCaptureStateOperation.cancel()

        // update state
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.STOPPING)) {
            Log.w(TAG, "stopCapturing() - Interrupted")
            return false
        }

        // stop capturing
        val device = this.device
        if (device != null) {
            val stopCaptureFunc = {
                try {
                    Log.w(TAG, "stopCapturing() - Stop capturing")
                    // onStopCapturing runs on the device thread; SUCCEEDED or a failure is
                    // reported through completeStoppingCapturing, while IN_PROGRESS leaves that
                    // report to the subclass.
                    when (this.onStopCapturing(device, captureHandle.params)) {
                        OperationResult.SUCCEEDED -> this.completeStoppingCapturing(captureHandle.params, OperationResult.SUCCEEDED)
                        OperationResult.IN_PROGRESS -> {}
                        else -> this.completeStoppingCapturing(captureHandle.params, OperationResult.FAILED)
                    }
                } catch (e: Throwable) {
                    Log.e(TAG, "stopCapturing() - Error occurred while stopping capturing", e)
                    this.completeStoppingCapturing(captureHandle.params, OperationResult.FAILED)
                }
            }
            if (CameraDeviceThread.current().dispatcher.post(stopCaptureFunc) == 0L) {
                Log.e(TAG, "stopCapturing() - Failed to post to camera device thread")
                return false
            }
        } else {
            Log.e(TAG, "stopCapturing() - No camera device to stop capturing")
            // Without a device, the stop is reported as FAILED through a posted
            // completeStoppingCapturing.
            this.dispatcher.post(captureHandle.params, OperationResult.FAILED, this::completeStoppingCapturing)
        }

        return true
    }

    // Stop capturing by force, complete capture without waiting
    @AccessOnDependencyThread
    private fun stopCapturingForStoppingPreview() {
        // cancel operation
        this.updateCaptureStateOperation.cancel()

        // check capture handle
        val captureHandle = this.captureHandle ?: return

        // check device
        val device = this.device ?: return

        // stop capturing
        this.onStopCapturingForStoppingPreview(device, captureHandle.params)
        // Unlike stopCapturing, nothing waits for the device: the subclass result is ignored,
        // actions are dropped, the handle is completed and cleared, capture becomes UNAVAILABLE
        // and onCaptureCompleted reports FAILED. Without a current capture or a device, nothing
        // past the cancel happens.
        Log.w(TAG, "stopCapturingForStoppingPreview()")
        this.dropCapturePreparationActions(captureHandle)
        this.dropCaptureActions(captureHandle)
        captureHandle.complete()
        this.captureHandle = null
        this.setReadOnly(Camera.PROP_CAPTURE_STATE, Camera.CaptureState.UNAVAILABLE)
        this.onCaptureCompleted(captureHandle.params, OperationResult.FAILED)
    }

    @AccessOnDependencyThread
    override fun stopPreview(timeoutMillis: Long) {
        // check thread
        this.verifyAccess()

        // check state
        val needStopPreview = when (this.previewState) {
            // States without a running or pending preview return at once; STOPPING continues an
            // earlier stop without sending another device stop, while STARTING, STARTED and ERROR
            // need one.
            OperationState.UNAVAILABLE, OperationState.PREPARING, OperationState.READY -> return
            OperationState.STOPPING -> false
            OperationState.ERROR, OperationState.STARTED -> true
            OperationState.STARTING -> {
                if (this.isPreparingStartingPreview) {
                    Log.w(TAG, "stopPreview() - Stop while preparing starting preview")
                    this.isPreparingStartingPreview = false
                } else
                    Log.w(TAG, "stopPreview() - Stop while starting preview")
                true
            }
        }

        this.bindWrappersImmediately()

        // stop capturing
        this.captureHandle?.let {
            // Closing the capture handle reaches CaptureHandle.onClose, which calls stopCapturing
            // while it is still the current capture.
            if (it.isValid) {
                Log.w(TAG, "stopPreview() - Stop capturing")
                it.close()
            }
        }

        // reset state
        this.isFirstPreviewStarting = false

        // update state
        if (!this.setReadOnlyAndCheckFinalValue(Camera.PROP_PREVIEW_STATE, OperationState.STOPPING)) {
            Log.e(TAG, "stopPreview() - Interrupted")
            return
        }

        // update wrappers
        this.updatePreviewFrameCBSupportingStateOperation.cancel()
        this.updatePreviewFrameCBSupportingState()

        // get waiting frame list
        val previewParams = this.previewParams ?: run {
            Log.e(TAG, "stopPreview() - No preview parameters")
            return@run null
        }
        // The waiting frames are kept in the parameters' extras so onReleasePreviewResources,
        // which receives the same parameters, can pop every waiter.
        val waitingFrames: HashSet<Dispatcher.Frame>? =
            previewParams?.extras?.let {
                var frames = it[EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES]
                if (frames == null) {
                    frames = HashSet<Dispatcher.Frame>()
                    it[EXTRA_STOP_PREVIEW_WAITING_DISPATCHER_FRAMES] = frames
                }
                return@let frames }

        // get waiting frame
        val waitingFrame: Dispatcher.Frame? =
            if (timeoutMillis != 0L)
                // A timeout of 0 means no waiting; a negative timeout waits with no limit, because
                // only a positive value posts the timeout action.
                waitingFrames?.let {
                    val frame = Dispatcher.Frame()
                    it.add(frame)
                    return@let frame }
            else
                null

        // release preview resources
        when (this.captureState) {
            // While a capture is still running, the stop is continued later by
            // onReleaseCaptureResources once the capture resources are released.
            Camera.CaptureState.UNAVAILABLE, Camera.CaptureState.PREPARING, Camera.CaptureState.READY -> this.continueStoppingPreview(needStopPreview)
            else -> {}
        }

        // wait for completion
        if (waitingFrame != null && waitingFrames != null && waitingFrames.contains(waitingFrame)) {
            // push() holds this call until the frame is popped, either by
            // onReleasePreviewResources or by the posted timeout action.
            Log.w(TAG, "stopPreview() - Waiting for completion, timeout: $timeoutMillis ms")
            if (timeoutMillis > 0)
                this.dispatcher.post(timeoutMillis) {
                    if (!waitingFrame.isPopped) {
                        Log.w(TAG, "stopPreview() - Timeout waiting for stopping preview")
                        waitingFrame.pop()
                    }
                }
            waitingFrame.push()
            Log.w(TAG, "stopPreview() - Complete waiting")
        }
    }


    // To string
    override fun toString(): String = "{${this.javaClass.simpleName}:${this.id}}"


    /**
     * Called after the wrapper's own onUnbind, and only for wrappers that had been bound rather
     * than still queued.
     */
    @AccessOnDependencyThread
    protected open fun onUnbindWrapper(cameraWrapper: CameraWrapper<*>) { }


    @AccessOnDependencyThread
    private fun unbindWrapper(handle: WrapperHandle) {
        // verify
        verifyAccess()

        // get reference key
        val refKey = handle.wrapper.referenceKey

        // remove from table
        if (this.wrapperTable.remove(refKey) == null)
            // An unknown key means the wrapper is already unbound. A wrapper still queued for
            // binding is just taken out of the queue without unbind callbacks, since it never
            // received onBind.
            return

        // remove binding wrapper
        if (bindingWrappers.remove(refKey) == null) {
            // notify
            Log.d(TAG, "unbindWrapper() - Unbind " + handle.wrapper)
            @Suppress("UNCHECKED_CAST")
            (handle.wrapper as CameraWrapper<Camera>).onUnbind(this)

            // notify
            this.onUnbindWrapper(handle.wrapper)
        }
    }

    /**
     * Called when need to verify wrapper.
     *
     * @param cameraWrapper Camera wrapper.
     * @return Whether given wrapper wraps this camera or not.
     */
    @AccessOnDependencyThread
    protected open fun verifyCameraWrapper(cameraWrapper: CameraWrapper<*>): Boolean {
        verifyAccess()
        // Comparison uses equals, which for cores means identity of the core.
        return cameraWrapper.wrappedCamera == this
    }

    /**
     * Unregister preview frame callback.
     * @param handle Handle for registering preview frame callback.
     */
    @AccessOnDependencyThread
    private fun unregisterPreviewFrameCallback(handle: PreviewFrameCallbackHandle) {
        // Handles are found under the format of their stored params; an emptied list is removed so
        // the format drops out of forEachPreviewFrameCallbackFormat and hasPreviewFrameCallbacks.
        val handles = this.previewFrameCallbackHandles[handle.params.format] ?: return
        if (!handles.remove(handle))
            return
        if (handles.isEmpty())
            this.previewFrameCallbackHandles.remove(handle.params.format)
        this.onPreviewFrameCallbackUnregistered(handle)
    }

    /**
     * Called when preview frame callback is unregistered.
     * @param handle Handle for registering preview frame callback.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewFrameCallbackUnregistered(handle: Handle) {
    }

    /**
     * Check whether preview frame callback format is supported.
     *
     * @param format Format of preview frame.
     *
     * @return Whether preview frame callback format is supported or not.
     */
    @AccessOnDependencyThread
    protected abstract fun isPreviewFrameFormatSupported(format: Int): Boolean

    /**
     * Stop capturing.
     *
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected abstract fun onStopCapturingForStoppingPreview(device: TDevice, params: Camera.CaptureParams): OperationResult

    /**
     * Close device.
     * @param device Camera device.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    @Throws(Throwable::class)
    protected abstract fun onCloseDevice(device: TDevice): OperationResult

    /**
     * Stop preview.
     * @param device Camera device.
     * @param params Preview parameters.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    protected abstract fun onStopPreview(device: TDevice, params: Camera.PreviewParams): OperationResult

    /**
     * Callback for selection of picture size.
     * @param selectedSizes
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected abstract fun onSelectPictureSizes(selectedSizes: MutableSet<Size>): OperationResult

    /**
     * Callback for binding [CameraWrapper].
     */
    @AccessOnDependencyThread
    protected open fun onBindWrapper(cameraWrapper: CameraWrapper<*>) {
    }

    /**
     * Hook run on the dependency thread just before onStopPreview is posted to the device thread.
     */
    @AccessOnDependencyThread
    protected open fun onPreparingStoppingPreview(params: Camera.PreviewParams) {}

    /**
     * Called by capture() with the 'PrepareCapture' handle: SUCCEEDED lets the core close it,
     * IN_PROGRESS leaves closing it to the subclass, and any other result or a throw cancels the
     * capture.
     */
    @AccessOnDependencyThread
    @Throws(RemoteException::class)
    protected abstract fun onPrepareCapturing(preparationHandle: Handle, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult

    /**
     * Open device.
     * @param deviceRef Output reference for device.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    @Throws(Throwable::class)
    protected abstract fun onOpenDevice(deviceRef: Ref<TDevice>): OperationResult

    /**
     * Perform capture.
     * @param captureActionHandle Handle for capture action.
     * @param params Capture parameters.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    @Throws(CameraAccessException::class)
    protected abstract fun onCapture(captureActionHandle: Handle, device: TDevice, params: Camera.CaptureParams): OperationResult

    /**
     * Stop capturing.
     *
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    protected abstract fun onStopCapturing(device: TDevice, params: Camera.CaptureParams): OperationResult

    /**
     * Callback for update list of camera interface builders.
     *
     * @param builders List of builders.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareCameraInterfaceBuilders(builders: MutableSet<CameraInterfaceBuilder<*>>) {
    }

    /**
     * Consulted by updateCaptureState: false keeps capture UNAVAILABLE even while preview is
     * starting or running.
     */
    @AccessOnDependencyThread
    protected open fun onCheckCanCapture() = true

    /**
     * Consulted by updatePreviewState: false keeps preview in PREPARING after the device has
     * opened.
     */
    @AccessOnDependencyThread
    protected open fun onCheckCanStartPreview() = true

    /**
     * Prepare starting preview.
     *
     * @param params Parameters for previewing.
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected abstract fun onPrepareStartingPreview(params: Camera.PreviewParams): OperationResult

    /**
     * Callback for selection of preview size.
     *
     * @param targetFrameRate Frame rate hint.
     * @param selectedSizes   Target preview size.
     *
     * @return Operation result.
     */
    @AccessOnDependencyThread
    protected abstract fun onSelectPreviewSizes(targetFrameRate: Double, selectedSizes: MutableSet<Size>): OperationResult

    /**
     * Start preview.
     *
     * @param device Camera device.
     * @param params Parameters for previewing.
     * @return Operation result.
     */
    @AccessOnCameraDeviceThread
    internal abstract fun onStartPreview(device: TDevice, params: Camera.PreviewParams): OperationResult

    /**
     * Callback for registering preview frame callback.
     *
     * @param handle   Handle for registering preview frame callback.
     * @param params   Parameters of preview frame callback.
     * @param callback Callback.
     */
    @AccessOnDependencyThread
    protected open fun onPreviewFrameCallbackRegistered(handle: Handle, params: Camera.PreviewFrameCallbackParams, callback: (Camera, Image) -> Unit) {
    }

    @AccessOnDependencyThread
    private fun updateCaptureState() {
        // Capture state follows preview state: STARTING gives PREPARING and STARTED gives READY,
        // each only if onCheckCanCapture allows it. In other preview states a still-valid capture
        // keeps its current state, and otherwise capture is UNAVAILABLE.
        setReadOnly(Camera.PROP_CAPTURE_STATE, when (this.get(Camera.PROP_PREVIEW_STATE)) {
            OperationState.STARTING ->
                // capture can be prepared while starting preview
                if (this.onCheckCanCapture()) Camera.CaptureState.PREPARING else Camera.CaptureState.UNAVAILABLE

            OperationState.STARTED ->
                // capturing is available when preview is running
                if (this.onCheckCanCapture()) Camera.CaptureState.READY else Camera.CaptureState.UNAVAILABLE

            else ->
                // keep current capture state only while capturing
                if (this.captureHandle.isValid()) this.get(Camera.PROP_CAPTURE_STATE) else Camera.CaptureState.UNAVAILABLE
        })
    }

    @AccessOnDependencyThread
    private fun updatePreviewFrameCBSupportingState() {
        // Three values: false while callbacks are disabled, true while preview is STARTED, and
        // null otherwise; notifyPreviewFrameCallback blocks callbacks only on false.
        val supported = if (this.isPreviewFrameCallbackDisabled) false else if (this.previewState == OperationState.STARTED) true else null
        @Suppress("UNCHECKED_CAST")
        this.setReadOnly(Camera.PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED as PropertyKey<Boolean?>, supported)
    }

    @AccessOnDependencyThread
    private fun updatePreviewState() {
        // Preview state follows camera state: OPENING gives PREPARING, and states other than
        // OPENING and OPENED give UNAVAILABLE. When OPENED, UNAVAILABLE becomes PREPARING and
        // schedules another pass, which turns PREPARING into READY if onCheckCanStartPreview
        // allows; later states are kept. Example: open() yields PREPARING, and the pass after
        // onDeviceOpened yields READY.
        setReadOnly(Camera.PROP_PREVIEW_STATE, when (this.get(Camera.PROP_STATE)) {
            Camera.State.OPENING ->
                OperationState.PREPARING

            Camera.State.OPENED ->
                when (val currentState = this.get(Camera.PROP_PREVIEW_STATE)) {
                    OperationState.UNAVAILABLE -> {
                        this.invalidatePreviewState()
                        OperationState.PREPARING
                    }

                    OperationState.PREPARING ->
                        if (this.onCheckCanStartPreview()) OperationState.READY else OperationState.PREPARING

                    else ->
                        // Use current preview state when camera opened
                        currentState
                }

            else ->
                // Preview is not available when camera is not opened
                OperationState.UNAVAILABLE
        })
    }
}
