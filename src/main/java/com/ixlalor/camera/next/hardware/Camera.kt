package com.ixlalor.camera.next.hardware

import android.content.Context
import android.graphics.ImageFormat
import android.location.Location
import android.os.SystemClock
import android.util.Printer
import android.util.Range
import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.EventArgs
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Rotation
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.wrappers.CameraWrapper
import com.ixlalor.camera.next.media.Image
import com.ixlalor.threading.DispatcherObject
import com.ixlalor.util.AnonymousNativeDynamicBufferPool
import com.ixlalor.util.Feature

/**
 * Interface presenting camera.
 */
interface Camera : CameraInfo, BaseObject, DispatcherObject {

    /**
     * Describe errors of camera.
     */
    enum class Error {
        /**
         * Unknown error.
         */
        UNKNOWN,
        /**
         * Background service error.
         */
        BACKGROUND_SERVICE_ERROR,
        /**
         * Camera is disabled.
         */
        DISABLED,
        /**
         * Camera is evicted by other user.
         */
        EVICTED,
        /**
         * Error ocurrs during preview.
         */
        PREVIEW_ERROR
    }

    /**
     * Describe high level state of camera.
     */
    enum class State {
        /// Camera is opening.
        OPENING,
        /// Camera has been opened.
        OPENED,
        /// Camera is closing.
        CLOSING,
        /// Camera has been closed.
        CLOSED,
        /// Camera is in error state represent by Error property.
        ERROR
    }

    /**
     * Describe high level state of shutter.
     */
    enum class ShutterState {
        /// Shutter has been closed.
        CLOSED,
        /// Previewing is in progress.
        PREVIEWING,
        /// Still picture capturing is in progress.
        CAPTURING
    }

    /**
     * Describe state of picture capturing.
     */
    enum class CaptureState {
        /**
         * Unavailable.
         */
        UNAVAILABLE,
        /*
         * Preparing for capturing.
         */
        PREPARING,
        /*
         * Ready to capture.
         */
        READY,
        /*
         * Starting capturing.
         */
        STARTING,
        /*
         * Somthing is being captured or capturing process is in progress.
         */
        CAPTURING,
        /**
         * Stopping capturing.
         */
        STOPPING
    }

    /**
     * Describe error related to still picture capturing.
     */
    enum class CaptureError {
        /**
         * No error.
         */
        NONE,
        /**
         * Unknown error.
         */
        UNKNOWN,
        /**
         * Memory of background service is full.
         */
        BACKGROUND_SERVICE_MEMORY_FULL,
        /**
         * Background service internal error.
         */
        BACKGROUND_SERVICE_ERROR
    }

    /**
     * Represent a key of camera extra parameter.
     */
    class ExtraKey<T> private constructor(val name : String, val index : Int, val type : Class<T>) {
        /**
         * nextIndex is always one past the largest index handed out so far. An array of
         * getKeyCount() slots can therefore hold every key that exists at that moment.
         */
        companion object {
            // Private static fields.
            @Volatile private var nextIndex = 1

            // Create new camera extra key.
            fun <T> create(name : String, type : Class<in T>) : ExtraKey<T> {
                synchronized(this) {
                    // The lock keeps every index unique, even when keys are created from several
                    // threads. Indices start at 1, so slot 0 of every Extras array is never used.
                    return ExtraKey(name, nextIndex++, type as Class<T>);
                }
            }

            // Create new camera extra key.
            inline fun <reified T : Any> create(name : String) : ExtraKey<T>
                    = create(name, T::class.java)

            // Get current key count.
            fun getKeyCount() = nextIndex
        }
        // Override functions.
        override fun toString() = this.name
    }

    /**
     * Camera extra parameters.
     */
    class Extras {
        // Private fields.
        @Volatile private var values : Array<Any?>
        // Constructor.
        constructor() {
            // At least 16 slots are allocated, even when few keys exist yet. Keys created after
            // this point are still accepted because set grows the array on demand.
            this.values = arrayOfNulls<Any>(Math.max(ExtraKey.getKeyCount(), 16))
        }
        constructor(extras : Extras) {
            // The copy gets its own array, so later set or remove calls on either object do not
            // affect the other. The stored values themselves are shared, not duplicated.
            this.values = extras.values.clone()
        }
        // Public methods.
        fun clear() {
            synchronized(this) {
                // The array keeps its size, so grown capacity is kept for later set calls.
                for (i in 0..values.size - 1) {
                    values[i] = null
                }
            }
        }
        /**
         * This reads without the lock. The volatile array reference means a reader sees either the
         * old array or the fully copied new one. An index past the end counts as absent.
         */
        operator fun contains(key : ExtraKey<*>) = this.values.size > key.index && this.values[key.index] != null
        @Suppress("UNCHECKED_CAST")
        operator fun <T:Any> get(key : ExtraKey<T>, defaultValue : T? = null)
                = if (key.index < this.values.size) this.values[key.index] as? T ?: defaultValue else defaultValue
        @Suppress("UNCHECKED_CAST")
        fun <T> remove(key : ExtraKey<T>) : T? {
            synchronized(this) {
                var value : Any? = null
                if (this.values.size > key.index) {
                    value = this.values.get(key.index)
                    this.values.set(key.index, null)
                }
                // The slot is cleared even when the stored value is not of type T. In that case
                // null is returned, so the old value is lost to the caller.
                return value as? T
            }
        }
        operator fun <T> set(key : ExtraKey<T>, value : T?) {
            synchronized(this) {
                // Inside the current range, null is stored directly, which is the same as removing
                // the key.
                if (this.values.size > key.index)
                    this.values.set(key.index, value)
                else if (value != null) {
                    // The array only grows when a non-null value needs a slot past its end. It
                    // grows to the current key count plus 4 spare slots. For example, with 20 keys
                    // created and a 16-slot array, setting key 18 makes a 24-slot array. Setting
                    // null on an index past the end does nothing, which already matches "absent".
                    val newValues = arrayOfNulls<Any>(ExtraKey.getKeyCount() + 4);
                    System.arraycopy(this.values, 0, newValues, 0, this.values.size)
                    this.values = newValues
                    this.values.set(key.index, value)
                }
            }
        }
    }

    /**
     * Describe parameters for capturing.
     */
    open class CaptureParams(params: CaptureParams? = null) {
        // Public fields.
        /**
         * Time to take photo.
         * Most of cameras will ignore it.
         */
        @Volatile var captureTime: Long = 0
            set(value) {
                field = value;
                // The offset between wall-clock time and elapsed time since boot is taken when the
                // setter runs, so a later change of the system clock does not move an already
                // stored real time. For example, if the wall clock reads 1,000,000 ms and elapsed
                // real time reads 200,000 ms, the offset is 800,000 ms. A capture time of
                // 1,005,000 ms then becomes a real time of 205,000 ms.
                this.captureRealTime = value - (System.currentTimeMillis() - SystemClock.elapsedRealtime())
            }
        /**
         * Time to take photo, converted to elapsed real time since boot.
         * Most of cameras will ignore it.
         */
        @Volatile var captureRealTime: Long = 0
            /**
             * This can only be derived through the captureTime setter, so the two values stay
             * consistent. When no source params are given, both stay 0.
             */
            private set
        /**
         * Additional parameter.
         */
        val extras: Extras = params?.let { Extras(it.extras) } ?: Extras()
        /**
         * Location.
         * Most of cameras will ignore it.
         */
        @Volatile var location: Location? = params?.location?.let { Location(it) }
        /**
         * Specify how many pictures need to be taken.
         * If 0 is specified, or state of camera is not ready to take photo, capture operation will be ignored whose result will be null.
         * If 1 is specified, only one picture will be captured.
         * For other positive value, multi-picuture will be captured.
         * For all negative value, multi-picture will be captured until stopping capturing operation is called.
         */
        @Volatile var targetPictureCount: Int = params?.targetPictureCount ?: 1

        init {
            // Copy capture time through setter so that real time is also calculated.
            if (params != null)
                // This runs after the property initializers above, so extras, location and
                // targetPictureCount are already copied. The capture time is assigned through its
                // setter so the real time is recomputed with the current clock offset. It is not
                // copied from the source object.
                this.captureTime = params.captureTime
        }

        /**
         * Check whether parameters are valid or not.
         */
        val isValid
            get() = this.targetPictureCount != 0
        /**
         * Check whether continuous shot is required or not.
         */
        val isContinuousShot
            get() = this.targetPictureCount < 0
        /**
         * Check whether multi-picture shot is required or not.
         */
        val isMultiPictureShot
            get() = this.targetPictureCount != 0 && this.targetPictureCount != 1
        /**
         * Check whether single shot is required or not.
         */
        val isSingleShot
            get() = this.targetPictureCount == 1
    }

    /**
     * Describe parameters for starting preview.
     */
    class PreviewParams(params : PreviewParams? = null) {
        /**
         * Orientations of display in degree.
         */
        @JvmField var displayOrientation : Int = params?.displayOrientation ?: 0
        /**
         * Preview frame rate range.
         */
        @JvmField var frameRateRange : Range<Double>? = params?.frameRateRange
        /**
         * Additional parameter.
         */
        val extras: Extras = params?.let { Extras(it.extras) } ?: Extras()
        /**
         * Size of preview display.
         */
        @JvmField var size : Size? = params?.size
        /**
         * Surface or SurfaceTexture to receive preview images.
         */
        @JvmField var target : Any? = params?.target
        /**
         * Orientations of physical camera device in degree to calibrate target.
         */
        @JvmField var targetRotation : Int = params?.targetRotation ?: 0

        // Override functions.
        override fun equals(other : Any?)
                = (other as? PreviewParams)?.let {
                    // Extras take no part in equality. Two params that differ only in extras
                    // compare equal.
                    it.displayOrientation == this.displayOrientation
                    && it.frameRateRange == this.frameRateRange
                    && it.size == this.size
                    && it.target == this.target
                    && it.targetRotation == this.targetRotation
                } ?: false
        /**
         * Only size feeds the hash. This stays consistent with equals, because equal params always
         * have equal sizes.
         */
        override fun hashCode() = this.size?.hashCode() ?: 0
    }

    /**
     * Access mode of preview output.
     */
    enum class PreviewOutputMode {
        /**
         * Direct output to surface.
         */
        DIRECT,
        /**
         * Apply some OpenGL process for each frame before displaying to surface.
         */
        OPENGL,
        /**
         * Apply some render script for each frame before displaying to surface.
         */
        RENDER_SCRIPT
    }

    /**
     * Parameters of camera preview frame callback.
     */
    open class PreviewFrameCallbackParams(format: Int = ImageFormat.NV21): Cloneable {
        // Public fields.
        /**
         * Format of preview frame.
         */
        @Volatile var format = format
        // Override functions.
        public override fun clone(): PreviewFrameCallbackParams
                = super.clone() as PreviewFrameCallbackParams
        /**
         * Equality depends only on format. Subclasses that add fields still compare equal when
         * their formats match, unless they override this.
         */
        override fun equals(other: Any?)
                = (other as? PreviewFrameCallbackParams)?.let { it.format == this.format } ?: false
        /**
         * The hash is the format value itself, which matches equals.
         */
        override fun hashCode() = this.format
    }

    /**
     * Internal class to keep settings for capture operation.
     */
    open class InternalCaptureInfo(val params : Camera.CaptureParams) {
    }

    /**
     * Every key, feature and the shared buffer pool below belong to the interface companion. They
     * are created once per process on first access.
     */
    companion object {
        /**
         * Feature to specify default JPEG quality.
         * Value: Int, 0 to 100 ; If captured image is YUV format, this value is ignored.
         */
        val FEATURE_DEFAULT_JPEG_QUALITY = Feature.create("Camera.DefaultJpegQuality")
        /**
         * Feature to specify default JPEG quality in burst capturing session.
         * Value: Int, 0 to 100 ; If captured image is YUV format, this value is ignored.
         */
        val FEATURE_DEFAULT_JPEG_QUALITY_BURST = Feature.create("Camera.DefaultJpegQuality.Burst")
        /**
         * Feature to specify to dump picture capture locations for debugging purpose.
         * Value: Boolean, specify to dump picture locations.
         */
        val FEATURE_DUMP_PICTURE_LOCATIONS = Feature.create("Dump.Camera.PictureLocations")
        /**
         * Feature to specify to take performance analysis for opening camera.
         * Value: Boolean, specify to take performance analysis.
         */
        val FEATURE_PROFILE_OPEN_CAMERA = Feature.create("Profiling.Camera.OpenCamera")
        /**
         * Feature to specify to take performance analysis for start previewing.
         * Value: Boolean, specify to take performance analysis.
         */
        val FEATURE_PROFILE_START_PREVIEW = Feature.create("Profiling.Camera.StartPreview")
        /**
         * Feature to specify to trace preview frame buffer pool.
         * Value: Boolean, specify to trace preview frame buffer pool.
         */
        val FEATURE_TRACE_PREVIEW_FRAME_BUFFER_POOL_USAGE = Feature.create("Tracing.Camera.PreviewFrameBufferPoolUsage")

        // Private static functions.
        private inline fun <reified TArgs : EventArgs> newEventKey(name: String) = EventKey<TArgs>(name, TArgs::class.java, Camera::class.java)
        /**
         * These keys are created without flags.
         */
        private inline fun <reified TValue : Any> newPropertyKey(name: String, defaultValue: TValue) = PropertyKey<TValue>(name, TValue::class.java, Camera::class.java, defaultValue)
        /**
         * The flags value is passed through to PropertyKey unchanged. Its meaning is defined by
         * PropertyKey.
         */
        private inline fun <reified TValue : Any> newPropertyKey(name: String, flags: Int, defaultValue: TValue?) = PropertyKey<TValue>(name, TValue::class.java, Camera::class.java, flags, defaultValue)

        // Public static fields.
        /**
         * Property to access current active picture size.
         */
        val PROP_ACTIVE_PICTURE_SIZE = newPropertyKey<Size>("ActivePictureSize", 1, null)
        /**
         * Property to access current active sensor size.
         */
        val PROP_ACTIVE_SENSOR_SIZE = newPropertyKey("ActiveSensorSize", Size(0, 0))
        /**
         * Property to access capture error type.
         */
        val PROP_CAPTURE_ERROR = newPropertyKey("CaptureError", 1, CaptureError.NONE)
        /**
         * Property to access the relative rotation (to sensor orientation) of capture output in physical device orientation.
         */
        val PROP_CAPTURE_ROTATION = newPropertyKey<Rotation>("CaptureRotation", 0, null)
        /**
         * Property to access the state of capture.
         */
        val PROP_CAPTURE_STATE = newPropertyKey("CaptureState", CaptureState.UNAVAILABLE)
        /**
         * Property to access current distortion correction mode.
         */
        val PROP_DISTORTION_CORRECTION_MODE = newPropertyKey("DistortionCorrectionMode", 2, CameraInfo.DistortionCorrectionMode.OFF)
        /**
         * Property to access camera error type.
         */
        val PROP_ERROR = newPropertyKey("Error", Error.UNKNOWN)
        /**
         * Property to access whether multi-picture capturing is supported or not.
         */
        val PROP_IS_MULTI_PICTURE_CAPTURE_SUPPORTED = newPropertyKey("IsMultiPictureCaptureSupported", false)
        /**
         * Property to access whether preview frame callback is supported or not.
         */
        val PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED = newPropertyKey<Boolean>("IsPreviewFrameCallbackSupported", 1, null)
        /**
         * Property to access whether preview data is received from camera or not.
         */
        val PROP_IS_PREVIEW_RECEIVED = newPropertyKey("IsPreviewReceived", false)
        /**
         * Property to access preview output mode.
         */
        val PROP_PREVIEW_OUTPUT_MODE = newPropertyKey("PreviewOutputMode", PreviewOutputMode.DIRECT)
        /**
         * Property to access preview size.
         */
        val PROP_PREVIEW_SIZE = newPropertyKey<Size>("PreviewSize", 1, null)
        /**
         * Property to access preview state.
         */
        val PROP_PREVIEW_STATE = newPropertyKey("PreviewState", OperationState.UNAVAILABLE)
        /**
         * Property to specify format of captured picture.
         */
        val PROP_REQUESTED_PICTURE_FORMAT = newPropertyKey("RequestedPictureFormat", 2, ImageFormat.JPEG)
        /**
         * Property to access requested picture size.
         */
        val PROP_REQUESTED_PICTURE_SIZE = newPropertyKey<Size>("RequestedPictureSize", 0, null)
        /**
         * Property to access current state of shutter.
         */
        val PROP_SHUTTER_STATE = newPropertyKey("ShutterState", ShutterState.CLOSED)
        /**
         * Property to access current state of camera.
         */
        val PROP_STATE = newPropertyKey("State", State.CLOSED)

        /**
         * Event raised when picture has been captured by camera.
         */
        val EVENT_PICTURE_CAPTURED = newEventKey<ImageCaptureEventArgs>("PictureCaptured")
        /**
         * Event raised when valid picture sizes has been invalidated.
         */
        val EVENT_PICTURE_SIZES_INVALIDATED = newEventKey<EventArgs>("PictureSizesInvalidated")
        /**
         * Event raised when postview has been captured by camera.
         */
        val EVENT_POSTVIEW_CAPTURED = newEventKey<ImageCaptureEventArgs>("PostviewCaptured")
        /**
         * Event raised when valid preview sizes has been invalidated.
         */
        val EVENT_PREVIEW_SIZES_INVALIDATED = newEventKey<EventArgs>("PreviewSizesInvalidated")

        /**
         * Capture summary key to check if processing offline is required.
         */
        val SUMMARY_HAS_OFFLINE_PROCESSING = CaptureSummary.Key<Boolean>("Camera.HasOfflineProcessing")
        /**
         * Capture summary key representing location of captured picture.
         */
        val SUMMARY_LOCATION = CaptureSummary.Key<Location>("Camera.Location")
        /**
         * Capture summary key representing orientation of captured picture.
         */
        val SUMMARY_ORIENTATION = CaptureSummary.Key<Int>("Camera.Orientation")
        /**
         * Capture summary key representing the picture index of consecutive capturing.
         */
        val SUMMARY_PICTURE_INDEX = CaptureSummary.Key<Int>("Camera.PictureIndex")

        // Private static fields.
        private val FEATURE_PREVIEW_FRAME_BUFFER_POOL_CAPACITY = Feature.create("Camera.PreviewFrameBufferPool.Capacity")
        /**
         * If these features are not set, the pool is built with -1 as its capacity and 0 as its
         * free-buffer capacity.
         */
        private val FEATURE_PREVIEW_FRAME_BUFFER_POOL_FREE_BUFFERS_CAPACITY = Feature.create("Camera.PreviewFrameBufferPool.FreeBuffersCapacity")
        // Public static fields.
        /**
         * Global shared anonymous native dynamic buffer pool for camera preview.
         */
        val PREVIEW_FRAME_ANONYMOUS_NATIVE_BUFFER_POOL = AnonymousNativeDynamicBufferPool("Camera.PreviewFrame.AnonymousNative", FEATURE_PREVIEW_FRAME_BUFFER_POOL_CAPACITY.getLong(-1), FEATURE_PREVIEW_FRAME_BUFFER_POOL_FREE_BUFFERS_CAPACITY.getLong(0))
        /**
         * Companion initialization runs in textual order, so the pool above already exists when
         * this block runs. Usage logging is attached only when the tracing feature is true when
         * the companion is first loaded. Turning the feature on later has no effect.
         */
        init {
            if (FEATURE_TRACE_PREVIEW_FRAME_BUFFER_POOL_USAGE.isTrue) {
                // Usage info is written with the trace log level under the "Camera" tag.
                PREVIEW_FRAME_ANONYMOUS_NATIVE_BUFFER_POOL.usageLoggingPrinter = Printer { info -> Log.t("Camera", info) }
            }
        }
    }

    // Public properties.
    /**
     * Get application context.
     */
    val context: Context

    // Public functions.
    /**
     * Acquire access token to acceess camera device.
     * @param timeout Timeout in millisecond.
     * @param callback Callback to get results.
     * @return Handle for this request. Can be null if job has been completed.
     */
    @AccessOnDependencyThread
    fun acquireAccessToken(timeout: Long, callback: ((accessToken: Handle, cameraId: String, result: Boolean) -> Unit)): Handle?

    /**
     * Get this object as specific interface.
     * @param type Interface type.
     * @return Interface instance.
     */
    @AccessOnDependencyThread
    fun <TCamera : Camera> asInterface(type: Class<TCamera>): TCamera?

    /**
     * Bind to camera wrapper.
     * @param wrapper Wrapper object.
     * @return Wrapper handle.
     */
    @AccessOnDependencyThread
    fun bindWrapper(wrapper: CameraWrapper<*>): Handle?

    /**
     * Calculate field of view of each dimension in degree.
     * @return field of view.
     */
    @AccessOnDependencyThread
    fun calculateViewAngles(): FloatArray

    /**
     * Capture picture.
     * @param params Parameters needed to capture picture
     * @return Handle for this request. Can be null if job has been completed.
     */
    @AccessOnDependencyThread
    fun capture(params: CaptureParams): Handle?

    /**
     * Close camera.
     */
    @AccessOnDependencyThread
    fun close()

    /**
     * Get copy of latest frame during preview.
     * This method only works if [PROP_IS_PREVIEW_FRAME_CALLBACK_SUPPORTED] is true.
     * This method will return null if there is no new frame.
     * @return Latest preview frame. Null if there is no new frame or do not want to copy frame.
     */
    @ThreadSafe
    fun copyLatestPreviewFrame(): Image?

    /**
     * Get core object.
     */
    @ThreadSafe
    val core: CameraCore

    /**
     * Get supported picture sizes.
     * @return Picture sizes.
     */
    @AccessOnDependencyThread
    val pictureSizes: Set<Size>

    /**
     * Get supported preview sizes.
     * @param maxFps Maximum FPS.
     * @return Preview sizes.
     */
    @AccessOnDependencyThread
    fun getPreviewSizes(maxFps: Double = Double.NaN): Set<Size>

    /**
     * Get format of preview frame callback.
     */
    @ThreadSafe
    val rawPreviewFrameCallbackFormat: Int

    /**
     * Get reference key of camera.
     * Only an object got from same reference key can bind camera.
     */
    @ThreadSafe
    val referenceKey: Any

    /**
     * Check whether given access token is used to acquire current camera access or not.
     */
    @ThreadSafe
    fun isAccessTokenAcquired(accessToken: Handle): Boolean

    /**
     * Check whether current camera is a compound one or not.
     */
    @ThreadSafe
    val isCompound: Boolean

    /**
     * Check whether current camera is a system one or not.
     */
    @ThreadSafe
    val isSystem: Boolean

    /**
     * Open camera.
     * @param accessToken Access token acquired from [acquireAccessToken].
     * @return Executed state.
     */
    @AccessOnDependencyThread
    fun open(accessToken: Handle): Boolean

    /**
     * Register preview frame callback.
     * Once previewing started with [PreviewOutputMode.DIRECT], this callback will be installed automatically.
     * Once setting is changed or camera is closed, callback will be uninstall automatically.
     * Callback only works if AT LEAST one callback has been registered.
     * @param params Parameters for preview frame callback.
     * @param callback Callback to handle preview frame, DO NOT hold frame otherwise will stop camera previewing in some platform.
     *                  whether got called in working thread or call [open] thread determined by CPU architecture and OS implementation.
     * @return Handle to identify this callback.
     */
    @AccessOnDependencyThread
    fun registerPreviewFrameCallback(params: PreviewFrameCallbackParams, callback: ((camera: Camera, frame: Image) -> Unit)): Handle?

    /**
     * Start preview.
     * @param params Parameters which are needed to start previewing.
     * @return Executed state.
     */
    @AccessOnDependencyThread
    fun startPreview(params: PreviewParams): Boolean

    /**
     * Stop preview.
     * @param closingTimeout Timeout for stopping previewing in millisecond.
     */
    @AccessOnDependencyThread
    fun stopPreview(closingTimeout: Long = 0)
}
