package com.ixlalor.camera.next.media

import android.graphics.Bitmap
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.YuvImage
import android.hardware.HardwareBuffer
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.defaultLogTag
import com.ixlalor.base.isValid
import com.ixlalor.camera.next.loadNativeLibraries
import com.ixlalor.diagnostics.diagnose
import com.ixlalor.interop.NativeMemory
import com.ixlalor.io.FileUtils
import com.ixlalor.io.write
import com.ixlalor.media.ImageUtils
import com.ixlalor.util.Feature
import com.ixlalor.util.copyTo
import com.ixlalor.util.nativeAccess
import com.ixlalor.util.toByteArray
import java.io.ByteArrayInputStream
import java.io.File
import java.io.OutputStream
import java.nio.ByteBuffer
import java.util.Locale
import kotlin.jvm.internal.Ref
import kotlin.math.min

/**
 * Image data.
 */
interface Image {

    companion object {

        /**
         * Allow [Image] instances to be released by GC.
         */
        val FEATURE_ALLOW_RELEASING_BY_GC = Feature.create("Image.AllowReleasingByGC")

        /**
         * Profile YUV conversion.
         */
        val FEATURE_PROFILE_YUV_CONVERSION = Feature.create("Profiling.Image.YuvConversion")

        /**
         * Trace [Image] instances.
         */
        val FEATURE_TRACE_INSTANCES = Feature.create("Tracing.Image.Instances")

        /**
         *  Log native memory usage of [Image] instances.
         */
        val FEATURE_TRACE_NATIVE_MEMORY_USAGE = Feature.create("Tracing.Image.NativeMemoryUsage")

        /**
         * Log [Image]'s releasing by [Image.release].
         */
        val FEATURE_TRACE_RELEASING = Feature.create("Tracing.Image.Releasing")

        /**
         * Log [Image]'s releasing by GC.
         */
        val FEATURE_TRACE_RELEASING_BY_GC = Feature.create("Tracing.Image.ReleasingByGC")


        /**
         * Select default byte count of given plane, null for unsupported format.
         */
        fun selectDefaultByteCount(format: Int, width: Int, height: Int, planeIndex: Int) = when (format) {
            // All sizes use Int arithmetic, so very large width*height products can overflow.
            1 -> width * height * 4
            // Plane 0 gets the full width*height, and each later plane gets half of that, e.g.
            // 640x480 gives 307200 then 153600 bytes.
            35 -> if (planeIndex > 0) width * height / 2 else width * height
            17 -> width * height * 3 / 2
            4, 32 -> width * height * 2
            else -> null
        }


        /**
         * Get estimated byte count of image data.
         */
        fun getEstimatedImageBytes(width: Int, height: Int, format: Int, numImages: Int): Long {
            // Each dimension is padded by its own remainder modulo 64, so 100 becomes 136 and 128
            // stays 128; the result is an estimate, not a true alignment.
            val alignedWidth = width + (width % 64)
            val alignedHeight = height + (height % 64)
            val bytesPerPixel = when (format) {
                1, 2 -> 4.0
                3 -> 3.0
                4, 16 -> 2.0
                17 -> 1.5
                20, 32, 35 -> 2.0
                538982489 -> 1.0
                842094169 -> 1.5
                1144402265 -> 2.0
                37 -> 1.25
                38 -> 1.5
                256, 257 -> 0.3
                else -> throw UnsupportedOperationException(String.format("Invalid format specified %d", format))
            }
            // Computed in double and then truncated, so 1920x1080 with bytes per pixel 1.5 and 2
            // images gives 1920*1104*1.5*2 = 6359040 bytes.
            return (alignedWidth.toDouble() * alignedHeight * bytesPerPixel * numImages).toLong()
        }


        /**
         * Select row stride of pixels, null for unsupported format.
         */
        fun selectDefaultRowStride(format: Int, width: Int) = when (format) {
            1 -> width * 4
            // A row stride of 0 is returned here, so callers must not divide by the stride for
            // this format.
            256 -> 0
            4, 32 -> width * 2
            17, 35 -> width
            else -> null
        }


        /**
         * Select pixel stride, 0 for unsupported format.
         */
        fun selectDefaultPixelStride(format: Int) = when (format) {
            1 -> 4
            17, 35, 256 -> 1
            4, 32 -> 2
            else -> 0
        }


        /**
         * Select plane count.
         */
        fun selectPlaneCount(format: Int) = when (format) {
            // The plane count is 0 for formats not listed, matching the 0 pixel stride returned
            // for them.
            1 -> 1
            35 -> 3
            17, 256 -> 1
            4, 32 -> 1
            else -> 0
        }
    }


    /**
     * Creation stack trace of this object.
     */
    val creationStackTrace: List<StackTraceElement>?


    /**
     * Time of creation.
     */
    val creationTime: Long


    /**
     * Image format.
     */
    val format: Int


    /**
     * Get wrapped hardware buffer.
     */
    val hardwareBuffer: HardwareBuffer?


    /**
     *  Height.
     */
    val height: Int


    /**
     * Check whether stored on native memory or not.
     */
    val isNative: Boolean


    /**
     * Check whether stored on Java heap or not.
     */
    val isIncludedInJavaHeap: Boolean


    /**
     * Check whether image has been released or not.
     */
    val isReleased: Boolean


    /**
     * Get planes of this image.
     */
    val planes: List<ImagePlane>


    /**
     * Stack trace of releasing this image.
     */
    val releasingStackTrace: List<StackTraceElement>?


    /**
     * Time stamp.
     */
    val timestamp: Long


    /**
     * Width.
     */
    val width: Int


    /**
     * Release this image.
     */
    fun release()
}
private const val TAG = "Image"

/**
 * Get total byte count.
 */
@ThreadSafe
val Image.byteCount: Int
    get() {
        var byteCount = 0
        planes.forEach { byteCount += it.byteCount }
        return byteCount
    }

/**
 * Compress to JPEG binary data with given quality index.
 *
 * @param stream stream to write JPEG data.
 * @param qualityIndex Quality index. Value must be between 0 and 100.
 * @throws RuntimeException If format is not supported or failed to convert image before compressing.
 */
fun Image.compressToJpeg(stream: OutputStream, qualityIndex: Int) {
    // check state
    verifyReleasingState()

    // compress
    when (format) {
        PixelFormat.RGBA_8888, ImageFormat.RGB_565 -> {
            val bitmap = tryConvertToBitmap()
            if (bitmap == null) {
                throw RuntimeException("Failed to convert to bitmap")
            }
            bitmap.compress(Bitmap.CompressFormat.JPEG, qualityIndex, stream)
        }
        ImageFormat.JPEG -> {
            // JPEG data is already encoded, so the bytes are streamed unchanged; rewinding both
            // before and after the write leaves the buffer readable by later callers.
            val buffer = planes[0].buffer
            buffer.rewind()
            stream.write(buffer)
            buffer.rewind()
        }
        ImageFormat.YUV_420_888 -> run {
            val image = tryConvertToNV21()
            if (image == null) {
                throw RuntimeException("Failed to convert to NV21")
            }
            try {
                // The converted NV21 image is temporary and is always released, even when
                // compression throws.
                image.compressToJpeg(stream, qualityIndex)
            } finally {
                image.release()
            }
        }
        ImageFormat.NV21 -> {
            val buffer = planes[0].buffer
            buffer.rewind()
            val data = ByteArray(buffer.remaining())
            buffer.get(data)
            val rowStride = planes[0].rowStride
            // YuvImage takes its strides as an array indexed by plane; only the first two entries
            // are used, Y and the interleaved VU, and both share the plane row stride.
            val chromaRowStrides = IntArray(height).apply {
                for (i in indices) {
                    this[i] = rowStride
                }
            }
            buffer.rewind()
            // Compression failures in this branch are logged but not thrown, unlike the other
            // formats.
            runCatching {
                val image = YuvImage(
                    data,
                    ImageFormat.NV21,
                    width,
                    height,
                    chromaRowStrides
                )
                image.compressToJpeg(Rect(0, 0, width, height), qualityIndex, stream)
            }.onFailure {
                it.printStackTrace()
                Log.w(TAG, "compressToJpeg() - Fail to compress to jpeg")
            }
        }
        else -> {
            throw RuntimeException("Unsupported format: $format")
        }
    }
}

/**
 * Compress to JPEG binary data with given quality index.
 *
 * @param filePath Path of JPEG file.
 * @param qualityIndex Quality index. Value must be between 0 and 100.
 * @throws RuntimeException If format is not supported or failed to convert image before compressing.
 */
fun Image.compressToJpeg(filePath: String, qualityIndex: Int) {
    // The output stream is opened with a lock timeout of 10000 and is closed after writing, even
    // when compression throws.
    FileUtils.openLockedOutputStream(filePath, 10000).use {
        compressToJpeg(it, qualityIndex)
    }
}

/**
 * Compress to JPEG binary data with given quality index.
 *
 * @param file File to write JPEG data.
 * @param qualityIndex Quality index. Value must be between 0 and 100.
 * @throws RuntimeException If format is not supported or failed to convert image before compressing.
 */
fun Image.compressToJpeg(file: File, qualityIndex: Int) {
    FileUtils.openLockedOutputStream(file.absolutePath, 10000).use {
        compressToJpeg(it, qualityIndex)
    }
}

/**
 * Copy pixels/bytes to given destination [Image].
 * Both source and destination [Image] must have same [Image.getWidth], [Image.getHeight] and [Image.getFormat].
 *
 * @param dest Destination [Image].
 */
fun Image.copyTo(dest: Image) {
    // check state
    verifyReleasingState()
    dest.verifyReleasingState()
    // Copying an image onto itself is a no-op, and this check must come before the compatibility
    // test.
    if (dest === this) {
        return
    }

    // check compatibility
    if (!isCompatibleWith(dest))
        throw IllegalArgumentException("Not compatible with destination image.")

    // copy planes
    for (p in planes.indices) {
        val srcPlane = planes[p]
        val dstPlane = dest.planes[p]
        val srcBuffer = srcPlane.buffer
        val dstBuffer = dstPlane.buffer
        val srcBufferPos = srcBuffer.position()
        val dstBufferPos = dstBuffer.position()
        srcBuffer.rewind()
        dstBuffer.rewind()
        val srcPixelStride = srcPlane.pixelStride
        val dstPixelStride = dstPlane.pixelStride
        val srcRowStride = srcPlane.rowStride
        val dstRowStride = dstPlane.rowStride
        // Matching strides mean the layouts are identical, so the whole plane is copied in one
        // bulk put; when the source holds more bytes than the destination, a duplicate with a
        // reduced limit copies only what fits without moving the source limit.
        if (srcPixelStride == dstPixelStride && srcRowStride == dstRowStride) { // no padding
            if (srcBuffer.remaining() <= dstBuffer.remaining())
                dstBuffer.put(srcBuffer)
            else
                dstBuffer.put(srcBuffer.duplicate().apply { limit(dstBuffer.remaining()) })
        } else if (srcPixelStride == dstPixelStride) {
            // line by line
            val rowByteCount = min(srcRowStride, dstRowStride)
            // The row count is capped at the image height, and it is rounded up so that a final
            // row shorter than the row stride is still counted; for example, 1000 bytes at stride
            // 256 gives 4 rows.
            val rowCount = min(Math.ceil(srcBuffer.remaining().toDouble() / srcRowStride).toInt(), height)
            srcBuffer.nativeAccess(true) { srcPtr ->
                dstBuffer.nativeAccess(false) { dstPtr ->
                    var srcRowPtr = srcPtr
                    var dstRowPtr = dstPtr
                    for (r in 0 until rowCount) {
                        val byteCount = min(rowByteCount, min(srcBuffer.remaining() - r * srcRowStride, dstBuffer.remaining() - r * dstRowStride))
                        if (byteCount > 0)
                            NativeMemory.copy(srcRowPtr, dstRowPtr, byteCount)
                        srcRowPtr += srcRowStride
                        dstRowPtr += dstRowStride
                    }
                }
            }
        } else {
            // pixel by pixel
            val pixelByteCount = min(srcPixelStride, dstPixelStride)
            val pixelCountInLine = min(Math.ceil(srcRowStride.toDouble() / srcPixelStride).toInt(), width)
            val rowCount = min(Math.ceil(srcBuffer.remaining().toDouble() / srcRowStride).toInt(), height)
            srcBuffer.nativeAccess(true) { srcPtr ->
                dstBuffer.nativeAccess(false) { dstPtr ->
                    var srcRowPtr = srcPtr
                    var dstRowPtr = dstPtr
                    for (r in 0 until rowCount) {
                        var srcPixelPtr = srcRowPtr
                        var dstPixelPtr = dstRowPtr
                        for (p in 0 until pixelCountInLine) {
                            val byteCount = min(pixelByteCount, min(srcBuffer.remaining() - r * srcRowStride - p * srcPixelStride, dstBuffer.remaining() - r * dstRowStride - p * dstPixelStride))
                            if (byteCount > 0)
                                NativeMemory.copy(srcPixelPtr, dstPixelPtr, byteCount)
                            srcPixelPtr += srcPixelStride
                            dstPixelPtr += dstPixelStride
                        }
                        srcRowPtr += srcRowStride
                        dstRowPtr += dstRowStride
                    }
                }
            }
        }
        // The original buffer positions are restored so that callers keep their read and write
        // state after the copy.
        srcBuffer.position(srcBufferPos)
        dstBuffer.position(dstBufferPos)
    }
}

/**
 * Create a [NativeImageHandle] which represents this [Image] and can be used on native side.
 *
 * @return Image handle. Null if this [Image] is not native image or failed to create handle.
 */
fun Image.createNativeImageHandle(): NativeImageHandle? {
    // check state
    verifyReleasingState()
    if (!isNative) {
        Log.e(TAG, "createNativeImageHandle() - Not a native image")
        return null
    }

    // load libraries
    if (!loadNativeLibraries()) {
        Log.e(TAG, "createNativeImageHandle() - Failed to load libraries")
        return null
    }

    // attach
    val planes = this.planes
    val planeCount = planes.size
    val planeBuffers = Array(planeCount) { planes[it].buffer }
    val planeFileDescriptors = IntArray(planeCount) { planes[it].fileDescriptor }
    val planePixelStrides = IntArray(planeCount) { planes[it].pixelStride }
    val planeRowStrides = IntArray(planeCount) { planes[it].rowStride }
    val handle = createNativeImageHandleInternal(
        format, width, height, timestamp,
        planeBuffers, planeFileDescriptors, planePixelStrides, planeRowStrides
    )
    // A handle value of zero signals a native failure.
    if (handle != 0L)
        return NativeImageHandle(this, handle)
    Log.e(TAG, "createNativeImageHandle() - Failed to create handle")
    return null
}

/**
 * Log error about [Image] instance has not been released properly.
 */
internal fun Image.diagnoseReleasingByGC() {
    diagnose(this, TAG) {
        printSymptom("Instance was not released properly, which is now collecting by GC.")
        describe("Instance creation time: ${formatDateTime(this@diagnoseReleasingByGC.creationTime)}")
        val creationStackTrace = this@diagnoseReleasingByGC.creationStackTrace
        if (!creationStackTrace.isNullOrEmpty()) {
            describe("Instance creation stack trace:")
            describe(creationStackTrace.toTypedArray())
        }
        describe("Please make sure instance will be released explicitly.")
    }
}

/**
 * Find [Image] wrapped (directly or indirectly) in current [Image] which matches given [predicate].
 * If current [Image] is not a kind of [ImageWrapper], null will be returned.
 *
 * @param predicate A predicate which checks whether giving [Image] wrapped in current [Image] matches to specific criteria or not.
 * @return The [Image] which matches giving criteria. Null for no matching.
 */
inline fun Image.findWrappedImage(predicate: (Image) -> Boolean): Image? {
    // Returns null right away when this image wraps nothing; otherwise the chain is walked inward,
    // and the outermost matching wrapped image is returned. This image itself is never tested.
    var image: ImageWrapper = if (this is ImageWrapper) this else return null
    while (true) {
        val wrapped = image.wrappedImage
        if (predicate(wrapped)) {
            return wrapped
        }
        if (wrapped is ImageWrapper) {
            image = wrapped
        } else {
            return null
        }
    }
}

/**
 * Check whether two [Image]s have same [width], [height], [format] and number of [planes].
 */
fun Image.isCompatibleWith(image: Image) =
    (width == image.width
            && height == image.height
            && format == image.format
            && planes.size == image.planes.size)

/**
 * Check whether two [Image]s have a strict compatibility or not.
 */
fun Image.isStrictCompatibleWith(image: Image): Boolean {
    if (this === image)
        return true
    if (!this.isCompatibleWith(image))
        return false
    val planes0 = planes
    val planes1 = image.planes
    for (p in planes0.indices) {
        if (!planes0[p].isCompatibleWith(planes1[p]))
            return false
    }
    return true
}

/**
 * Check whether [Image] instance is empty (has no data) or not.
 */
fun Image.isEmpty() = planes.isEmpty() || planes[0].buffer.capacity() == 0

/**
 * Check whether format of this [Image] is [ImageFormat.JPEG] or not.
 */
val Image.isJpegFormat get() = (format == ImageFormat.JPEG)

/**
 * Check whether format of this [Image] is [ImageFormat.NV21] or not.
 */
val Image.isNv21Format get() = (format == ImageFormat.NV21)

/**
 * Check whether ownership of this [Image] is shareable or not.
 */
val Image.isOwnershipShareable get() = (this is SharedOwnershipImage)

/**
 * Check whether format of this [Image] is RAW type or not.
 */
val Image.isRawFormat get() = format.let { it == ImageFormat.RAW10 || it == ImageFormat.RAW12 || it == ImageFormat.RAW_SENSOR }

/**
 * Log all shared ownerships of given image.
 *
 * @param priority Log priority.
 * @param indent Indentation of each owner information.
 */
fun Image.logSharedOwnerships(priority: Int, indent: Int = 0): Unit? =
    SharedOwnershipImage.logSharedOwnerships(priority, indent, this)

/**
 * Make ownership of current [Image] able to be shared.
 * Current [Image] is returned directly if its ownership is already shareable.
 *
 * @return [Image] with shareable ownership.
 */
fun Image.makeOwnershipShareable(): Image {
    verifyReleasingState()
    // IPC images get an IPC-aware shared wrapper so the IPC type is preserved.
    return if (this is SharedOwnershipImage) {
        this
    } else if (this is IPCImage) {
        SharedOwnershipIPCImage(this)
    } else {
        SharedOwnershipImage(this)
    }
}

/**
 * Create native image handle (see [NativeImageHandle]) and call [action] with it.
 *
 * @return Result of [action]. Null if no valid [NativeImageHandle] can be created for the [Image].
 */
fun <R> Image.nativeAccess(action: (NativeImageHandle) -> R): R? {
    val handle = createNativeImageHandle()
    // The handle must be valid as well as non-null before the action runs.
    return if (handle != null && handle.isValid) action(handle) else null
}

/**
 * Print error log with [defaultLogTag] which includes ID of this [Image] instance.
 *
 * @param message Message to print.
 * @param stackTrace Stack trace to print.
 */
internal fun Image.printErrorLog(message: String, stackTrace: List<StackTraceElement>? = null) {
    Log.e(defaultLogTag, "${toIdString()} $message")
    if (stackTrace != null && !stackTrace.isEmpty()) {
        for (trace in stackTrace) {
            Log.e(defaultLogTag, "${toIdString()}   -> ${Log.formatStackTraceElement(trace)}")
        }
    }
}

/**
 * Print trace log about native memory allocation for this image.
 */
fun Image.printNativeMemoryAllocationTraceLog() {
    if (!isNative)
        return
    for (p in planes.indices) {
        printTraceLog(
            String.format(Locale.US, "Allocate native memory 0x%016x for plane [%d]", NativeMemory.addressOfDirectBuffer(planes[p].buffer), p)
        )
    }
}

/**
 * Print trace log about native memory releasing for this image.
 */
fun Image.printNativeMemoryReleasingTraceLog() {
    if (!isNative)
        return
    for (p in planes.indices) {
        printTraceLog(
            String.format(Locale.US, "Release native memory 0x%016x for plane [%d]", NativeMemory.addressOfDirectBuffer(planes[p].buffer), p)
        )
    }
}

/**
 * Print trace log to Android log system with [defaultLogTag].
 *
 * @param message Message to print.
 */
internal fun Image.printTraceLog(message: String) {
    Log.t(defaultLogTag, "${toIdString()} $message")
}

/**
 * Release all [Image]s.
 *
 * @see [Image.release]
 */
fun <T : Image> Iterable<T>.releaseAll() {
    for (image in this) {
        image.release()
    }
}

/**
 * Release all [Image]s and clear the list.
 *
 * @see [Image.release]
 */
fun <T : Image> MutableCollection<T>.releaseAllAndClear() {
    for (image in this) {
        image.release()
    }
    // Every image is released before the collection is cleared.
    this.clear()
}

/**
 * Get [Image] which does not wrapping other [Image].
 */
val Image.rootImage: Image
    get() = (this as? ImageWrapper)?.rootImage ?: this

/**
 * Create a new [Image] instance which has a shared owner of this [Image].
 * [release] will NOT release original [Image] but only release the shared [Image].
 *
 * @see [makeOwnershipShareable]
 */
fun Image.shareOwnership(): Image {
    verifyReleasingState()
    // The IPC check must come before the base shared-ownership check; otherwise an IPC image would
    // match the broader check first and lose its IPC type.
    if (this is SharedOwnershipIPCImage)
        return SharedOwnershipIPCImage(this)
    if (this is SharedOwnershipImage)
        return SharedOwnershipImage(this)
    throw RuntimeException("Ownership cannot be shared")
}

/**
 * Create a new [Image] instance which has a shared owner of this [Image].
 * [release] will NOT release original [Image] but only release the shared [Image].
 * If current [Image] is null or failed to share ownership, null will be returned.
 *
 * @param printErrorLog Whether to print error log or not.
 * @see [makeOwnershipShareable]
 */
fun Image?.shareOwnershipOrNull(printErrorLog: Boolean = true): Image? = try {
    if (this != null) {
        this.shareOwnership()
    } else {
        if (printErrorLog)
            Log.e(TAG, "shareOwnershipOrNull() - No source image")
        null
    }
} catch (ex: Throwable) {
    if (printErrorLog)
        Log.e(TAG, "shareOwnershipOrNull() - Failed to share ownership", ex)
    null
}

/**
 * Throw exception if [Image] has been released by GC because developer forgot to release it explicitly.
 */
internal fun Image.throwExceptionForReleasingByGC() {
    val message = String.format(Locale.US, "Release %s [%s] by GC", this::class.java.simpleName, toIdString())
    Log.e(defaultLogTag, message)
    // The exception is posted to the dispatcher rather than thrown here, so it surfaces on that
    // thread instead of the thread doing the collection; when no context is available, only the
    // log is written.
    val context = try {
        GlobalContext.current()
    } catch (ex: Throwable) {
        null
    }
    context?.dispatcher?.post {
        throw RuntimeException(message)
    }
}

/**
 * Get unique ID in String format as hexadecimal number enclosed with '['']'.
 */
internal fun Image.toIdString() = "[${String.format(Locale.US, "%08x", hashCode())}]"

/**
 * Get [Image] with native implementation which [Image.isNative] will return true.
 * Ownership is shared if current [Image] is already native, otherwise it is wrapped by [AnonymousNativeImage].
 *
 * @return [Image] with native implementation.
 * @throws IllegalStateException if current image has been released.
 */
fun Image.toNativeImage(): Image =
    verifyReleasingState().let {
        // A native image is shared rather than copied; a non-native one is wrapped, and the
        // wrapper is made shareable so the result can always be shared.
        if (isNative) {
            return@let this.shareOwnership()
        }
        return@let AnonymousNativeImage(this).makeOwnershipShareable()
    }

/**
 * Transfer ownership of this [Image] to a successor by calling given [transferringAction].
 * This [Image] will be released after transferring.
 *
 * @param transferringAction Transferring action which returns successor. DO NOT release returned [Image].
 * @return Successor of ownership.
 */
fun Image.transferOwnership(transferringAction: (Image) -> Image) =
    verifyReleasingState().let {
        // This image is released even when the action throws, so the caller's ownership always
        // ends here.
        try {
            transferringAction(this)
        } finally {
            this.release()
        }
    }

/**
 * Share ownership of this [Image] and release current [Image].
 */
fun Image.transferOwnership() =
    verifyReleasingState().let {
        // The share is taken before the release, so the underlying data survives through the new
        // owner.
        try {
            this.shareOwnership()
        } finally {
            this.release()
        }
    }

/**
 * Try converting [Image] to Bitmap.
 *
 * @return [Bitmap] if successful. Null if failed to convert.
 */
fun Image.tryConvertToBitmap() = when (format) {
    ImageFormat.RGB_565 -> {
        val plane = planes[0]
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565)
        val rowStride = plane.rowStride
        val pixelStrideSize = width * 2
        // When rows have no padding, the pixels are copied directly; otherwise padding is stripped
        // into a packed buffer first, because copyPixelsFromBuffer expects tightly packed rows.
        // For a 100-pixel RGB_565 row with a stride of 256, 56 bytes per row are dropped.
        if (rowStride - pixelStrideSize == 0) {
            bitmap.copyPixelsFromBuffer(plane.buffer)
        } else {
            val buffer = ByteBuffer.allocateDirect(pixelStrideSize * height)
            plane.buffer.nativeAccess { src->
                buffer.nativeAccess { dst->
                    removeRowPadding(src, dst, width, height, 2, rowStride)
                }
            }
            bitmap.copyPixelsFromBuffer(buffer)
        }
        // The source buffer is rewound because copyPixelsFromBuffer may advance its position.
        plane.buffer.rewind()
        bitmap
    }
    PixelFormat.RGBA_8888 -> {
        val plane = planes[0]
        val bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
        val rowStride = plane.rowStride
        val pixelStrideSize = width * 4
        if (rowStride - pixelStrideSize == 0) {
            bitmap.copyPixelsFromBuffer(plane.buffer)
        } else {
            val buffer = ByteBuffer.allocateDirect(pixelStrideSize * height)
            plane.buffer.nativeAccess { src->
                buffer.nativeAccess { dst->
                    removeRowPadding(src, dst, width, height, 4, rowStride)
                }
            }
            bitmap.copyPixelsFromBuffer(buffer)
        }
        plane.buffer.rewind()
        bitmap
    }
    else -> {
        Log.e(TAG, "tryConvertToNV21() - Unsupported format: $format")
        null
    }
}

/**
 * Try converting [Image] to an [Image] in NV21 format.
 * If 'this' image is already in NV21 format, ownership of 'this' will be shared.
 *
 * @return Converted [Image] in NV21 format. Null means failed to convert.
 */
fun Image.tryConvertToNV21(): Image? {
    return when (format) {

        ImageFormat.YUV_420_888 -> {
            // check result
            val buffer: ByteBuffer = ByteBuffer.allocate(width * height * 3 / 2)
            if (tryConvertToNV21(buffer))
                ByteArrayImage(ImageFormat.NV21, width, height, timestamp, buffer.array())
            else
                null
        }
        ImageFormat.NV21 -> {
            // An image that is already NV21 is shared, not copied, so the caller must release the
            // result.
            shareOwnershipOrNull(false)
        }

        else -> {
            Log.e(TAG, "tryConvertToNV21() - Unsupported format: $format")
            null
        }
    }
}

/**
 * Try converting [Image] in YUV420_888 format to an NV21 [ByteBuffer].
 *
 * @param result Result [ByteBuffer] in NV21 format.
 * @return Whether conversion is successful or not.
 */
fun Image.tryConvertToNV21(result: ByteBuffer): Boolean {
    // check state
    if (!verifyReleasingState(false))
        return false

    // check result
    if (result.isReadOnly) {
        Log.e(TAG, "tryConvertToNV21() - Result buffer is read-only")
        return false
    }
    // NV21 needs one luma byte per pixel plus half as many chroma bytes; for 1920x1080 that is
    // 2073600 + 1036800 = 3110400 bytes.
    val requiredBytes = width * height * 3 / 2
    if (result.remaining() < requiredBytes) {
        Log.e(TAG, "tryConvertToNV21() - Insufficient result buffer size: ${result.remaining()}")
        return false
    }

    // convert
    when (format) {

        ImageFormat.YUV_420_888 -> {
            val planes = this.planes
            var resultStatus = true
            val lockedY = Ref.BooleanRef()
            lockedY.element = true
            val lockedU = Ref.BooleanRef()
            lockedU.element = true
            // The planes are locked V, then U, then Y, so Y is copied only when all three locks
            // succeed; each flag starts true so a lock that was never attempted is not reported as
            // a failure, and the first failed lock in Y, U, V order is the one logged.
            val lockedV = planes[2].buffer.nativeAccess { _ ->
                lockedU.element = planes[1].buffer.nativeAccess { _ ->
                    lockedY.element = planes[0].buffer.nativeAccess { _ ->
                        // copy Y plane followed by interleaved V/U samples
                        val yPlane = planes[0]
                        val uPlane = planes[1]
                        val vPlane = planes[2]
                        // Writes use absolute indices from the current position, so the position
                        // of the result buffer is left unchanged after the conversion.
                        var offset = result.position()
                        for (row in 0 until height) {
                            for (column in 0 until width)
                                result.put(offset++, yPlane.buffer.get(row * yPlane.rowStride + column * yPlane.pixelStride))
                        }
                        // NV21 stores chroma as interleaved V then U pairs at half resolution in
                        // both directions, so a 640x480 frame gets 307200 Y bytes followed by
                        // 240x320 pairs, or 153600 bytes, matching width * height * 3 / 2.
                        for (row in 0 until height / 2) {
                            for (column in 0 until width / 2) {
                                result.put(offset++, vPlane.buffer.get(row * vPlane.rowStride + column * vPlane.pixelStride))
                                result.put(offset++, uPlane.buffer.get(row * uPlane.rowStride + column * uPlane.pixelStride))
                            }
                        }
                    }
                }
            }
            if (!lockedY.element) {
                resultStatus = false
                Log.e(TAG, "tryConvertToNV21() - Failed to lock Y buffer")
            } else if (!lockedU.element) {
                resultStatus = false
                Log.e(TAG, "tryConvertToNV21() - Failed to lock U buffer")
            } else if (!lockedV) {
                resultStatus = false
                Log.e(TAG, "tryConvertToNV21() - Failed to lock V buffer")
            }
            return resultStatus
        }

        ImageFormat.NV21 -> {
            val buffer = planes[0].buffer
            val pos = buffer.position()
            buffer.copyTo(result, requiredBytes)
            buffer.position(pos)
            return true
        }

        else -> {
            Log.e(TAG, "tryConvertToNV21() - Unsupported format: $format")
            return false
        }
    }
}

/**
 * Try converting [Image] in YUV420_888 format to an NV21 [Image].
 * Source and result image must have same width and height.
 *
 * @param result Result [Image] in NV21 format.
 * @return Whether conversion is successful or not.
 */
fun Image.tryConvertToNV21(result: Image): Boolean {
    // check state
    if (result.format != ImageFormat.NV21) {
        Log.e(TAG, "tryConvertToNV21() - Format of result image is ${result.format}")
        return false
    } else if (result.width != width) {
        Log.e(TAG, "tryConvertToNV21() - Width of image are different")
        return false
    } else if (result.height != height) {
        Log.e(TAG, "tryConvertToNV21() - Height of image are different")
        return false
    }

    // check result
    if (result === this)
        return true

    // convert
    when (format) {
        ImageFormat.NV21 -> {
            copyTo(result)
            return true
        }
        else -> return tryConvertToNV21(result.planes[0].buffer)
    }
}

/**
 * Try converting [Image] in YUV420_888 format to an RGBA32 [ByteBuffer].
 *
 * @param result Result [ByteBuffer] in RGBA32 format.
 * @return Whether conversion is successful or not.
 */
fun Image.tryConvertToRgba(result: ByteBuffer): Boolean {
    // check state
    if (!verifyReleasingState(false))
        return false

    // check result
    if (result.isReadOnly) {
        Log.e(TAG, "tryConvertToRgba() - Result buffer is read-only")
        return false
    }
    // Four bytes per pixel in R, G, B, A order; a 640x480 frame needs 1228800 bytes.
    val requiredBytes = width * height * 4
    if (result.remaining() < requiredBytes) {
        Log.e(TAG, "tryConvertToRgba() - Insufficient result buffer size: ${result.remaining()}")
        return false
    }

    // convert
    when (format) {

        ImageFormat.YUV_420_888 -> {
            val planes = this.planes
            var resultStatus = true
            val lockedY = Ref.BooleanRef()
            lockedY.element = true
            val lockedU = Ref.BooleanRef()
            lockedU.element = true
            // Lock order and failure reporting follow the NV21 conversion: V, then U, then Y, and
            // the conversion runs only when all three locks succeed.
            val lockedV = planes[2].buffer.nativeAccess { _ ->
                lockedU.element = planes[1].buffer.nativeAccess { _ ->
                    lockedY.element = planes[0].buffer.nativeAccess { _ ->
                        // convert each pixel from YUV to RGBA
                        val yPlane = planes[0]
                        val uPlane = planes[1]
                        val vPlane = planes[2]
                        var offset = result.position()
                        for (row in 0 until height) {
                            for (column in 0 until width) {
                                val y = yPlane.buffer.get(row * yPlane.rowStride + column * yPlane.pixelStride).toInt() and 0xff
                                // Chroma is sampled at half resolution, so the pixel at row 5,
                                // column 7 reads chroma sample (2, 3); subtracting 128 centers U
                                // and V around zero.
                                val u = (uPlane.buffer.get((row / 2) * uPlane.rowStride + (column / 2) * uPlane.pixelStride).toInt() and 0xff) - 128
                                val v = (vPlane.buffer.get((row / 2) * vPlane.rowStride + (column / 2) * vPlane.pixelStride).toInt() and 0xff) - 128
                                // Results are clamped to 0..255 before narrowing to a byte so that
                                // out-of-range values saturate instead of wrapping around.
                                result.put(offset++, (y + 1.402f * v).toInt().coerceIn(0, 255).toByte())
                                result.put(offset++, (y - 0.344f * u - 0.714f * v).toInt().coerceIn(0, 255).toByte())
                                result.put(offset++, (y + 1.772f * u).toInt().coerceIn(0, 255).toByte())
                                // Alpha is always fully opaque because the YUV source carries no
                                // transparency.
                                result.put(offset++, 0xff.toByte())
                            }
                        }
                    }
                }
            }
            if (!lockedY.element) {
                resultStatus = false
                Log.e(TAG, "tryConvertToRgba() - Failed to lock Y buffer")
            } else if (!lockedU.element) {
                resultStatus = false
                Log.e(TAG, "tryConvertToRgba() - Failed to lock U buffer")
            } else if (!lockedV) {
                resultStatus = false
                Log.e(TAG, "tryConvertToRgba() - Failed to lock V buffer")
            }
            return resultStatus
        }

        else -> {
            Log.e(TAG, "tryConvertToRgba() - Unsupported format: $format")
            return false
        }
    }
}

/**
 * Try converting [Image] to an [Image] in RGBA format.
 * If 'this' image is already in RGBA format, ownership of 'this' will be shared.
 *
 * @return Converted [Image] in RGBA format. Null means failed to convert.
 */
fun Image.tryConvertToRgba(): Image? {
    return when (format) {
        ImageFormat.YUV_420_888 -> {
            // check result
            val buffer: ByteBuffer = ByteBuffer.allocate(width * height * 4)
            if (tryConvertToRgba(buffer))
                ByteArrayImage(PixelFormat.RGBA_8888, width, height, timestamp, buffer.array())
            else
                null
        }
        PixelFormat.RGBA_8888 -> {
            shareOwnershipOrNull(false)
        }

        else -> {
            Log.e(TAG, "tryConvertToRgba() - Unsupported format: $format")
            null
        }
    }
}

/**
 * Try converting [Image] in JPEG format into thumbnail [Bitmap].
 *
 * @param width Target width of thumbnail Bitmap
 * @param height Target height of thumbnail Bitmap
 * @return The thumbnail [Bitmap]. Null if failed to create.
 */
fun Image.tryCreateThumbnailImage(width: Int, height: Int): Bitmap? {
    try {
        // verify
        if (!verifyReleasingState(false))
            return null

        // check parameter and source
        if (width > this.width || height > this.height || width <= 0 || height <= 0) {
            Log.e(TAG, "tryCreateThumbnailImage() - Incorrect size: ${width}x${height}, image size: ${this.width}x${this.height}")
            return null
        } else if (format != ImageFormat.JPEG) {
            Log.e(TAG, "tryCreateThumbnailImage() - Unsupported format: $format")
            return null
        }

        return planes[0].buffer.toByteArray(false).let {
            return@let ByteArrayInputStream(it).use { stream ->
                ImageUtils.decodeBitmap(stream, width, height, 0, Bitmap.Config.ARGB_8888)
            }
        }
    } catch (ex: Throwable) {
        Log.e(defaultLogTag, "tryCreateThumbnailImage() - Unhandled error occurred", ex)
        return null
    }
}

/**
 * Try mirroring [Image] horizontally (left-right).
 *
 * @return Whether mirroring is successful or not, if it's successful the origin image will be replaced,
 *         otherwise origin image stays the same.
 */
fun Image.tryFlipHorizontally(): Boolean {
    // check state
    if (!verifyReleasingState(false))
        return false
    if (!loadNativeLibraries())
        return false

    // flip
    when (format) {
        ImageFormat.NV21 -> {
            if (planes.size != 1)
                return false
            val planes = planes
            val yPlane = planes[0]
            return yPlane.buffer.nativeAccess { address ->
                var srcAddress = address
                var destAddress = address
                // NV21 stores its VU block directly after Y in the same buffer, so the chroma area
                // starts at height * rowStride; it is flipped as half-width pairs of 2 bytes, each
                // a V/U sample, over half as many rows.
                val yImageSize = height * yPlane.rowStride
                horizontalFlip(width, 1, height, yPlane.rowStride, srcAddress, destAddress)
                srcAddress += yImageSize
                destAddress += yImageSize
                horizontalFlip(width / 2, 2, height / 2, yPlane.rowStride, srcAddress, destAddress)
            }
        }
        ImageFormat.YUV_420_888 -> {
            if (planes.size != 3)
                return false
            val planes = planes
            val yPlane = planes[0]
            val uPlane = planes[1]
            val vPlane = planes[2]
            // The && chain stops at the first plane that fails, which can leave earlier planes
            // already flipped.
            return yPlane.buffer.nativeAccess { address ->
                horizontalFlip(width, yPlane.pixelStride, height, yPlane.rowStride, address, address)
            } && uPlane.buffer.nativeAccess { address ->
                horizontalFlip(width / 2, uPlane.pixelStride, height / 2, uPlane.rowStride, address, address)
            } && vPlane.buffer.nativeAccess { address ->
                horizontalFlip(width / 2, vPlane.pixelStride, height / 2, vPlane.rowStride, address, address)
            }
        }
        PixelFormat.RGBA_8888 -> {
            if (planes.size != 1)
                return false
            val rgbPlane = planes[0]
            return rgbPlane.buffer.nativeAccess { address ->
                horizontalFlip(width, rgbPlane.pixelStride, height, rgbPlane.rowStride, address, address)
            }
        }
        else -> {
            Log.w(TAG, "tryFlipHorizontally() - Unsupported format: $format")
            return false
        }
    }
}

/**
 * Try flipping [Image] vertically (up-down).
 *
 * @return Whether flipping is successful or not, if it's successful the origin image will be replaced,
 *         otherwise origin image stays the same.
 */
fun Image.tryFlipVertically(): Boolean {
    // check state
    if (!verifyReleasingState(false))
        return false
    if (!loadNativeLibraries())
        return false

    // flip
    when (format) {
        ImageFormat.NV21 -> {
            if (planes.size != 1)
                return false
            val planes = planes
            val yPlane = planes[0]
            return yPlane.buffer.nativeAccess { address ->
                var srcAddress = address
                var destAddress = address
                // After the Y area, the chroma rows are reversed separately so that they stay
                // paired with their luma rows.
                val yImageSize = height * yPlane.rowStride
                verticalFlip(height, yPlane.rowStride, srcAddress, destAddress)
                srcAddress += yImageSize
                destAddress += yImageSize
                verticalFlip(height / 2, yPlane.rowStride, srcAddress, destAddress)
            }
        }
        ImageFormat.YUV_420_888 -> {
            if (planes.size != 3)
                return false
            val planes = planes
            val yPlane = planes[0]
            val uPlane = planes[1]
            val vPlane = planes[2]
            return yPlane.buffer.nativeAccess { address ->
                verticalFlip(height, yPlane.rowStride, address, address)
            } && uPlane.buffer.nativeAccess { address ->
                verticalFlip(height / 2, uPlane.rowStride, address, address)
            } && vPlane.buffer.nativeAccess { address ->
                verticalFlip(height / 2, vPlane.rowStride, address, address)
            }
        }
        PixelFormat.RGBA_8888 -> {
            if (planes.size != 1)
                return false
            val rgbPlane = planes[0]
            return rgbPlane.buffer.nativeAccess { address ->
                verticalFlip(height, rgbPlane.rowStride, address, address)
            }
        }
        else -> {
            Log.w(TAG, "tryFlipVertically() - Unsupported format: $format")
            return false
        }
    }
}

/**
 * Perform given [action] with this [Image] and release the [Image] automatically.
 * If this [Image] is null, nothing will be released.
 *
 * @param action The action to perform.
 * @return The result of [action].
 */
inline fun <TImage : Image?, R> TImage.useAndRelease(action: (TImage) -> R): R {
    try {
        return action(this)
    } finally {
        // A null receiver is passed to the action as is and nothing is released.
        this?.release()
    }
}

/**
 * Verify [released] state of this [Image] instance.
 *
 * @param throwException Whether throws exception immediately or not.
 * @return False if this [Image] has been released.
 */
internal fun Image.verifyReleasingState(throwException: Boolean = true): Boolean {
    if (this.isReleased) {
        val trace = this.releasingStackTrace
        if (trace.isNullOrEmpty())
            this.printErrorLog("Instance has been released")
        else
            this.printErrorLog("Instance has been released at:", trace)
        // The released state is logged even when no exception is thrown.
        if (throwException) {
            throw IllegalStateException("Image instance has been released")
        }
        return false
    }
    return true
}

private external fun createNativeImageHandleInternal(
    format: Int, width: Int, height: Int, timestamp: Long,
    buffers: Array<ByteBuffer>, fileDescriptors: IntArray, pixelStrides: IntArray, rowStrides: IntArray): Long
internal external fun destroyNativeImageHandleInternal(handle: Long)
external fun horizontalFlip(pixelsPerRow: Int, pixelStride: Int, rowCount: Int, rowStride: Int, srcBuffer: Long, destBuffer: Long): Boolean
/**
 * Remove padding pixel/bytes in each row.
 *
 * @param src source buffer
 * @param dest destination buffer
 * @param width width of image
 * @param height height of image
 * @param pixelStride byte size of a pixel
 * @param srcRowStride row stride of source buffer.
 * @return true if operation success, false if failed.
 */
external fun removeRowPadding(src: Long, dest: Long, width: Int, height: Int, pixelStride: Int, srcRowStride: Int): Boolean
/**
 * Flip image vertically
 *
 * @param rowCount the row count
 * @param rowStride the total length of one row
 * @param srcBuffer source image buffer
 * @param destBuffer destination image buffer
 * @return true if convert success, false if convert failed.
 */
external fun verticalFlip(rowCount: Int, rowStride: Int, srcBuffer: Long, destBuffer: Long): Boolean
