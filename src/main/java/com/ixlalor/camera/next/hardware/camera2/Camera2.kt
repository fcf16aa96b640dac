package com.ixlalor.camera.next.hardware.camera2

import android.graphics.Rect
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraMetadata
import android.hardware.camera2.CaptureFailure
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult
import android.media.MediaRecorder
import android.os.Build
import android.util.Size
import com.ixlalor.base.Device
import com.ixlalor.base.Log
import com.ixlalor.base.defaultLogTag
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.loadNativeLibraries
import com.ixlalor.threading.Dispatcher
import java.lang.reflect.Constructor
import java.lang.reflect.Field
import java.lang.reflect.Method
import java.util.regex.Pattern

/**
 * Interface for camera2 (Android framework) based implementation.
 */
interface Camera2: Camera
{
	// Holds keys shared by every Camera2 implementation so capture summaries can be read without
	// knowing the concrete camera type.
	companion object
	{
		/**
		 * Key to get camera capture result in CaptureSummary.
		 */
		val SUMMARY_CAPTURE_RESULT = CaptureSummary.Key<TotalCaptureResult>("Camera2.CaptureResult")
	}
	
	/**
	 * Get camera characteristics.
	 */
	val characteristics: CameraCharacteristics
	
	/**
	 * Get input stream info. for reprocess capturing.
	 */
	val inputStream: InputStreamInfo?
	
	/**
	 * Get output stream info. for capturing requests.
	 */
	val outputStreams: List<OutputStreamInfo>
	
	/**
	 * Get output stream info. for preview requests.
	 */
	val previewStreams: List<OutputStreamInfo>
}
private const val TAG = "Camera2"

// Pattern for standard metadata key name
private val standardMetadataKeyNamePattern = Pattern.compile("^android\\..+")


// Native lock/unlock of camera metadata held by the internal metadata wrapper
private external fun lockNativeCameraMetadata(nativeCameraMetadataWrapper: Long):Long
private external fun unlockNativeCameraMetadata(nativeCameraMetadataWrapper: Long, nativeCameraMetadata: Long)

/** SDK version number (determined by runtime check) */
private val sdkInt by lazy {
    // A device whose codename is "R" is treated as API 30 even when SDK_INT still reports an older
    // level, so that the API 30 reflection paths are chosen.
    when (Device.getSystemProperty("ro.build.version.codename")) {
        "R" -> 30
        else -> Build.VERSION.SDK_INT
    }
}


/**
 * Abort capturing requested in current [CameraCaptureSession] requests safely.
 */
fun CameraCaptureSession.abortCapturesSafely() {
    Log.w(this.defaultLogTag, "abortCapturesSafely() - Start")
    try {
        this.abortCaptures()
    }
    catch (ex: Throwable) {
        Log.w(this.defaultLogTag, "abortCapturesSafely() - Error", ex)
    }
    Log.w(this.defaultLogTag, "abortCapturesSafely() - End")
}


/**
 * Access native camera metadata associate to this characteristics.
 */
fun CameraCharacteristics.accessNativeCameraMetadata(
    action: (metadata: NativeCameraMetadata) -> Unit) = run {
        // get internal camera metadata
        val internalMetadata = this.internalCameraMetadata
        if (internalMetadata == null) {
            Log.e(this.defaultLogTag, "accessNativeCameraMetadata() - No internal camera metadata")
            return@run false
        }
        if (!loadNativeLibraries()) {
            Log.e(this.defaultLogTag, "accessNativeCameraMetadata() - Failed to load native libraries")
            return@run false
        }
        // Returns true only after the action has run; every early failure returns false without
        // calling the action.
        this.accessNativeCameraMetadataWrapper(internalMetadata) { nativeMetadataWrapper ->
            // lock native camera metadata instance
            val nativeMetadata = lockNativeCameraMetadata(nativeMetadataWrapper)
            if (nativeMetadata == 0L) {
                Log.e(TAG, "accessNativeCameraMetadata() - Failed to lock native camera metadata")
                return@run false
            }

            // access native camera metadata
            val metadata = NativeCameraMetadata(nativeMetadata)
            // Release and unlock run in finally so that the native metadata is unlocked even if
            // the action throws; the exception still leaves this function.
            try {
                // call action
                action(metadata)
            } finally {
                // release metadata
                metadata.release()

                // unlock native camera metadata instance
                unlockNativeCameraMetadata(nativeMetadataWrapper, nativeMetadata)
            }
        }
    }


/**
 * Access native camera metadata associate to this capture result.
 */
fun CaptureResult.accessNativeCameraMetadata(
    action: (metadata: NativeCameraMetadata) -> Unit) = run {
        // get internal camera metadata
        val internalMetadata = this.internalCameraMetadata
        if (internalMetadata == null) {
            Log.e(this.defaultLogTag, "accessNativeCameraMetadata() - No internal camera metadata")
            return@run false
        }
        if (!loadNativeLibraries()) {
            Log.e(this.defaultLogTag, "accessNativeCameraMetadata() - Failed to load native libraries")
            return@run false
        }
        this.accessNativeCameraMetadataWrapper(internalMetadata) { nativeMetadataWrapper ->
            // lock native camera metadata instance
            val nativeMetadata = lockNativeCameraMetadata(nativeMetadataWrapper)
            if (nativeMetadata == 0L) {
                Log.e(TAG, "accessNativeCameraMetadata() - Failed to lock native camera metadata")
                return@run false
            }

            // access native camera metadata
            val metadata = NativeCameraMetadata(nativeMetadata)
            try {
                // call action
                action(metadata)
            } finally {
                // release metadata
                metadata.release()

                // unlock native camera metadata instance
                unlockNativeCameraMetadata(nativeMetadataWrapper, nativeMetadata)
            }
        }
    }


/**
 * Access native camera metadata wrapper associate to this metadata.
 */
private inline fun CameraMetadata<*>.accessNativeCameraMetadataWrapper(
    internalMetadata: Any, action: (nativeMetadata: Long) -> Unit) = run {
        // access native camera metadata pointer
        val nativeMetadata = try {
            // nativeCameraMetadataPtrField is lazy and reads this class on first use, so the class
            // must be stored before that field is touched; if the first call sees a null class,
            // the field stays null for the rest of the process.
            nativeCameraMetadataClass = internalMetadata.javaClass
            // The field value is cast to Long below; a non-Long value or a missing field gives
            // null and the action is never called.
            nativeCameraMetadataPtrField?.get(internalMetadata)
        } catch (ex: Throwable) {
            Log.e(this.defaultLogTag, "accessNativeCameraMetadataWrapper() - Failed to access native camera metadata wrapper", ex)
            return@run false
        } as? Long
        if (nativeMetadata == null) {
            Log.e(this.defaultLogTag, "accessNativeCameraMetadataWrapper() - No native camera metadata wrapper")
            return@run false
        }

        // call action
        action(nativeMetadata)

        // complete
        true
    }


/**
 * Calculate scaler crop region
 */
fun Camera2.calculateScalerCropRegion(activeSensorSize: Size, digitalZoom: Float): Rect {
    // calculate half width/height of active sensor
    val hw = activeSensorSize.width / 2
    val hh = activeSensorSize.height / 2

    // calculate crop region
    val hcw = (activeSensorSize.width / digitalZoom) / 2
    val hch = (activeSensorSize.height / digitalZoom) / 2
    return Rect((hw - hcw).toInt(), (hh - hch).toInt(), (hw + hcw).toInt(), (hh + hch).toInt())
}


/**
 * Capture image and wait for result.
 */
fun CameraCaptureSession.captureAndWait(request: CaptureRequest, callbackDispatcher: Dispatcher, timeoutMillis: Long = -1): Boolean {
    // Waiting on the callback thread would block the very thread that has to deliver the result,
    // so the wait could only end by timeout.
    if (callbackDispatcher.isCurrentThread)
        throw RuntimeException("Can not wait callback on the same thread.")
    var isOk = false
    var isCompleted = false
    val lock = Object()
    this.capture(request, object : CameraCaptureSession.CaptureCallback() {
        override fun onCaptureCompleted(session: CameraCaptureSession, request: CaptureRequest, result: TotalCaptureResult) {
            Log.d(this.defaultLogTag, "captureAndWait() - Capture completed")
            synchronized(lock) {
                // isOk is set under the lock before notifyAll, so a woken waiter always sees it.
                isOk = true
                isCompleted = true
                lock.notifyAll()
            }
        }

        override fun onCaptureFailed(session: CameraCaptureSession, request: CaptureRequest, failure: CaptureFailure) {
            Log.d(this.defaultLogTag, "captureAndWait() - Capture failed")
            synchronized(lock) {
                isCompleted = true
                lock.notifyAll()
            }
        }
    }, callbackDispatcher.handler)
    synchronized(lock) {
        // negative timeout means waiting without time limit
        if (!isCompleted)
            lock.wait(if (timeoutMillis < 0) 0L else timeoutMillis)
    }
    // Returns true only if onCaptureCompleted has set the flag; failure and timeout give false.
    return isOk
}


/**
 * Copy native metadata of current Camera2 characteristics.
 */
fun CameraCharacteristics.copyNativeCameraMetadata(): NativeCameraMetadata {
    var metadata:NativeCameraMetadata? = null
    this.accessNativeCameraMetadata { metadata = it.copy() }
    // Returns INVALID when the metadata could not be reached, so callers never get null.
    return metadata ?: NativeCameraMetadata.INVALID
}


/**
 * Copy native metadata of current Camera2 capture result.
 */
fun CaptureResult.copyNativeCameraMetadata(): NativeCameraMetadata {
    var metadata:NativeCameraMetadata? = null
    this.accessNativeCameraMetadata { metadata = it.copy() }
    return metadata ?: NativeCameraMetadata.INVALID
}


/**
 * Dump specific key of [CameraCharacteristics] to application log.
 *
 * @param cameraId ID of [CameraCharacteristics].
 * @param key Key to dump.
 * @param indent indent of dumped information.
 */
fun <T> CameraCharacteristics.dump(cameraId: String, key: CameraCharacteristics.Key<T>?, indent: Int = 0) {
    // check key
    if (key == null)
        return

    // create indent
    var indentText = ""
    // 0..indent is inclusive, so indent 0 still gives one level of two spaces and indent n gives n
    // + 1 levels.
    for (i in 0..indent)
        indentText += "  "

    // dump value
    try {
        // If reading the value throws, the key is still logged, with a null value, so that the
        // dump keeps the full list of keys.
        this.defaultLogTag.dumpCameraMetadataValue(cameraId, indentText, key.name, this[key], this.getTag(key))
    }
    catch (ex: Throwable) {
        this.defaultLogTag.dumpCameraMetadataValue(cameraId, indentText, key.name, null, this.getTag(key))
    }
}


/**
 * Dump all keys of [CameraCharacteristics] to application log.
 *
 * @param cameraId ID of [CameraCharacteristics].
 * @param indent indent of dumped information.
 */
fun CameraCharacteristics.dump(cameraId: String, indent: Int = 0) {
    // create indent
    var indentText = ""
    for (i in 0..indent)
        indentText += "  "
    val valueIndentText = indentText + "  "

    // dump all keys
    Log.d(this.defaultLogTag, "[Dump][$cameraId] $this [start]")
    for (key in this.keys) {
        try {
            // A key whose value cannot be read is skipped silently, and the remaining keys are
            // still dumped.
            this.defaultLogTag.dumpCameraMetadataValue(cameraId, valueIndentText, key.name, this[key], this.getTag(key))
        }
        catch (ignored: Throwable) {
        }
    }
    Log.d(this.defaultLogTag, "[Dump][$cameraId] $this [end]")
}


/**
 * Dump specific key of [CaptureRequest] to application log.
 *
 * @param cameraId ID of [CaptureRequest].
 * @param key Key to dump.
 * @param indent indent of dumped information.
 */
fun <T> CaptureRequest.dump(cameraId: String, key: CaptureRequest.Key<T>?, indent: Int = 0) {
    // check key
    if (key == null)
        return

    // create indent
    var indentText = ""
    for (i in 0..indent)
        indentText += "  "

    // dump value
    try {
        // Requests pass a null tag, which the tag column then shows as the text null.
        this.defaultLogTag.dumpCameraMetadataValue(cameraId, indentText, key.name, this[key], null)
    }
    catch (ex: Throwable) {
        this.defaultLogTag.dumpCameraMetadataValue(cameraId, indentText, key.name, null, null)
    }
}


/**
 * Dump all keys of [CaptureRequest] to application log.
 *
 * @param cameraId ID of [CaptureRequest].
 * @param indent indent of dumped information.
 */
fun CaptureRequest.dump(cameraId: String, indent: Int = 0) {
    // create indent
    var indentText = ""
    for (i in 0..indent)
        indentText += "  "
    val valueIndentText = indentText + "  "

    // dump all keys
    Log.d(this.defaultLogTag, "[Dump][$cameraId] $this [start]")
    for (key in this.keys) {
        try {
            this.defaultLogTag.dumpCameraMetadataValue(cameraId, valueIndentText, key.name, this[key], null)
        }
        catch (ignored: Throwable) {
        }
    }
    Log.d(this.defaultLogTag, "[Dump][$cameraId] $this [end]")
}


/**
 * Dump specific key of [CaptureResult] to application log.
 *
 * @param cameraId ID of [CaptureResult].
 * @param key Key to dump.
 * @param indent indent of dumped information.
 */
fun <T> CaptureResult.dump(cameraId: String, key: CaptureResult.Key<T>?, indent: Int = 0) {
    // check key
    if (key == null)
        return

    // create indent
    var indentText = ""
    for (i in 0..indent)
        indentText += "  "

    // dump value
    try {
        this.defaultLogTag.dumpCameraMetadataValue(cameraId, indentText, key.name, this[key], this.getTag(key))
    }
    catch (ex: Throwable) {
        this.defaultLogTag.dumpCameraMetadataValue(cameraId, indentText, key.name, null, this.getTag(key))
    }
}


/**
 * Dump all keys of [CaptureResult] to application log.
 *
 * @param cameraId ID of [CaptureResult].
 * @param indent indent of dumped information.
 */
fun CaptureResult.dump(cameraId: String, indent: Int = 0) {
    // create indent
    var indentText = ""
    for (i in 0..indent)
        indentText += "  "
    val valueIndentText = indentText + "  "

    // dump all keys
    Log.d(this.defaultLogTag, "[Dump][$cameraId] $this [start]")
    for (key in this.keys) {
        try {
            this.defaultLogTag.dumpCameraMetadataValue(cameraId, valueIndentText, key.name, this[key], this.getTag(key))
        }
        catch (ignored: Throwable) {
        }
    }
    Log.d(this.defaultLogTag, "[Dump][$cameraId] $this [end]")
}


/**
 * Dump camera metadata value.
 */
private fun String.dumpCameraMetadataValue(cameraId: String, indent: String, key: String, value: Any?, tagId: Long?) {
    // convert value to string
    val valueStr = when (value) {
        null -> "null"
        is Byte -> String.format("%d (0x%02X)", value, value)
        is Short -> String.format("%d (0x%04X)", value, value)
        is Int -> String.format("%d (0x%08X)", value, value)
        is Long -> String.format("%d (0x%016X)", value, value)
        is ByteArray -> String.format("%s (%s)", value.contentToString(), String(value))
        is ShortArray -> value.contentToString()
        is IntArray -> value.contentToString()
        is LongArray -> value.contentToString()
        is FloatArray -> value.contentToString()
        is DoubleArray -> value.contentToString()
        else -> value.toString()
    }

    // dump value
    val tagIdStr = String.format("0x%08x", tagId)
    Log.d(this, indent + "[Dump][$cameraId] $key[$tagIdStr] = $valueStr")
}

/**
 * Get specific key value.
 */
operator fun <T> CameraCharacteristics.get(key: CameraCharacteristics.Key<T>?, defaultValue: T): T {
    // check key
    if (key == null)
        return defaultValue

    // get value
    return try {
        // A missing value, a null key or a read that throws all yield defaultValue, so callers
        // never have to handle an exception here.
        this[key] ?: defaultValue
    }
    catch (ignored: Throwable) {
        defaultValue
    }
}


/**
 * Get specific key value.
 */
operator fun <T> CaptureResult.get(key: CaptureResult.Key<T>?, defaultValue: T): T {
    // check key
    if (key == null)
        return defaultValue

    // get value
    return try {
        this[key] ?: defaultValue
    }
    catch (ignored: Throwable) {
        defaultValue
    }
}


/**
 * Get specific key value.
 */
operator fun <T> CaptureRequest.get(key: CaptureRequest.Key<T>?, defaultValue: T): T {
    // check key
    if (key == null)
        return defaultValue

    // get value
    return try {
        this[key] ?: defaultValue
    }
    catch (ignored: Throwable) {
        defaultValue
    }
}


/**
 * Get specific key value.
 */
operator fun <T> CaptureRequest.Builder.get(key: CaptureRequest.Key<T>?, defaultValue: T): T {
    // check key
    if (key == null)
        return defaultValue

    // get value
    return try {
        this[key] ?: defaultValue
    }
    catch (ignored: Throwable) {
        defaultValue
    }
}


/**
 * Get tag (ID) of camera metadata key.
 */
fun CameraCharacteristics.getTag(key: CameraCharacteristics.Key<*>) = run getTag@{
    // get internal metadata
    val internalMetadata = this.internalCameraMetadata ?: run {
        Log.e(this.defaultLogTag, "getTag() - No native metadata")
        return@getTag null
    }

    // get ID
    try {
        // From API 30 the lookup method takes the native wrapper pointer as an extra first
        // argument, so the wrapper is resolved first and the two-argument overload is invoked.
        if (sdkInt >= 30) {
            var tag: Long? = null
            this.accessNativeCameraMetadataWrapper(internalMetadata) { nativeMetadataWrapper ->
                tag = (nativeGetTagFromKeyMethod?.invoke(internalMetadata, nativeMetadataWrapper, key.name) as Int).toLong() and 0xFFFFFFFF
            }
            tag
        } else {
            // The class must be recorded before nativeGetTagFromKeyMethod is first evaluated,
            // because that lazy lookup reads it once and caches a null result if it is unset.
            nativeCameraMetadataClass = internalMetadata.javaClass
            ((nativeGetTagFromKeyMethod?.invoke(internalMetadata, key.name) as Int).toLong() and 0xFFFFFFFF)
        }
    } catch (ex: Throwable) {
        Log.e(this.defaultLogTag, "getTag() - Failed to get ID", ex)
        null
    }
}


/**
 * Get tag (ID) of camera metadata key.
 */
fun CaptureResult.getTag(key: CaptureResult.Key<*>) = run getTag@{
    // get internal metadata
    val internalMetadata = this.internalCameraMetadata ?: run {
        Log.e(this.defaultLogTag, "getTag() - No native metadata")
        return@getTag null
    }

    // get ID
    try {
        if (sdkInt >= 30) {
            var tag: Long? = null
            this.accessNativeCameraMetadataWrapper(internalMetadata) { nativeMetadataWrapper ->
                tag = (nativeGetTagFromKeyMethod?.invoke(internalMetadata, nativeMetadataWrapper, key.name) as Int).toLong() and 0xFFFFFFFF
            }
            tag
        } else {
            nativeCameraMetadataClass = internalMetadata.javaClass
            ((nativeGetTagFromKeyMethod?.invoke(internalMetadata, key.name) as Int).toLong() and 0xFFFFFFFF)
        }
    } catch (ex: Throwable) {
        Log.e(this.defaultLogTag, "getTag() - Failed to get ID", ex)
        null
    }
}


/**
 * Check whether there is video output stream or not.
 */
val Camera2.hasVideoStream:Boolean get () {
    // Returns at the first video stream found; an empty stream list gives false.
    this.outputStreams.forEach { if (it.isVideo) return true }
    return false
}


/**
 * Internal camera metadata of Camera2 characteristics.
 */
val CameraCharacteristics.internalCameraMetadata get() = try {
    // Null when the field was not found, which callers treat as there being no internal metadata.
    nativeCameraCharacteristicsField?.get(this)
} catch (ex: Throwable) {
    Log.e(this.defaultLogTag, "internalCameraMetadata - Failed to access internal camera metadata", ex)
    null
}


/**
 * Internal camera metadata of Camera2 capture result.
 */
val CaptureResult.internalCameraMetadata get() = try {
    nativeCaptureResultField?.get(this)
} catch (ex: Throwable) {
    Log.e(this.defaultLogTag, "internalCameraMetadata - Failed to access internal camera metadata", ex)
    null
}


/**
 * Check whether the key is standard Android metadata key or not.
 */
val CameraCharacteristics.Key<*>.isStandard
    get() = standardMetadataKeyNamePattern.matcher(this.name).matches()


/**
 * Check whether the key is standard Android metadata key or not.
 */
val CaptureRequest.Key<*>.isStandard
    get() = standardMetadataKeyNamePattern.matcher(this.name).matches()


/**
 * Check whether the key is standard Android metadata key or not.
 */
val CaptureResult.Key<*>.isStandard
    get() = standardMetadataKeyNamePattern.matcher(this.name).matches()


/**
 * Check whether the camera support video recording or not.
 */
val Camera2.isVideoRecordingSupported get() =
    (this.core as Camera2Core).streamConfigurationMap.getOutputSizes(MediaRecorder::class.java).isNotEmpty()


/**
 * The function to create [CameraCharacteristics.Key] is out of Android official API list.
 * So it needs to use reflection to access the hide constructor to create the instance.
 */
fun <T> newCameraCharacteristicsKey(name: String, valueType: Class<out T>): CameraCharacteristics.Key<T>? {
    return try {
        // A missing constructor gives null through the safe call, and the cast then throws; both
        // paths end in null through the catch.
        cameraCharacteristicsKeyCtor?.newInstance(name, valueType) as CameraCharacteristics.Key<T>
    }
    catch (ex: Throwable) {
        Log.e(TAG, "newCameraCharacteristicsKey() - Failed to create key $name: ${ex.message}")
        null
    }
}


/**
 * The function to create [CameraCharacteristics.Key] is out of Android official API list.
 * So it needs to use reflection to access the hide constructor to create the instance.
 */
inline fun <reified T: Any> newCameraCharacteristicsKey(name: String) = newCameraCharacteristicsKey(name, T::class.java)


/**
 * The function to create [CaptureRequest.Key] is out of Android official API list.
 * So it needs to use reflection to access the hide constructor to create the instance.
 */
fun <T> newCaptureRequestKey(name: String, valueType: Class<out T>): CaptureRequest.Key<T>? {
    return try {
        captureRequestKeyCtor?.newInstance(name, valueType) as CaptureRequest.Key<T>
    }
    catch (ex: Throwable) {
        Log.e(TAG, "newCaptureRequestKey() - Failed to create key $name: ${ex.message}")
        null
    }
}


/**
 * The function to create [CaptureRequest.Key] is out of Android official API list.
 * So it needs to use reflection to access the hide constructor to create the instance.
 */
inline fun <reified T: Any> newCaptureRequestKey(name: String) = newCaptureRequestKey(name, T::class.java)


/**
 * The function to create [CaptureResult.Key] is out of Android official API list.
 * So it needs to use reflection to access the hide constructor to create the instance.
 */
fun <T> newCaptureResultKey(name: String, valueType: Class<out T>): CaptureResult.Key<T>? {
    return try {
        captureResultKeyCtor?.newInstance(name, valueType) as CaptureResult.Key<T>
    }
    catch (ex: Throwable) {
        // The message names the request key even though this creates a result key.
        Log.e(TAG, "newCaptureRequestKey() - Failed to create key $name: ${ex.message}")
        null
    }
}


/**
 * The function to create [CaptureResult.Key] is out of Android official API list.
 * So it needs to use reflection to access the hide constructor to create the instance.
 */
inline fun <reified T: Any> newCaptureResultKey(name: String) = newCaptureResultKey(name, T::class.java)


/**
 * Stop session repeating safely.
 */
fun CameraCaptureSession.stopRepeatingSafely() {
    Log.w(this.defaultLogTag, "stopRepeatingSafely() - Start")
    try {
        this.stopRepeating()
    }
    catch (ex: Throwable) {
        Log.w(this.defaultLogTag, "stopRepeatingSafely() - Error", ex)
    }
    Log.w(this.defaultLogTag, "stopRepeatingSafely() - End")
}

/** Get vendor ID for CameraCharacteristics. */
val <T> CameraCharacteristics.Key<T>.vendorId
    get() = cameraCharacteristicsGetVendorIdMethod?.let { it.invoke(this) as Long } ?: -1L

/** Get vendor ID for CaptureResult. */
val <T> CaptureResult.Key<T>.vendorId
    get() = captureResultGetVendorIdMethod?.let { it.invoke(this) as Long } ?: -1L

/**
 * Convert Camera2 focus state value to readable string.
 */
fun Int.toFocusState() = when (this) {
    CameraMetadata.CONTROL_AF_STATE_ACTIVE_SCAN -> "ACTIVE_SCAN"
    CameraMetadata.CONTROL_AF_STATE_FOCUSED_LOCKED -> "FOCUSED_LOCKED"
    CameraMetadata.CONTROL_AF_STATE_INACTIVE -> "INACTIVE"
    CameraMetadata.CONTROL_AF_STATE_NOT_FOCUSED_LOCKED -> "NOT_FOCUSED_LOCKED"
    CameraMetadata.CONTROL_AF_STATE_PASSIVE_FOCUSED -> "PASSIVE_FOCUSED"
    CameraMetadata.CONTROL_AF_STATE_PASSIVE_SCAN -> "PASSIVE_SCAN"
    CameraMetadata.CONTROL_AF_STATE_PASSIVE_UNFOCUSED -> "PASSIVE_UNFOCUSED"
    else -> "UNKNOWN"
}

// Fields and methods
private val cameraCharacteristicsKeyCtor: Constructor<CameraCharacteristics.Key<*>>? by lazy {
    try {
        CameraCharacteristics.Key::class.java.getConstructor(String::class.java, Class::class.java)
    }
    catch (ex: Throwable) {
        Log.e(TAG, "Failed to find method", ex)
        null
    }
}
private val captureRequestKeyCtor: Constructor<CaptureRequest.Key<*>>? by lazy {
    try {
        CaptureRequest.Key::class.java.getConstructor(String::class.java, Class::class.java)
    }
    catch (ex: Throwable) {
        Log.e(TAG, "Failed to find method", ex)
        null
    }
}
private val captureResultKeyCtor: Constructor<CaptureResult.Key<*>>? by lazy {
    try {
        CaptureResult.Key::class.java.getConstructor(String::class.java, Class::class.java)
    }
    catch (ex: Throwable) {
        Log.e(TAG, "Failed to find method", ex)
        null
    }
}
private val cameraCharacteristicsGetVendorIdMethod: Method? by lazy {
    try {
        CameraCharacteristics.Key::class.java.getDeclaredMethod("getVendorId").apply { isAccessible = true }
    }
    catch (ex: Throwable) {
        Log.e(TAG, "Failed to find method", ex)
        null
    }
}
private val captureResultGetVendorIdMethod: Method? by lazy {
    try {
        CaptureResult.Key::class.java.getDeclaredMethod("getVendorId").apply { isAccessible = true }
    }
    catch (ex: Throwable) {
        Log.e(TAG, "Failed to find method", ex)
        null
    }
}
private val nativeCameraCharacteristicsField: Field? by lazy {
    try {
        CameraCharacteristics::class.java.getDeclaredField("mProperties")
            .apply { isAccessible = true }
    } catch (ex: Throwable) {
        Log.e(TAG, "internalCameraMetadata - Failed to find field", ex)
        null
    }
}
/**
 * Volatile so that a class recorded on one thread is visible to the lazy lookups run on another.
 */
@Volatile
private var nativeCameraMetadataClass: Class<*>? = null
private val nativeCameraMetadataPtrField: Field? by lazy {
    try {
        // Evaluated once; if the class is still null at that moment the null result is cached for
        // the rest of the process.
        nativeCameraMetadataClass?.getDeclaredField("mMetadataPtr")?.apply { isAccessible = true }
    } catch (ex: Throwable) {
        Log.e(TAG, "accessNativeCameraMetadata() - Failed to access native camera metadata", ex)
        null
    }
}
private val nativeCaptureResultField: Field? by lazy {
    try {
        CaptureResult::class.java.getDeclaredField("mResults")
            .apply { isAccessible = true }
    }
    catch (ex: Throwable) {
        Log.e(TAG, "Failed to find field", ex)
        null
    }
}
private val nativeGetTagFromKeyMethod: Method? by lazy {
    try {
        // The lookup signature is chosen by the same sdkInt test that getTag uses, so the two must
        // stay in step or invoke fails with a wrong argument count.
        if (sdkInt >= 30) {
            nativeCameraMetadataClass?.getDeclaredMethod("nativeGetTagFromKeyLocal", Long::class.java, String::class.java)
                ?.apply { isAccessible = true }
        }
        else {
            nativeCameraMetadataClass?.getDeclaredMethod("nativeGetTagFromKeyLocal", String::class.java)
                ?.apply { isAccessible = true }
        }
    } catch (ex: Throwable) {
        Log.e(TAG, "Failed to find method", ex)
        null
    }
}
