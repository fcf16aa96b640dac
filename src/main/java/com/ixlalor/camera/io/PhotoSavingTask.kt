/*
 * Turns a captured picture into a saved photo. The picture is either a camera image or a raw byte
 * array. It is encoded to JPEG, or to DNG for RAW sensor data, and reserved as a uniquely named
 * pending MediaStore row under DCIM/Camera. The bytes are written through the content resolver or
 * a locked file stream, then the pending flag is cleared and the file is scanned. The encoding
 * step in onWriteData keeps its result in encodedImageBytes, and the stream overload of
 * onWriteData consumes it, so encoding must come first. The source image is released as soon as
 * encoding succeeds, or in the finally block otherwise. PROP_MEDIA_SIZE_IN_BYTES tracks how much
 * data is held in memory.
 */
package com.ixlalor.camera.io

import android.content.ContentResolver
import android.content.ContentValues
import android.graphics.ImageFormat
import android.graphics.PixelFormat
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.DngCreator
import android.hardware.camera2.TotalCaptureResult
import android.location.Location
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.ParcelFileDescriptor
import android.os.SystemClock
import android.provider.MediaStore
import android.util.Size
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.accessNativeCameraMetadata
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.compressToJpeg
import com.ixlalor.io.FileUtils
import com.ixlalor.io.flushAndSync
import com.ixlalor.media.EncodedImage
import com.ixlalor.media.ExifInterface
import com.ixlalor.media.Ifd
import com.ixlalor.media.IfdEntryEnumerator
import com.ixlalor.media.ImageUtils
import com.ixlalor.util.Feature
import com.ixlalor.util.toByteArray
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.File
import java.io.FileOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale
import kotlin.io.use
import com.ixlalor.camera.io.MediaSavingTask.Companion.FEATURE_PROFILE_PERFORMANCE
import com.ixlalor.camera.io.MediaSavingTask.Companion.PROP_MEDIA_SIZE_IN_BYTES

/**
 * Photo saving task.
 */
open class PhotoSavingTask : AbstractMediaSavingTask
{
    // Shared switches and limits: three debug or behaviour features, the name index ceiling used
    // by findDisplayNameAndInsert, and the default file name builder.
    companion object
    {
        /**
         * Feature to dump EXIF data in file.
         */
        val FEATURE_DUMP_EXIF_IN_FILE = Feature.create("Dump.PhotoSavingTask.ExifInFile")

        /**
         * Feature to dump EXIF data in image from camera.
         */
        val FEATURE_DUMP_EXIF_IN_IMAGE = Feature.create("Dump.PhotoSavingTask.ExifInImage")

        /**
         * Feature for using content resolver to open output stream for saving photo data.
         */
        val FEATURE_USING_CONTENT_RESOLVER_OUTPUT_STREAM_SAVING = Feature.create("PhotoSavingTask.UsingContentResolverOutputStreamSaving")

        // Constants.
        const val COUNT_RETRY_CREATE_NEW_FILE = 5
        // Highest numeric suffix tried when a display name is already taken. Indices 0 through
        // 1000 are tried, so at most 1001 MediaStore queries run before giving up.
        const val MAX_FILE_INDEX = 1000

        /**
         * Generate default file name.
         * @param time Captured time.
         * @param prefix File name prefix.
         * @param suffix File name suffix.
         * @return Name string without extension.
         */
        @ThreadSafe
        fun generateDefaultFileName(time: Long, prefix: CharSequence? = "IMG_", suffix: CharSequence? = null): String
        {
            // Blank or null prefix and suffix are treated as absent. With the defaults, prefix
            // "IMG_" and suffix null give "IMG_" followed by the date-time string. A prefix of "
            // " with suffix "_X" gives the date-time string followed by "_X".
            val dateTime = AbstractMediaSavingTask.generateDefaultDateTimeString(time)
            return if (!prefix.isNullOrBlank() && !suffix.isNullOrBlank())
                "$prefix$dateTime$suffix"
            else if (!prefix.isNullOrBlank())
                "$prefix$dateTime"
            else if (!suffix.isNullOrBlank())
                "$dateTime$suffix"
            else
                dateTime
        }
    }


    /**
     * Initialize new PhotoSavingTask instance.
     * @param mediaIndex Index of media when capture multiple photo(s).
     */
    private constructor(onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: PhotoCaptureController.CaptureHandle?, captureSummary: CaptureSummary?, mediaIndex: Int)
        : super(onePlusCameraApp, storage, captureHandle, captureSummary, mediaIndex)
    {}


    /**
     * Initialize new PhotoSavingTask instance.
     * @param onePlusCameraApp Application.
     * @param storage Storage for saving data.
     * @param captureHandle Handle of capture request.
     * @param pictureId ID of picture to be written.
     * @param picture Picture to be written.
     * @param captureSummary Capture summary.
     * @param mediaIndex Index of media when capture multiple photo(s).
     */
    constructor(
        onePlusCameraApp: OnePlusCameraApp, storage: Storage, captureHandle: PhotoCaptureController.CaptureHandle?, pictureId: String?, picture: Image, captureSummary: CaptureSummary?, mediaIndex: Int = 0) :
        this(onePlusCameraApp, storage, captureHandle, captureSummary, mediaIndex)
    {
        // save values
        this.image = this.onCopySavingImage(picture)

        // calculate media size
        var mediaSize = 0L
        // The size estimate is the sum of plane buffer capacities. A single-plane JPEG with a
        // 3,000,000-byte buffer reports 3,000,000, and a three-plane image adds all three
        // capacities.
        for (plane in picture.planes)
            mediaSize += plane.buffer.capacity().toLong()
        this.pictureId = pictureId
        // Published as read-only until onWriteData replaces it with the encoded size, and later
        // with 0 once the bytes are released.
        this.setReadOnly(PROP_MEDIA_SIZE_IN_BYTES, mediaSize)
    }


    // Private fields
    @AccessOnWorkerThread
    private var encodedImageBytes: ByteArray? = null

    /**
     * Check whether saving data is RAW data or not.
     */
    @ThreadSafe
    override val isRaw: Boolean
        get()
        {
            // The field is read once into a local, so the type check and the format read refer to
            // the same object. After the image is released and nulled, the answer comes from the
            // file path instead.
            val image: Any? = this.image
            if (image != null)
                return ((image is Image) && image.format == ImageFormat.RAW_SENSOR)
            return FileUtils.isRawFilePath(this.filePath)
        }

    /**
     * Check whether this saving task is processing temporary picture or not.
     */
    @ThreadSafe
    override val isTemporaryMedia = captureSummary?.get<Boolean>(Camera.SUMMARY_HAS_OFFLINE_PROCESSING) == true

    /**
     * Saving image data.
     */
    protected var image: Any? = null
        // Holds either a camera Image or a ByteArray. It is nulled after release, so later reads
        // fall back to path-based logic.
        private set

    /**
     * ID of picture being saved.
     */
    @ThreadSafe
    var pictureId: String? = null
        private set

    /**
     * File name suffix.
     */
    @ThreadSafe
    protected open val fileNameSuffix: CharSequence? = null

    /**
     * File name extension.
     */
    @ThreadSafe
    protected open val fileNameExtension: CharSequence
        get() = if (this.isRaw) ".dng" else ".jpg"

    /**
     * Dump EXIF data in image.
     */
    @ThreadSafe
    protected fun dumpExif(image: Image)
    {
        // Only JPEG images carry an embedded TIFF/EXIF block to parse; other formats return
        // without logging anything.
        if (image.format != ImageFormat.JPEG)
            return
        try
        {
            // Plane 0 holds the whole JPEG stream for this format, so its bytes alone are enough
            // to search for the TIFF header.
            ByteArrayInputStream(image.planes[0].buffer.toByteArray(false)).use(this::dumpExif)
        }
        catch (ex: Throwable)
        {
            Log.e(TAG, "dumpExif() - Failed to dump EXIF", ex)
        }
    }

    /**
     * Dump EXIF data in file.
     */
    @ThreadSafe
    protected fun dumpExif(file: File)
    {
        try
        {
            file.inputStream().use(this::dumpExif)
        }
        catch (ex: Throwable)
        {
            Log.e(TAG, "dumpExif() - Failed to dump EXIF", ex)
        }
    }

    /**
     * Dump EXIF data.
     */
    @ThreadSafe
    private fun dumpExif(stream: InputStream)
    {
        try
        {
            // seek for TIFF header
            val startOffsetRef = SimpleRef<Long>()
            val littleEndianRef = SimpleRef<Boolean>()
            // The stream is advanced to the TIFF header and the offset and byte order are reported
            // through the refs. Without a header nothing is logged and the method returns quietly.
            if (!ImageUtils.findTiffHeader(stream, startOffsetRef, littleEndianRef))
                return

            // read IFD(s)
            val startOffset: Long = startOffsetRef.get()
            val reader = IfdEntryEnumerator(stream, startOffset)
            if (littleEndianRef.get() == true)
                Log.d(TAG, "dumpExif() - Little-endian")
            else
                Log.d(TAG, "dumpExif() - Big-endian")

            // Remembers the last IFD so a group header is logged only when the enumerator moves
            // into a new IFD, not for every entry.
            var lastIfd: Ifd? = null

            while (reader.read())
            {
                // check IFD
                val ifd = reader.currentIfd()
                if (ifd != lastIfd)
                {
                    Log.d(TAG, "dumpExif() - [$ifd]")
                    lastIfd = ifd
                }

                // dump entry
                var typeString: String? = null
                var valueString: String? = null
                // The numeric codes are the TIFF field types named by the strings below. Byte-like
                // types print raw bytes, integer types print integer arrays, rational types print
                // rational arrays, and both floating types go through the double reader.
                // Unrecognized codes fall back to raw bytes.
                when (reader.currentEntryType())
                {
                    1 ->
                    {
                        typeString = "BYTE"
                        valueString = reader.entryData?.let { Arrays.toString(it) }
                    }
                    12 ->
                    {
                        typeString = "DOUBLE"
                        valueString = reader.getEntryDataDouble()?.let { Arrays.toString(it) }
                    }
                    11 ->
                    {
                        typeString = "FLOAT"
                        valueString = reader.getEntryDataDouble()?.let { Arrays.toString(it) }
                    }
                    9 ->
                    {
                        typeString = "INT"
                        valueString = reader.entryDataInteger?.let { Arrays.toString(it) }
                    }
                    10 ->
                    {
                        typeString = "RATIONAL"
                        valueString = reader.entryDataRational?.let { Arrays.toString(it) }
                    }
                    6 ->
                    {
                        typeString = "SBYTE"
                        valueString = reader.entryData?.let { Arrays.toString(it) }
                    }
                    8 ->
                    {
                        typeString = "SHORT"
                        valueString = reader.entryDataInteger?.let { Arrays.toString(it) }
                    }
                    2 ->
                    {
                        typeString = "STRING"
                        valueString = reader.getEntryDataString()
                    }
                    4 ->
                    {
                        typeString = "UINT"
                        valueString = reader.entryDataInteger?.let { Arrays.toString(it) }
                    }
                    7 ->
                    {
                        typeString = "UNDEFINED"
                        valueString = reader.entryData?.let { Arrays.toString(it) }
                    }
                    5 ->
                    {
                        typeString = "URATIONAL"
                        valueString = reader.entryDataRational?.let { Arrays.toString(it) }
                    }
                    3 ->
                    {
                        typeString = "USHORT"
                        valueString = reader.entryDataInteger?.let { Arrays.toString(it) }
                    }
                    else ->
                    {
                        typeString = "UNKNOWN"
                        valueString = reader.entryData?.let { Arrays.toString(it) }
                    }
                }
                // The entry ID is printed as four hex digits. For example, ID 274 of type 3 with
                // one value 6 logs as "[0112][USHORT] [6]".
                Log.d(TAG, String.format(Locale.US, "dumpExif() -   [%04x][%s] %s", reader.currentEntryId(), typeString, valueString))
            }
        }
        catch (ex: Throwable)
        {
            Log.e(TAG, "dumpExif() - Failed to dump EXIF", ex)
        }
    }

    /**
     * Called when encoding image data to file or buffer.
     */
    @AccessOnWorkerThread
    private fun encodeImage(image: Any): ByteArray?
    {
        // The clock is read only when profiling is on; otherwise 0 is stored and never used.
        val startEncodingTime = if (FEATURE_PROFILE_PERFORMANCE.isTrue) SystemClock.elapsedRealtime() else 0L
        var encodedData: ByteArray? = when
        {
            // JPEG, YUV, NV21, RGB565 and RGBA images are all compressed to JPEG. RAW_SENSOR goes
            // to DNG, and any other format yields null, which onWriteData treats as an encoding
            // failure.
            image is Image -> when (image.format)
            {
                ImageFormat.JPEG,
                ImageFormat.YUV_420_888,
                ImageFormat.NV21,
                ImageFormat.RGB_565,
                PixelFormat.RGBA_8888 -> this.encodeImageToJpeg(image)
                ImageFormat.RAW_SENSOR -> this.encodeImageToDng(image)
                else ->
                {
                    Log.e(TAG, "encodeImage() - Unknown image format: ${image.format}")
                    null
                }
            }
            // Byte-array input is taken as already-encoded data and copied through a
            // ByteArrayOutputStream into a new array.
            image is ByteArray -> ByteArrayOutputStream().let {
                it.write(image)
                it.toByteArray()
            }
            else ->
            {
                Log.e(TAG, "encodeImage() - Unknown data type: $image")
                // Returns directly, so no profiling line is logged for an unsupported object type.
                return null
            }
        }
        if (FEATURE_PROFILE_PERFORMANCE.isTrue)
            Log.p(TAG, "encodeImage() - Image encoded in ${SystemClock.elapsedRealtime() - startEncodingTime} ms")
        return encodedData
    }

    /**
     * Encode image to DNG format.
     */
    @ThreadSafe
    private fun encodeImageToDng(image: Image): ByteArray?
    {
        // Each missing prerequisite (a Camera2 instance, a capture summary, a TotalCaptureResult)
        // returns null from inside this block, and DngCreator needs all three.
        val rawFileData = ByteArrayOutputStream().use {
            // get capture request
            val camera = this.captureHandle?.camera as? Camera2
            if (camera == null)
            {
                Log.e(TAG, "encodeImageToDng() - No Camera2 instance")
                return null
            }

            // get capture summary
            val captureSummary = this.captureSummary
            if (captureSummary == null)
            {
                Log.e(TAG, "encodeImageToDng() - No capture summary")
                return null
            }

            // get capture result
            val captureResult: TotalCaptureResult? = captureSummary.get(Camera2.SUMMARY_CAPTURE_RESULT)
            if (captureResult == null)
            {
                Log.e(TAG, "encodeImageToDng() - No capture result")
                return null
            }

            // set correct value of sensor timestamp for DngCreator
            this.captureHandle?.let {
                // captureTime is treated as wall-clock milliseconds and converted to nanoseconds
                // since boot. For example, with currentTimeMillis 1,000,000 and elapsedRealtime
                // 400,000, the boot time is 600,000. A captureTime of 999,500 then becomes 399,500
                // ms, which is stored as 399,500,000,000 ns.
                val captureTime = it.captureTime
                captureResult.accessNativeCameraMetadata {
                    val bootTimeMillis = System.currentTimeMillis() - SystemClock.elapsedRealtime()
                    it.setEntry(CaptureResult.SENSOR_TIMESTAMP, Long::class.javaObjectType, (captureTime - bootTimeMillis) * 1000000)
                }
            }

            // create DNG creator
            DngCreator(camera.characteristics, captureResult).use { creator ->
                // set GPS location
                val location = captureSummary.get<Location>(Camera.SUMMARY_LOCATION)
                // Location and orientation are both optional; a summary without them still
                // produces a DNG.
                if (location != null)
                {
                    Log.v(TAG, "encodeImageToDng() - Insert GPS location")
                    creator.setLocation(location)
                }

                // set orientation (EXIF orientation values)
                val orientation = captureSummary.get<Int>(Camera.SUMMARY_ORIENTATION)
                if (orientation != null)
                {
                    Log.v(TAG, "encodeImageToDng() - Insert orientation: $orientation")
                    // Rotation in degrees maps to EXIF orientation codes: 0 leaves the default, 90
                    // becomes 6, 180 becomes 3, 270 becomes 8. Other angles are logged and
                    // skipped.
                    when (orientation)
                    {
                        0 -> {}
                        90 -> creator.setOrientation(6)
                        180 -> creator.setOrientation(3)
                        270 -> creator.setOrientation(8)
                        else -> Log.e(TAG, "encodeImageToDng() - Invalid orientation")
                    }
                }

                // encode
                creator.writeByteBuffer(it, Size(image.width, image.height), image.planes[0].buffer, 0)
            }
            // Runs after the creator's use block has closed it, so the output holds the complete
            // DNG when it is copied out.
            it.toByteArray()
        }

        // complete
        return rawFileData
    }

    /**
     * Encode image to JPEG format.
     */
    @ThreadSafe
    private fun encodeImageToJpeg(image: Image): ByteArray?
    {
        // encode image to temporary file
        val tempFile = File.createTempFile("TempPhoto", "")
        // The finally block deletes the temp file on every exit path, including exceptions from
        // compression or EXIF writing.
        try
        {
            if (FEATURE_DUMP_EXIF_IN_IMAGE.isTrue)
                this.dumpExif(image)

            // Compresses at quality 90, and the use block closes the stream so the file is
            // complete before its length is checked.
            FileOutputStream(tempFile).use { image.compressToJpeg(it, 90) }
            // A zero-length file means compression produced nothing, which is reported as a failed
            // encode.
            if (tempFile.length() <= 0L)
            {
                Log.e(TAG, "encodeImageToJpeg() - Failed to encode to temp file")
                tempFile.delete()
                return null
            }

            // insert internal EXIF
            try
            {
                // EXIF is edited through the file path, so this only works after the JPEG has been
                // fully written and closed above.
                val tempFileName = tempFile.absolutePath

                // open EXIF interface
                ExifInterface(tempFileName).let {
                    // insert EXIF
                    this.onInsertExif(image.format, it)

                    // save change
                    it.saveAttributes()
                }
            }
            catch (ex: Throwable)
            {
                // An EXIF failure is not fatal; the JPEG is still read back and returned without
                // the extra tags.
                Log.e(TAG, "encodeImageToJpeg() - Failed to insert EXIF", ex)
            }

            // read temp file
            val imageData = tempFile.readBytes()
            // The bytes are already in memory, so the file can go now; the later delete in finally
            // simply finds nothing.
            tempFile.delete()

            // complete
            return imageData
        }
        finally
        {
            tempFile.delete()
        }
    }

    /**
     * Copy given image for saving.
     */
    @AccessOnDependencyThread
    protected open fun <T> onCopySavingImage(image: T): T
    {
        // Camera images are wrapped in an AnonymousNativeImage, so the task holds its own object.
        // Any other type is returned unchanged and released later by onReleaseImage.
        if (image is Image)
            return AnonymousNativeImage(image) as T
        return image
    }

    /**
     * Generates a file for writing image data.
     */
    @AccessOnWorkerThread
    override fun onGenerateFileForWritingData(fileRef: Ref<File>, pendingContentUriRef: Ref<Uri>): Boolean
    {
        // get file name
        val fileNameExtension = this.fileNameExtension.toString()
        // Without a capture handle the name is built from time 0.
        val defaultBaseName = generateDefaultFileName(this.captureHandle?.captureTime ?: 0, suffix = this.fileNameSuffix)
        val uriRef = SimpleRef<Uri?>()
        val newDisplayNameRef = SimpleRef<String?>()
        // Reserves a pending MediaStore row under a free display name and returns its URI and name
        // through the refs.
        if (!this.findDisplayNameAndInsert(defaultBaseName, fileNameExtension, 0, uriRef, newDisplayNameRef))
        {
            Log.e(TAG, "onGenerateFileForWritingData() - Failed to find proper display name.")
            return false
        }

        // generate file Name
        var generateUri: Uri? = uriRef.get()
        var displayName = newDisplayNameRef.get()
        // On a missing name, any row that was inserted is deleted so no orphan pending entry
        // remains.
        if (displayName == null)
        {
            Log.e(TAG, "onGenerateFileForWritingData() - Failed to insert $defaultBaseName$fileNameExtension with multiple iterations")
            generateUri?.let {
                this.onePlusCameraApp.context.contentResolver.delete(it, null, null)
            }
            return false
        }
        else
        {
            Log.w(TAG, "onGenerateFileForWritingData() - Uri : $generateUri")
        }

        // complete
        fileRef.set(File(this.storage.directory.absolutePath + "/DCIM/Camera/" + displayName))
        // The returned File mirrors the MediaStore row, using the storage directory plus the same
        // "DCIM/Camera/" relative path and display name.
        pendingContentUriRef.set(generateUri)
        return true
    }

    /**
     * Called when inserting EXIF data into encoded image.
     */
    @AccessOnWorkerThread
    protected open fun onInsertExif(imageFormat: Int, exifInterface: ExifInterface)
    {
        // JPEG input returns immediately, so these tags are added only to JPEGs compressed from
        // YUV, NV21 or RGB sources.
        if (imageFormat == ImageFormat.JPEG)
            return

        // insert date/time
        captureHandle?.let {
            val time = it.captureTime
            // The EXIF date layout uses colons in the date. A local time of 14:05:09 on 3 March
            // 2021, for example, becomes "2021:03:03 14:05:09", and all three date tags receive
            // the same value.
            val dateTimeString = SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(Date(time))
            exifInterface.setAttribute("DateTime", dateTimeString)
            exifInterface.setAttribute("DateTimeDigitized", dateTimeString)
            exifInterface.setAttribute("DateTimeOriginal", dateTimeString)

            // The sub-second part is the millisecond remainder without zero padding:
            // 1,700,000,000,123 gives "123", and 1,700,000,000,050 gives "50".
            val subSecString = (time % 1000).toString()
            exifInterface.setAttribute("SubSecTime", subSecString)
            exifInterface.setAttribute("SubSecTimeDigitized", subSecString)
            exifInterface.setAttribute("SubSecTimeOriginal", subSecString)
        }

        // capture summary
        captureSummary?.let {
            // insert location
            val location = it.get<Location>(Camera.SUMMARY_LOCATION)
            if (location != null)
            {
                val latitudeRef = SimpleRef<String>()
                // Each formatter returns the value string and reports the hemisphere reference
                // through its ref. Both refs are read only when both values are non-null.
                val latitude = ExifInterface.formatLatitude(location.latitude, latitudeRef)
                val longitudeRef = SimpleRef<String>()
                val longitude = ExifInterface.formatLongitude(location.longitude, longitudeRef)
                // Latitude and longitude are written together or not at all, so a half-formatted
                // location never reaches the file.
                if (latitude != null && longitude != null)
                {
                    Log.v(TAG, "onInsertExif() - Insert GPS location")
                    exifInterface.setAttribute("GPSLatitude", latitude)
                    exifInterface.setAttribute("GPSLatitudeRef", latitudeRef.get())
                    exifInterface.setAttribute("GPSLongitude", longitude)
                    exifInterface.setAttribute("GPSLongitudeRef", longitudeRef.get())
                }
                else
                    Log.w(TAG, "onInsertExif() - Invalid GPS location: $location")
            }

            // insert orientation (EXIF orientation values)
            val orientation = it.get<Int>(Camera.SUMMARY_ORIENTATION)
            if (orientation != null)
            {
                Log.v(TAG, "onInsertExif() - Insert orientation: $orientation")
                // Same degree-to-EXIF mapping as the DNG path, written as strings: 90 becomes "6",
                // 180 becomes "3", 270 becomes "8", and 0 writes nothing.
                when (orientation)
                {
                    0 -> {}
                    90 -> exifInterface.setAttribute("Orientation", "6")
                    180 -> exifInterface.setAttribute("Orientation", "3")
                    270 -> exifInterface.setAttribute("Orientation", "8")
                    else -> Log.e(TAG, "onInsertExif() - Invalid orientation")
                }
            }
        }
    }

    /**
     * Called when opening stream for writing image data to file.
     */
    @AccessOnWorkerThread
    protected open fun onOpenStreamForWritingData(file: File?): OutputStream? =
        if (file != null) FileUtils.openLockedOutputStream(file.absolutePath, 5000) else null

    /**
     * Called to prepare ContentValues for updating media store.
     */
    @AccessOnWorkerThread
    protected open fun onPrepareMediaStoreContentValues(contentValues: ContentValues)
    {
        // reset the IS_PENDING flag on video/photo
        contentValues.put(MediaStore.Video.Media.IS_PENDING, 0)
    }

    /**
     * Called when releasing task.
     */
    @AccessOnDependencyThread
    override fun onRelease()
    {
        // release image
        this.image?.let { this.onReleaseImage(it) }
        // Nulling after release means later reads of isRaw and of onWriteData's finally block see
        // no image and do not release it twice.
        this.image = null

        // call super
        super.onRelease()
    }

    /**
     * Release given saved image.
     */
    @AccessOnWorkerThread
    protected open fun onReleaseImage(image: Any)
    {
        // Camera images are released through their own API, other closeable objects are closed,
        // and byte arrays need nothing.
        if (image is Image)
            image.release()
        else if (image is Closeable)
            image.close()
    }

    /**
     * Updates file into media store
     */
    @AccessOnWorkerThread
    override fun onUpdateMediaStore(file: File?, pendingContentUri: Uri?, resultRef: Ref<Uri>): Boolean
    {
        // media scan
        val mediaScan = {
            file?.let {
                this.scanFileByMediaScanner(it.absolutePath, ImageUtils.getMimeType(it.absolutePath) ?: "image/*")
            }
        }

        // check whether pendingContentUri was created of not.
        if (pendingContentUri != null)
        {
            // The pending URI is reported as the result even if the update below changes no rows,
            // although false is then returned.
            resultRef.set(pendingContentUri)

            val cv = ContentValues()
            // reset the IS_PENDING flag on video/photo
            this.onPrepareMediaStoreContentValues(cv)

            // Clearing IS_PENDING makes the row visible to other apps. The file is scanned whether
            // or not the update matched a row.
            val updatedCount = this.onePlusCameraApp.context.contentResolver.update(pendingContentUri, cv, null, null)
            mediaScan()
            if (updatedCount != 0)
                return true
        }
        else
        {
			// media scan
            resultRef.set(mediaScan())
            if (resultRef.get() != null)
            	return true
        }

        return false
    }

    /**
     * Write data.
     */
    @AccessOnWorkerThread
    override fun onWriteData(file: File?, pendingContentUri: Uri?): Boolean
    {
        try
        {
            // save image
            val image = this.image ?: return false
            // Logged only when a picture ID was supplied.
            this.pictureId?.let {
                Log.d(TAG, "onWriteData() - Picture Id: $it")
            }

            // encode
            val imageData = this.encodeImage(image)
            // A null result covers unsupported formats, missing DNG prerequisites and empty JPEG
            // output.
            if (imageData == null)
            {
                Log.e(TAG, "onWriteData() - Failed to encode image")
                return false
            }

            // release image
            this.onReleaseImage(image)
            // The source image is dropped as soon as encoded bytes exist, so only the encoded copy
            // is held while writing.
            this.image = null

            // send result
            this.dispatcher.post(PROP_MEDIA_SIZE_IN_BYTES, imageData.size.toLong(), this::setReadOnly)

            // save data
            this.encodedImageBytes = imageData

            // With a pending MediaStore row, the data goes through the content resolver. Otherwise
            // a locked stream on the plain file is used, and a null file or stream yields false.
            val result = if (pendingContentUri != null)
            {
                // The feature flag chooses between openOutputStream and a ParcelFileDescriptor
                // wrapped so that closing the stream closes the descriptor.
                val outputStream = if (FEATURE_USING_CONTENT_RESOLVER_OUTPUT_STREAM_SAVING.isTrue)
                    this.onePlusCameraApp.context.contentResolver.openOutputStream(pendingContentUri, "w")
                else this.onePlusCameraApp.context.contentResolver.openFile(pendingContentUri, "w", null)?.let { ParcelFileDescriptor.AutoCloseOutputStream(it) }
                // The is check also rules out null, since either open call can return null.
                if (outputStream is OutputStream)
                {
                    outputStream.use {
                        // Calls the stream overload, which consumes encodedImageBytes set just
                        // above.
                        var result = this.onWriteData(it, image)
                        // File streams are synced to disk before closing, while other streams are
                        // only flushed.
                        if (it is FileOutputStream)
                            it.flushAndSync()
                        else
                            it.flush()
                        return@use result
                    }
                }
                else
                    false
            }
            else
                this.onOpenStreamForWritingData(file)?.use {
                    this.onWriteData(it, image)
                } ?: false

            // dump EXIF
            if (result && file != null && FEATURE_DUMP_EXIF_IN_FILE.isTrue)
                // Only the plain-file path can be dumped, because the file must exist at the given
                // path.
                this.dumpExif(file)

            // complete
            return result
        }
        finally
        {
            // Covers early returns and exceptions: any image not yet released is released here,
            // and the published in-memory size is reset to 0.
            this.image?.let { this.onReleaseImage(it) }
            this.image = null
            this.dispatcher.post(PROP_MEDIA_SIZE_IN_BYTES, 0L, this::setReadOnly)
        }
    }

    /**
     * Write data.
     */
    @AccessOnWorkerThread
    protected open fun onWriteData(stream: OutputStream, image: Any): Boolean
    {
       // Consumes the bytes once. A second call finds null and returns false, and nulling the
       // field lets the buffer be collected after writing.
       val imageData = this.encodedImageBytes ?: return false
       this.encodedImageBytes = null
       this.dispatcher.post(PROP_MEDIA_SIZE_IN_BYTES, 0L, this::setReadOnly)

       // save encoded data
       var startCopying: Long = 0
       if(FEATURE_PROFILE_PERFORMANCE.isTrue)
           startCopying = SystemClock.elapsedRealtime()
       // Parsing lets subclasses adjust the structured image. If parsing yields null, the raw
       // bytes are written unchanged and the hook is not called.
       val encodedImg = ByteArrayInputStream(imageData).use {
           ImageUtils.parseImage(it)
       }
       if (FEATURE_PROFILE_PERFORMANCE.isTrue)
       {
           val parsedTime = SystemClock.elapsedRealtime()
           Log.p(TAG, "onWriteData() - Image parsed in ${parsedTime - startCopying} ms")
           startCopying = parsedTime
       }

       if(encodedImg == null)
           stream.write(imageData)
       else
       {
           // The hook runs before save, so any change a subclass makes to the parsed image is what
           // reaches the stream.
           encodedImg.use {
               onImageEncoded(it)
               it.save(stream)
           }
       }

       if (FEATURE_PROFILE_PERFORMANCE.isTrue)
           Log.p(TAG, "onWriteData() - Image data written in ${SystemClock.elapsedRealtime() - startCopying} ms")

        // complete
        return true
    }

    // Extension point for subclasses; it receives the parsed image just before it is saved.
    @AccessOnWorkerThread
    protected open fun onImageEncoded(image: EncodedImage){
        // do nothing
    }

    // Finds a display name with no existing row in DCIM/Camera, then inserts a pending row for it.
    // If index 0 gives "IMG_x.jpg" and that name exists, index 1 gives "IMG_x__01.jpg". Indices of
    // 100 and above print as "__100". The recursion moves one step per taken name.
    @AccessOnWorkerThread
    private fun findDisplayNameAndInsert(defaultBaseName: String, fileNameExtension: String, index: Int, resultUriRef: Ref<Uri?>, resultDisplayNameRef: Ref<String?>): Boolean
    {
        // Stops once every index up to MAX_FILE_INDEX has been taken; the caller logs this as a
        // failure.
        if (index > MAX_FILE_INDEX)
            return false

        // generate file name
        val newDisplayName =
            if (index == 0)
                "$defaultBaseName$fileNameExtension"
            else
                "${defaultBaseName}__${String.format(Locale.US, "%02d", index)}$fileNameExtension"

        // prepare content values for new image
        val contentValues = ContentValues()
        contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, newDisplayName)
        // The relative path must match the one in the query and the File built by
        // onGenerateFileForWritingData, or duplicate detection and the file location would
        // disagree.
        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, "DCIM/Camera/")

        // The MIME type is derived from the file name's extension and is left unset when none is
        // found.
        ImageUtils.getMimeType(newDisplayName, 128)?.let {
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, it)
        }

        // A pending row stays hidden from other apps until onUpdateMediaStore resets the flag to
        // 0.
        contentValues.put(MediaStore.Images.Media.IS_PENDING, 1)

        // Pending rows from earlier captures must be visible to the duplicate query. On Q this
        // comes from the setIncludePending URI, and on R and later from QUERY_ARG_MATCH_PENDING
        // below.
        val pendingContentUri = if (Build.VERSION.SDK_INT == Build.VERSION_CODES.Q)
            MediaStore.setIncludePending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        else
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI

        val queryArgs = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION,
                "${MediaStore.Images.Media.RELATIVE_PATH}=? AND ${MediaStore.Images.Media.DISPLAY_NAME}=?")
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("DCIM/Camera/", newDisplayName))
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R)
            {
                putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
            }
        }

        // The projection only serves the log line; the check itself only asks whether any row
        // matched.
        val displayNameList = arrayOf(MediaStore.Images.Media.RELATIVE_PATH, MediaStore.Images.Media.DISPLAY_NAME)

        // A null cursor aborts the search, while an empty cursor means the name is free and an
        // insert follows.
        this.onePlusCameraApp.context.contentResolver.query(pendingContentUri, displayNameList, queryArgs, null).let { cr ->
            if (cr != null)
            {
                cr.use {
                    if (it.moveToNext())
                    {
                        // exist
                        Log.d(TAG, "findDisplayNameAndInsert() - Same file name, increase index: ${it.getString(0)}, ${it.getString(1)}")
                        // The cursor is closed by use before the recursive call returns its
                        // result.
                        return findDisplayNameAndInsert(defaultBaseName, fileNameExtension, index + 1, resultUriRef, resultDisplayNameRef)
                    }
                }
            }
            else
            {
                // A failed query counts as a failure, since availability of the name cannot be
                // known.
                Log.e(TAG, "findDisplayNameAndInsert() - Fail to query")
                return false
            }
        }

        // create content uri
        val contentUri = this.onePlusCameraApp.context.contentResolver.insert(
            MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
            contentValues
        )

        // Both refs are set only on a successful insert, so a false return leaves them unchanged.
        if (contentUri != null)
        {
            resultUriRef.set(contentUri)
            resultDisplayNameRef.set(newDisplayName)
        }
        else
        {
            Log.e(TAG, "findDisplayNameAndInsert() - Fail to insert $newDisplayName")
            return false
        }

        return true
    }
}
