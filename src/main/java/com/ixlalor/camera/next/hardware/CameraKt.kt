package com.ixlalor.camera.next.hardware

import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Rotation
import com.ixlalor.base.SimpleHandle
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.defaultLogTag
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.next.media.shareOwnership
import com.ixlalor.camera.next.media.tryConvertToNV21
import com.ixlalor.camera.next.media.tryConvertToRgba
import com.ixlalor.threading.Dispatcher
import kotlin.math.roundToInt

/**
 * Created and started only on first use, so cameras with their own image thread never start it.
 */
private val previewFrameCopyingThread: HandlerThread by lazy {
    HandlerThread.createAndStart("Camera preview frame copying thread")
}

/**
 * Get active sensor size in pixels.
 */
inline val Camera.activeSensorSize: Size get() = get(Camera.PROP_ACTIVE_SENSOR_SIZE)

/**
 * Cast [Camera] instance to required type or null if cannot do that.
 */
@AccessOnDependencyThread
inline fun <reified TCamera: Camera> Camera?.asInterface(): TCamera? = this?.asInterface(TCamera::class.java)

/**
 * Calculate difference between camera orientation and specific [Rotation].
 */
@ThreadSafe
fun Camera.calculateOrientationDiff(targetRotation: Rotation) = calculateOrientationDiff(targetRotation.deviceOrientation)

/**
 * Calculate difference between camera orientation and specific target device orientation.
 */
@ThreadSafe
fun Camera.calculateOrientationDiff(targetOrientation: Int): Int {
    // Front lenses are mirrored, so the device orientation is subtracted. Example: back sensor 90,
    // target 270 gives (270 + 90 + 360) % 360 = 0; front sensor 270, target 90 gives (-90 + 270 +
    // 360) % 360 = 180. Adding 360 keeps the result non-negative for inputs in 0..360.
    return ((if (this.lensFacing == CameraInfo.LensFacing.FRONT)
        -targetOrientation
    else
        targetOrientation) + this.sensorOrientation + 360) % 360
}

/**
 * Get state of capturing operation.
 */
@ThreadSafe
val Camera.captureState: Camera.CaptureState get() = get(Camera.PROP_CAPTURE_STATE)

/**
 * Copy the preview frame asynchronously and notify via callback.
 */
@ThreadSafe
fun Camera.copyLatestPreviewFrame(dispatcher: Dispatcher, callback: (image: Image?)->Unit): Handle {
    // setup waiting handle
    val waitHandle = SimpleHandle("LatestCopyPreviewFrame") { _: Handle -> }

    // setup action
    val action: ()->Unit = {
        if (waitHandle.isInvalid.not()) {
            // copy latest preview frame
            copyLatestPreviewFrame().let { pf ->
                // copy frame
                if (pf != null) {
                    // The copied frame is turned into a shareable owner so it can outlive this
                    // thread's stack; the finally below releases this thread's reference whether
                    // or not posting succeeds.
                    val sf = pf.makeOwnershipShareable()
                    try {
                        // A second owner is taken for the dispatcher thread, which releases it
                        // after the callback even when the handle was closed meanwhile and the
                        // callback is skipped.
                        sf.shareOwnership().let { pf ->
                            // call back
                            dispatcher.post {
                                try {
                                    // The handle is checked again on the dispatcher thread because
                                    // it may have been closed after the copy started.
                                    if (waitHandle.isValid)
                                        callback(pf)
                                }
                                finally {
                                    pf?.release()
                                }
                            }
                        }
                    }
                    finally {
                        sf?.release()
                    }
                }
                // callback without image
                else
                    dispatcher.post {
                        // A null frame is still reported to the callback, so callers are always
                        // answered while the handle stays valid.
                        if (waitHandle.isValid)
                            callback(null)
                    }
            }
        }
    }

    // schedule to do copy
    val copyingThread = (this.core as? Camera2Core)?.imageHandlerThread ?: previewFrameCopyingThread
    // A zero result from post means the action was not queued; Handle.INVALID is returned and the
    // callback is never invoked.
    return if (copyingThread.dispatcher.post(action) != 0L)
        waitHandle
    else {
        Log.e(this.defaultLogTag, "copyLatestPreviewFrame() - Failed to post action")
        Handle.INVALID
    }
}

/**
 * Copy the preview frame asynchronously and notify via callback.
 */
@ThreadSafe
fun Camera.copyLatestPreviewFrame(dispatcher: Dispatcher, conversionFunc: (Image)->Image?, callback: (image: Image?)->Unit): Handle {
    // setup waiting handle
    val waitHandle = SimpleHandle("LatestCopyPreviewFrame") { _: Handle -> }

    // setup action
    val action: ()->Unit = {
        if (waitHandle.isInvalid.not()) {
            // copy latest preview frame
            copyLatestPreviewFrame().let { pf ->
                // copy frame
                if (pf != null) {
                    val sf = pf.makeOwnershipShareable()
                    try {
                        // The conversion runs on the copying thread, not the dispatcher; a null
                        // result is reported as a null callback.
                        sf.let { conversionFunc(it) }?.let { f ->
                            dispatcher.post {
                                // call back
                                val cf = f.makeOwnershipShareable()
                                // The converted image gets its own shareable owner for the
                                // callback, released afterwards whether or not the callback ran.
                                try {
                                    if (waitHandle.isValid)
                                        callback(cf)
                                }
                                finally {
                                    cf?.release()
                                }
                            }
                        }
                        ?: dispatcher.post {
                            // callback without image
                            if (waitHandle.isValid)
                                callback(null)
                        }
                    }
                    finally {
                        sf?.release()
                    }
                }
                // callback without image
                else
                    dispatcher.post {
                        if (waitHandle.isValid)
                            callback(null)
                    }
            }
        }
    }

    // schedule to do copy
    val copyingThread = (this.core as? Camera2Core)?.imageHandlerThread ?: previewFrameCopyingThread
    return if (copyingThread.dispatcher.post(action) != 0L)
        waitHandle
    else {
        Log.e(this.defaultLogTag, "copyLatestPreviewFrame() - Failed to post action")
        Handle.INVALID
    }
}

/**
 * Copy the preview frame asynchronously and notify via callback.
 */
@ThreadSafe
fun Camera.copyLatestPreviewFrame(format: Int, callback: (image: Image?)->Unit) =
        this.copyLatestPreviewFrame(format, Dispatcher.current, callback)

/**
 * Copy the preview frame asynchronously and notify via callback.
 */
@ThreadSafe
fun Camera.copyLatestPreviewFrame(format: Int, dispatcher: Dispatcher, callback: (image: Image?)->Unit): Handle {
    return this.copyLatestPreviewFrame(dispatcher, { sourceImage ->
        if (sourceImage.format == format)
            // When formats already match, only a new ownership share is returned instead of a
            // conversion; the caller releases its own reference separately.
            sourceImage.shareOwnership()
        else when (format) {
            ImageFormat.NV21 -> sourceImage.tryConvertToNV21()
            PixelFormat.RGBA_8888 -> sourceImage.tryConvertToRgba()
            else -> {
                // Only NV21 and RGBA_8888 are converted; any other format yields a null callback.
                Log.e("Camera", "copyLatestPreviewFrame() - Unsupported format: $format")
                null
            }
        }
    }, callback)
}

/**
 * Generate new unique ID which can represent next picture.
 */
@ThreadSafe
fun Camera.generatePictureId() = StringBuilder(this.id).let { idBuilder ->
    // camera + picture
    idBuilder.append("-Picture-")
    // append characters randomly
    for (i in 1..4)
        // Math.random() * 25 rounded gives 0..25, so each character falls in 'a'..'z'; 'a' and 'z'
        // come up half as often as the other letters because they take only half-width rounding
        // intervals. Four letters give 26^4 = 456976 values, so collisions are possible.
        idBuilder.append(((Math.random() * 25).roundToInt() + 'a'.toInt()).toChar())
    // complete
    idBuilder.toString()
}

/**
 * Generate new unique ID which can represent next postview.
 */
@ThreadSafe
fun Camera.generatePostviewId() = StringBuilder(this.id).let { idBuilder ->
    // camera + postview
    idBuilder.append("-Postview-")
    // append characters randomly
    for (i in 1..4)
        idBuilder.append(((Math.random() * 25).roundToInt() + 'a'.toInt()).toChar())
    // complete
    idBuilder.toString()
}

/**
 * Check whether interface is supported by this camera or not.
 */
@AccessOnDependencyThread
inline fun <reified TCamera: Camera> Camera?.hasInterface(): Boolean = this?.asInterface(TCamera::class.java) != null

/**
 * Check whether interface is supported by this camera or not.
 */
@AccessOnDependencyThread
fun <TCamera: Camera> Camera?.hasInterface(type: Class<TCamera>): Boolean = this?.asInterface(type) != null

/**
 * Check whether this camera has multiple lenses or not.
 */
@ThreadSafe
inline val Camera.isMultiLenses: Boolean get() = (lensType == CameraInfo.LensType.MULTIPLE)

/**
 * Check whether capturing multiple pictures in parallel is supported or not.
 */
@ThreadSafe
inline val Camera.isMultiPictureCaptureSupported: Boolean get() = get(Camera.PROP_IS_MULTI_PICTURE_CAPTURE_SUPPORTED)

/**
 * Check whether camera has been opened or not.
 */
@ThreadSafe
val Camera.isOpened: Boolean get() = (get<Camera.State>(Camera.PROP_STATE) == Camera.State.OPENED)

/**
 * Check whether camera is opening or has been opened.
 */
@ThreadSafe
val Camera.isOpeningOrOpened: Boolean get() {
    return when (get<Camera.State>(Camera.PROP_STATE)) {
        Camera.State.OPENING,
        Camera.State.OPENED -> true
        else -> false
    }
}

/**
 * Check whether receiving preview frames or not.
 */
@ThreadSafe
inline val Camera.isPreviewActive: Boolean get() {
    // ERROR counts as active, so a preview that failed after starting still reports true until it
    // leaves that state.
    return when (get<OperationState?>(Camera.PROP_PREVIEW_STATE)) {
        OperationState.STARTING,
        OperationState.STARTED,
        OperationState.ERROR -> true
        else -> false
    }
}

/**
 * Check whether preview is supported or not.
 */
@ThreadSafe
fun Camera.isPreviewSizeSupported(size: Size, frameRate: Double = Double.NaN) = this.getPreviewSizes(frameRate).contains(size)

/**
 * Check whether preview is supported or not.
 */
@ThreadSafe
fun Camera.isPreviewSizeSupported(width: Int, height: Int, frameRate: Double = Double.NaN) = this.getPreviewSizes(frameRate).contains(Size(width, height))

/**
 * Check whether receiving preview frames or not.
 */
@ThreadSafe
inline val Camera.isPreviewStarted: Boolean get() = get<OperationState>(Camera.PROP_PREVIEW_STATE) == OperationState.STARTED

/**
 * Check whether receiving preview frames or not.
 */
@ThreadSafe
inline val Camera.isPreviewStarting: Boolean get() = get<OperationState>(Camera.PROP_PREVIEW_STATE) == OperationState.STARTING

/**
 * Check whether this camera has a single lens or not.
 */
@ThreadSafe
inline val Camera.isSingleLens: Boolean get() = (lensType != CameraInfo.LensType.MULTIPLE)

/**
 * Get mode of preview output.
 */
inline val Camera.previewOutputMode: Camera.PreviewOutputMode get() = get(Camera.PROP_PREVIEW_OUTPUT_MODE)

/**
 * Get state of preview operation.
 */
inline val Camera.previewState: OperationState get() = get(Camera.PROP_PREVIEW_STATE)

/**
 * Register a callback for the first preview frame.
 */
@AccessOnDependencyThread
fun Camera.registerOneShotPreviewCallback(
    params: Camera.PreviewFrameCallbackParams,
    callback: (Camera, Image)->Unit) : Handle {
    // register callback
    var isFrameReceived = false
    // Declared before assignment so the lambda can close over the handle it is stored in; a frame
    // that arrives before the assignment finishes sees null here, and the flag alone stops a
    // second delivery.
    var handle: Handle? = null
    handle = registerPreviewFrameCallback(params) { camera, previewFrame ->
        if (!isFrameReceived) {
            // Set before closing the handle and calling back, so a frame delivered while the
            // callback runs is ignored and the callback fires at most once.
            isFrameReceived = true
            // Closing the registration here lets this return value also cancel the wait when the
            // caller closes it before any frame arrives.
            Handle.close(handle)
            callback(camera, previewFrame)
        }
    }
    return handle ?: Handle.INVALID
}

/**
 * Get state of camera.
 */
val Camera.state: Camera.State get() = get(Camera.PROP_STATE)

/**
 * Get shutter state.
 */
val Camera.shutterState: Camera.ShutterState get() = get(Camera.PROP_SHUTTER_STATE)
