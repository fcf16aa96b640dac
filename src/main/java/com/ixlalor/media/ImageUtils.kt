package com.ixlalor.media

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.graphics.Matrix
import android.util.Rational
import android.util.Size
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import java.io.ByteArrayInputStream
import java.io.File
import java.io.FileInputStream
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel
import java.util.IdentityHashMap
import java.util.Locale
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

/**
 * Utility methods for images: TIFF (EXIF) headers, decoding, MIME types, NV21 images and bitmap pixels.
 */
object ImageUtils {

    // Tag for log.
    private const val TAG = "ImageUtils"

    // JPEG markers.
    private const val MARKER_SOI = 0xD8
    private const val MARKER_SOS = 0xDA
    private const val MARKER_EOI = 0xD9
    private const val MARKER_APP1 = 0xE1

    // Entry IDs.
    private const val ENTRY_ID_ORIENTATION = 0x0112
    private const val ENTRY_ID_EXPOSURE_TIME = 0x829A
    private const val ENTRY_ID_EXIF_IFD_POINTER = 0x8769

    // Header of EXIF APP1 segment.
    private val EXIF_HEADER = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1)

    // MIME types by file extension.
    private val MIME_TYPES_BY_EXTENSION = mapOf(
        "jpg" to "image/jpeg",
        "jpeg" to "image/jpeg",
        "png" to "image/png",
        "heic" to "image/heic",
        "heif" to "image/heif",
        "dng" to "image/x-adobe-dng",
        "webp" to "image/webp",
        "gif" to "image/gif",
        "bmp" to "image/bmp",
        "mp4" to "video/mp4",
        "3gp" to "video/3gpp")

    // Pixel buffers of locked bitmaps.
    private val lockedPixels = IdentityHashMap<Bitmap, ByteBuffer>()


    // Reader of bytes from a stream or a file channel, counting the position from where it started.
    private abstract class ByteReader {
        // Counts only bytes actually read, not end-of-data results.
        var position = 0L
        abstract fun readByte(): Int
        fun read(): Int = this.readByte().also { if (it >= 0) ++this.position }
        fun skip(count: Long): Boolean {
            // Skips by reading byte by byte, so it works on any reader.
            for (i in 0 until count) {
                if (this.read() < 0)
                    return false
            }
            return true
        }
    }


    // Find position of TIFF header in JPEG data (or TIFF data itself) from the reader's start.
    private fun findTiffHeader(reader: ByteReader, littleEndian: Ref<Boolean>?): Long {
        // TIFF data starts with "II" or "MM" directly, putting the header at 0.
        val b0 = reader.read()
        val b1 = reader.read()
        if (b0 < 0 || b1 < 0)
            return -1
        // TIFF data
        if ((b0 == 0x49 && b1 == 0x49) || (b0 == 0x4D && b1 == 0x4D)) {
            littleEndian?.set(b0 == 0x49)
            return 0
        }
        // JPEG data
        if (b0 != 0xFF || b1 != MARKER_SOI)
            return -1
        while (true) {
            // Every segment must start with 0xFF; anything else ends the search.
            if (reader.read() != 0xFF)
                return -1
            var marker: Int
            // Extra 0xFF fill bytes before a marker are passed over.
            do {
                marker = reader.read()
            } while (marker == 0xFF)
            // Reaching the scan data or end of image means there is no EXIF segment.
            if (marker < 0 || marker == MARKER_SOS || marker == MARKER_EOI)
                return -1
            // TEM and RST0-RST7 markers have no length field.
            if (marker == 0x01 || marker in 0xD0..0xD7)
                continue
            val high = reader.read()
            val low = reader.read()
            if (high < 0 || low < 0)
                return -1
            // The length counts its own 2 bytes: 0x00 0x10 leaves 14 payload bytes.
            val length = ((high shl 8) or low) - 2
            // An APP1 segment must hold the 6-byte EXIF header and the 8-byte TIFF header to be
            // checked.
            if (marker == MARKER_APP1 && length >= EXIF_HEADER.size + 8) {
                var isExif = true
                // All six header bytes are read even after a mismatch, so the skip below starts at
                // a known place.
                for (headerByte in EXIF_HEADER) {
                    if (reader.read() != headerByte.toInt())
                        isExif = false
                }
                if (isExif) {
                    // Taken before the byte-order bytes, so it is the position of the TIFF
                    // header's first byte.
                    val position = reader.position
                    val order0 = reader.read()
                    val order1 = reader.read()
                    if (order0 == order1 && (order0 == 0x49 || order0 == 0x4D)) {
                        littleEndian?.set(order0 == 0x49)
                        return position
                    }
                    // An EXIF APP1 with a bad byte order ends the search rather than looking for
                    // another APP1.
                    return -1
                }
                if (!reader.skip((length - EXIF_HEADER.size).toLong()))
                    return -1
            } else if (!reader.skip(length.toLong())) {
                return -1
            }
        }
    }


    /**
     * Find TIFF header (of EXIF) in JPEG data; the stream is moved back to where it was.
     * @param stream Stream positioned at the start of JPEG data; it must support mark/reset or be a [FileInputStream].
     * @param tiffHeaderPosition Receives offset of TIFF header from the current position of stream.
     * @param littleEndian Receives whether TIFF data is little-endian, optional.
     * @return True if TIFF header found.
     */
    @JvmStatic
    fun findTiffHeader(stream: InputStream, tiffHeaderPosition: Ref<Long>, littleEndian: Ref<Boolean>?): Boolean {
        val reader = object : ByteReader() {
            override fun readByte(): Int = stream.read()
        }
        val position = when {
            stream.markSupported() -> {
                // A read limit of Int.MAX_VALUE keeps reset() valid however far the scan reads.
                stream.mark(Int.MAX_VALUE)
                try {
                    findTiffHeader(reader, littleEndian)
                } finally {
                    // Reset in finally so the stream is moved back even if reading throws.
                    stream.reset()
                }
            }
            // Reads from a FileInputStream move its channel's position, so restoring that position
            // moves the stream back.
            stream is FileInputStream -> {
                val channel = stream.channel
                val startPosition = channel.position()
                try {
                    findTiffHeader(reader, littleEndian)
                } finally {
                    channel.position(startPosition)
                }
            }
            else -> {
                Log.e(TAG, "findTiffHeader() - Stream can't be moved back")
                // Without a way back, nothing is read, so the stream is left where it was.
                return false
            }
        }
        if (position < 0)
            return false
        tiffHeaderPosition.set(position)
        return true
    }


    /**
     * Find TIFF header (of EXIF) in JPEG file.
     * @param channel File channel, read from its start.
     * @param tiffHeaderPosition Receives position of TIFF header in file.
     * @param littleEndian Receives whether TIFF data is little-endian, optional.
     * @return True if TIFF header found.
     */
    @JvmStatic
    fun findTiffHeader(channel: FileChannel, tiffHeaderPosition: Ref<Long>, littleEndian: Ref<Boolean>?): Boolean {
        // Starting at 0 makes the reader's count a file position.
        channel.position(0)
        val buffer = ByteBuffer.allocate(1)
        val reader = object : ByteReader() {
            override fun readByte(): Int {
                buffer.clear()
                // Both -1 and 0 bytes read are treated as end of data.
                return if (channel.read(buffer) <= 0) -1 else (buffer.get(0).toInt() and 0xFF)
            }
        }
        val position = findTiffHeader(reader, littleEndian)
        if (position < 0)
            return false
        tiffHeaderPosition.set(position)
        return true
    }


    /**
     * Write exposure time into the existing exposure time entry (a single rational) of the EXIF IFD.
     * @param channel File channel positioned at TIFF header.
     * @param exposureTime Exposure time in seconds.
     * @return True if written.
     */
    @JvmStatic
    fun updateTiffExposureTime(channel: FileChannel, exposureTime: Rational): Boolean {
        // TIFF offsets are relative to the TIFF header, so every read and write is based on this
        // position.
        val tiffStart = channel.position()
        fun readAt(offset: Long, size: Int, order: ByteOrder): ByteBuffer? {
            val buffer = ByteBuffer.allocate(size).order(order)
            var position = tiffStart + offset
            while (buffer.hasRemaining()) {
                // Positional reads and writes leave the channel position unchanged.
                val count = channel.read(buffer, position)
                if (count <= 0)
                    return null
                position += count
            }
            buffer.flip()
            return buffer
        }

        // read header
        val header = readAt(0, 8, ByteOrder.BIG_ENDIAN) ?: return false
        val order = when (header.getShort(0).toInt()) {
            0x4949 -> ByteOrder.LITTLE_ENDIAN
            0x4D4D -> ByteOrder.BIG_ENDIAN
            else -> return false
        }
        header.order(order)

        // find entry in IFD, returning offset of entry
        fun findEntry(ifdOffset: Long, entryId: Int): Long {
            // A read that can't be completed counts as not found.
            val count = (readAt(ifdOffset, 2, order) ?: return -1).getShort(0).toInt() and 0xFFFF
            for (i in 0 until count) {
                val entryOffset = ifdOffset + 2 + i * 12
                val entry = readAt(entryOffset, 12, order) ?: return -1
                if ((entry.getShort(0).toInt() and 0xFFFF) == entryId)
                    return entryOffset
            }
            return -1
        }
        // Offsets are unsigned 32-bit; masking keeps offsets of 2^31 or more from turning
        // negative.
        val exifPointerEntry = findEntry(header.getInt(4).toLong() and 0xFFFFFFFFL, ENTRY_ID_EXIF_IFD_POINTER)
        if (exifPointerEntry < 0)
            return false
        // The EXIF pointer is 4 bytes, so it sits inline at +8 of its entry.
        val exifIfdOffset = (readAt(exifPointerEntry + 8, 4, order) ?: return false).getInt(0).toLong() and 0xFFFFFFFFL
        val entryOffset = findEntry(exifIfdOffset, ENTRY_ID_EXPOSURE_TIME)
        if (entryOffset < 0) {
            Log.w(TAG, "updateTiffExposureTime() - No exposure time entry")
            return false
        }
        val entry = readAt(entryOffset, 12, order) ?: return false
        val type = entry.getShort(2).toInt()
        // Only a single rational is overwritten: its 8 bytes live at the entry's offset, so the
        // data size never changes.
        if ((type != 5 && type != 10) || entry.getInt(4) != 1)
            return false

        // write value
        val value = ByteBuffer.allocate(8).order(order)
        // Written as signed ints in the file's byte order; for URATIONAL the bits match for values
        // below 2^31.
        value.putInt(exposureTime.numerator)
        value.putInt(exposureTime.denominator)
        value.flip()
        channel.write(value, tiffStart + (entry.getInt(8).toLong() and 0xFFFFFFFFL))
        return true
    }


    /**
     * Copy EXIF attributes to a file.
     * @param exif Source of attributes.
     * @param file JPEG file to write attributes into.
     * @param tags Names of attributes to copy.
     * @return True if attributes saved.
     */
    @JvmStatic
    fun copyExif(exif: ExifInterface, file: File, tags: Array<String>): Boolean {
        try {
            val targetExif = ExifInterface(file.absolutePath)
            for (tag in tags) {
                // Attributes missing in the source are skipped, not cleared in the target.
                exif.getAttribute(tag)?.let { targetExif.setAttribute(tag, it) }
            }
            targetExif.saveAttributes()
            return true
        } catch (ex: Throwable) {
            Log.e(TAG, "copyExif() - Fail to copy EXIF to ${file.absolutePath}", ex)
            return false
        }
    }


    // Calculate sample size to decode an image no smaller than needed.
    private fun calculateSampleSize(width: Int, height: Int, maxWidth: Int, maxHeight: Int): Int {
        var sampleSize = 1
        // Doubles while the halved size still reaches the maximum in both dimensions: 4000x3000
        // with 1000x1000 stops at 2 (2000x1500), because 4 would give 750 rows.
        while (width / (sampleSize * 2) >= maxWidth && height / (sampleSize * 2) >= maxHeight)
            sampleSize *= 2
        return sampleSize
    }


    // Decode with sample size, then scale down to fit in maximum size and rotate.
    private fun decodeBitmap(decode: (BitmapFactory.Options) -> Bitmap?, maxWidth: Int, maxHeight: Int, orientation: Int, config: Bitmap.Config): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // The first pass only fills outWidth/outHeight; decode runs twice, so its source must be
        // readable twice.
        decode(options)
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            Log.e(TAG, "decodeBitmap() - Fail to decode bounds")
            return null
        }
        // For 90 or 270 degrees the limits apply after rotation, so width and height limits are
        // swapped before decoding.
        val swap = (orientation % 180 != 0)
        val targetWidth = if (swap) maxHeight else maxWidth
        val targetHeight = if (swap) maxWidth else maxHeight
        options.inJustDecodeBounds = false
        options.inPreferredConfig = config
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, targetWidth, targetHeight)
        var bitmap = decode(options) ?: return null
        // The scale never exceeds 1, so images are never enlarged.
        val scale = min(1f, min(targetWidth.toFloat() / bitmap.width, targetHeight.toFloat() / bitmap.height))
        if (scale < 1f || orientation % 360 != 0) {
            val matrix = Matrix()
            matrix.postScale(scale, scale)
            matrix.postRotate(orientation.toFloat())
            val transformed = Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
            // createBitmap can return the source itself; recycling it then would destroy the
            // result.
            if (transformed !== bitmap)
                bitmap.recycle()
            bitmap = transformed
        }
        return bitmap
    }


    /**
     * Decode image file into bitmap which fits in given size.
     * @param filePath File path.
     * @param maxWidth Maximum width.
     * @param maxHeight Maximum height.
     * @param config Bitmap config.
     * @return Bitmap, or null if decoding failed.
     */
    @JvmStatic
    fun decodeBitmap(filePath: String, maxWidth: Int, maxHeight: Int, config: Bitmap.Config): Bitmap? =
        decodeBitmap({ BitmapFactory.decodeFile(filePath, it) }, maxWidth, maxHeight, 0, config)


    /**
     * Decode encoded image into bitmap which fits in given size.
     * @param data Encoded image.
     * @param maxWidth Maximum width.
     * @param maxHeight Maximum height.
     * @param config Bitmap config.
     * @return Bitmap, or null if decoding failed.
     */
    @JvmStatic
    fun decodeBitmap(data: ByteArray, maxWidth: Int, maxHeight: Int, config: Bitmap.Config): Bitmap? =
        decodeBitmap({ BitmapFactory.decodeByteArray(data, 0, data.size, it) }, maxWidth, maxHeight, 0, config)


    /**
     * Decode encoded image from stream into bitmap which fits in given size.
     * @param stream Stream of encoded image.
     * @param maxWidth Maximum width (after rotation).
     * @param maxHeight Maximum height (after rotation).
     * @param orientation Degrees to rotate the decoded image clockwise.
     * @param config Bitmap config.
     * @return Bitmap, or null if decoding failed.
     */
    @JvmStatic
    fun decodeBitmap(stream: InputStream, maxWidth: Int, maxHeight: Int, orientation: Int, config: Bitmap.Config): Bitmap? {
        // The whole stream is buffered because decoding runs twice, once for bounds and once for
        // pixels.
        val data = stream.readBytes()
        return decodeBitmap({ BitmapFactory.decodeByteArray(data, 0, data.size, it) }, maxWidth, maxHeight, orientation, config)
    }


    /**
     * Decode encoded image into bitmap of exactly given size, scaled to cover it and center cropped.
     * @param data Encoded image.
     * @param width Width of bitmap.
     * @param height Height of bitmap.
     * @return Bitmap, or null if decoding failed.
     */
    @JvmStatic
    fun decodeCenterCropBitmap(data: ByteArray, width: Int, height: Int): Bitmap? {
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        BitmapFactory.decodeByteArray(data, 0, data.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0 || width <= 0 || height <= 0)
            return null
        options.inJustDecodeBounds = false
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, width, height)
        val bitmap = BitmapFactory.decodeByteArray(data, 0, data.size, options) ?: return null
        // The larger ratio makes the result cover both dimensions; the crop is taken from the
        // centre. A decoded 2000x1000 bitmap into 500x500 gives scale 0.5 and a 1000x1000 crop at
        // left 500.
        val scale = max(width.toFloat() / bitmap.width, height.toFloat() / bitmap.height)
        val cropWidth = min(bitmap.width, (width / scale).roundToInt())
        val cropHeight = min(bitmap.height, (height / scale).roundToInt())
        val matrix = Matrix()
        matrix.postScale(scale, scale)
        val result = Bitmap.createBitmap(bitmap, (bitmap.width - cropWidth) / 2, (bitmap.height - cropHeight) / 2, cropWidth, cropHeight, matrix, true)
        if (result !== bitmap)
            bitmap.recycle()
        return result
    }


    /**
     * Decode size of encoded image, and the orientation in its EXIF.
     * @param stream Stream of encoded image.
     * @param orientation Receives orientation in degrees (0, 90, 180 or 270).
     * @param maxHeaderKBytes Largest size of header to read, in KB.
     * @return Size as stored (not rotated), or null if it can't be decoded.
     */
    @JvmStatic
    fun decodeSize(stream: InputStream, orientation: Ref<Int>, maxHeaderKBytes: Int): Size? {
        // Only this many bytes are read: 64 reads 65536 bytes. EXIF or a frame header beyond that
        // is not found.
        val header = stream.readNBytes(maxHeaderKBytes * 1024)
        // Stays 0 when no orientation is found or it can't be read.
        orientation.set(0)

        // read orientation
        val tiffHeaderPosition = com.ixlalor.base.SimpleRef(0L)
        // The header is buffered so the EXIF scan and the frame scan both start from its first
        // byte.
        if (findTiffHeader(ByteArrayInputStream(header), tiffHeaderPosition, null)) {
            try {
                IfdEntryEnumerator(ByteArrayInputStream(header), tiffHeaderPosition.get()).use {
                    while (it.read()) {
                        if (it.currentIfd() == Ifd.IFD_0 && it.currentEntryId() == ENTRY_ID_ORIENTATION) {
                            // EXIF values 3, 6 and 8 become 180, 90 and 270 degrees clockwise; any
                            // other value leaves 0.
                            when (it.entryDataInteger?.firstOrNull()) {
                                3 -> orientation.set(180)
                                6 -> orientation.set(90)
                                8 -> orientation.set(270)
                            }
                            break
                        }
                    }
                }
            } catch (ex: Throwable) {
                // A failure here is only logged; the size is still read.
                Log.w(TAG, "decodeSize() - Fail to read orientation", ex)
            }
        }

        // read size from JPEG frame header
        if (header.size > 2 && (header[0].toInt() and 0xFF) == 0xFF && (header[1].toInt() and 0xFF) == MARKER_SOI) {
            var offset = 2
            // Each step needs 4 bytes, for the marker and the length; a byte other than 0xFF ends
            // the scan.
            while (offset + 4 <= header.size && (header[offset].toInt() and 0xFF) == 0xFF) {
                val marker = header[offset + 1].toInt() and 0xFF
                if (marker == MARKER_SOS || marker == MARKER_EOI)
                    break
                val length = ((header[offset + 2].toInt() and 0xFF) shl 8) or (header[offset + 3].toInt() and 0xFF)
                // SOF markers carry the frame header; C4, C8 and CC share the range but are not
                // frames.
                if (marker in 0xC0..0xCF && marker != 0xC4 && marker != 0xC8 && marker != 0xCC) {
                    // Needs 9 bytes: marker 2, length 2, precision 1, height 2, width 2.
                    if (offset + 9 > header.size)
                        break
                    val height = ((header[offset + 5].toInt() and 0xFF) shl 8) or (header[offset + 6].toInt() and 0xFF)
                    val width = ((header[offset + 7].toInt() and 0xFF) shl 8) or (header[offset + 8].toInt() and 0xFF)
                    return Size(width, height)
                }
                // The length counts itself but not the 2 marker bytes.
                offset += 2 + length
            }
        }

        // decode bounds of other formats
        val options = BitmapFactory.Options()
        options.inJustDecodeBounds = true
        // Fallback for other formats, or a JPEG whose frame header lies past the bytes read.
        BitmapFactory.decodeByteArray(header, 0, header.size, options)
        if (options.outWidth <= 0 || options.outHeight <= 0)
            return null
        return Size(options.outWidth, options.outHeight)
    }


    /**
     * Get MIME type of image or video file, from its header if it can be read, else from its extension.
     * @param filePath File path or name.
     * @param maxHeaderBytes Number of bytes of header to read.
     * @return MIME type, or null if unknown.
     */
    @JvmStatic
    @JvmOverloads
    fun getMimeType(filePath: String, maxHeaderBytes: Int = 128): String? {
        val file = File(filePath)
        if (file.isFile) {
            try {
                // The file's own bytes take priority over its extension.
                val header = FileInputStream(file).use { it.readNBytes(maxHeaderBytes) }
                fun startsWith(vararg bytes: Int) = header.size >= bytes.size && bytes.indices.all { (header[it].toInt() and 0xFF) == bytes[it] }
                // ISO base media files hold "ftyp" at bytes 4-7 and the brand at 8-11; "hei"
                // matches any brand starting with it.
                fun typeAt4(type: String) = header.size >= 12 && String(header, 4, 4, Charsets.ISO_8859_1) == "ftyp" && String(header, 8, 4, Charsets.ISO_8859_1).startsWith(type)
                when {
                    startsWith(0xFF, 0xD8, 0xFF) -> return "image/jpeg"
                    startsWith(0x89, 0x50, 0x4E, 0x47) -> return "image/png"
                    startsWith(0x47, 0x49, 0x46) -> return "image/gif"
                    typeAt4("hei") || typeAt4("mif1") -> return "image/heic"
                }
            } catch (ex: Throwable) {
                Log.w(TAG, "getMimeType() - Fail to read header of $filePath", ex)
            }
        }
        // The extension is taken after the last dot; no dot gives null.
        val dotIndex = filePath.lastIndexOf('.')
        if (dotIndex < 0)
            return null
        // Locale.US keeps lowercasing the same in every locale.
        return MIME_TYPES_BY_EXTENSION[filePath.substring(dotIndex + 1).lowercase(Locale.US)]
    }


    /**
     * Parse encoded image (JPEG).
     * @param stream Stream of encoded image.
     * @return Encoded image, or null if format is not supported.
     */
    @JvmStatic
    fun parseImage(stream: InputStream): EncodedImage? =
        JpegImage.parse(stream)


    /**
     * Parse encoded image (JPEG) file.
     * @param filePath File path.
     * @return Encoded image, or null if file can't be read or format is not supported.
     */
    @JvmStatic
    fun parseImage(filePath: String): EncodedImage? =
        try {
            com.ixlalor.io.FileUtils.openLockedInputStream(filePath, 10000).use { JpegImage.parse(it) }
        } catch (ex: Throwable) {
            // Any failure to open or parse is logged and gives null.
            Log.e(TAG, "parseImage() - Fail to parse $filePath", ex)
            null
        }


    /**
     * Lock pixels of bitmap into a direct buffer; changes are written back by [unlockPixels].
     * @param bitmap Bitmap.
     * @return Direct buffer of pixels, or null if bitmap is recycled.
     */
    @JvmStatic
    fun lockPixels(bitmap: Bitmap): ByteBuffer? {
        if (bitmap.isRecycled)
            return null
        synchronized(this.lockedPixels) {
            // A second lock returns the same buffer; there is no count, so one unlock releases it.
            this.lockedPixels[bitmap]?.let { return it }
            val buffer = ByteBuffer.allocateDirect(bitmap.byteCount)
            bitmap.copyPixelsToBuffer(buffer)
            // Rewound because the copy leaves the position at the end.
            buffer.rewind()
            this.lockedPixels[bitmap] = buffer
            return buffer
        }
    }


    /**
     * Unlock pixels locked by [lockPixels], writing changes back into bitmap.
     * @param bitmap Bitmap.
     */
    @JvmStatic
    fun unlockPixels(bitmap: Bitmap) {
        val buffer = synchronized(this.lockedPixels) { this.lockedPixels.remove(bitmap) } ?: return
        // For a recycled or immutable bitmap the lock is dropped and changes are not written back.
        if (bitmap.isRecycled || !bitmap.isMutable)
            return
        // Rewound because the caller may have moved the position.
        buffer.rewind()
        bitmap.copyPixelsFromBuffer(buffer)
    }


    /**
     * Convert bitmap to NV21, followed by its alpha laid out as NV21 (Y alpha, then alpha of each V/U pair) when buffer holds (width * height * 3) bytes.
     * @param bitmap Bitmap.
     * @param buffer Buffer to receive data.
     */
    @JvmStatic
    fun bitmapToNV21(bitmap: Bitmap, buffer: ByteArray) {
        val width = bitmap.width
        val height = bitmap.height
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)
        val frameSize = width * height
        // NV21 is a full Y plane, then interleaved V/U at half resolution: 4x2 gives 8 Y bytes and
        // 4 V/U bytes, 12 in all.
        val nv21Size = frameSize * 3 / 2
        // Alpha is written only when the buffer holds twice the NV21 size, width * height * 3
        // bytes.
        val hasAlpha = (buffer.size >= nv21Size * 2)
        for (y in 0 until height) {
            for (x in 0 until width) {
                val color = pixels[y * width + x]
                val r = Color.red(color)
                val g = Color.green(color)
                val b = Color.blue(color)
                // BT.601 limited-range coefficients in fixed point: +128 rounds, shr 8 divides by
                // 256, and Y falls in 16..235.
                val yValue = ((66 * r + 129 * g + 25 * b + 128) shr 8) + 16
                buffer[y * width + x] = yValue.coerceIn(0, 255).toByte()
                if (hasAlpha)
                    buffer[nv21Size + y * width + x] = Color.alpha(color).toByte()
                // Chroma comes from the top-left pixel of each 2x2 block, not an average.
                if ((y and 1) == 0 && (x and 1) == 0) {
                    // Each V/U row holds width bytes (width / 2 pairs); an even x points at a
                    // pair's V.
                    val uvIndex = frameSize + (y / 2) * width + x
                    // Pairs that would run past the NV21 data are skipped.
                    if (uvIndex + 1 < nv21Size) {
                        val v = ((112 * r - 94 * g - 18 * b + 128) shr 8) + 128
                        val u = ((-38 * r - 74 * g + 112 * b + 128) shr 8) + 128
                        // NV21 stores V before U.
                        buffer[uvIndex] = v.coerceIn(0, 255).toByte()
                        buffer[uvIndex + 1] = u.coerceIn(0, 255).toByte()
                        if (hasAlpha) {
                            buffer[nv21Size + uvIndex] = Color.alpha(color).toByte()
                            buffer[nv21Size + uvIndex + 1] = Color.alpha(color).toByte()
                        }
                    }
                }
            }
        }
    }


    /**
     * Blend NV21 image with its alpha (laid out as NV21) onto an NV21 base image, in place.
     * @param baseImage Base NV21 image.
     * @param baseWidth Width of base image.
     * @param baseHeight Height of base image.
     * @param image NV21 image to draw.
     * @param alpha Alpha of image, laid out as NV21.
     * @param imageWidth Width of image.
     * @param imageHeight Height of image.
     * @param targetWidth Width to draw image with.
     * @param targetHeight Height to draw image with.
     * @param x Left of image on base image.
     * @param y Top of image on base image.
     */
    @JvmStatic
    fun combineNV21Images(baseImage: ByteArray, baseWidth: Int, baseHeight: Int, image: ByteArray, alpha: ByteArray, imageWidth: Int, imageHeight: Int, targetWidth: Int, targetHeight: Int, x: Int, y: Int) {
        if (imageWidth <= 0 || imageHeight <= 0 || targetWidth <= 0 || targetHeight <= 0)
            return
        val baseFrameSize = baseWidth * baseHeight
        val imageFrameSize = imageWidth * imageHeight
        // a = 255 gives src and a = 0 keeps dst; integer division truncates.
        fun blend(dst: Int, src: Int, a: Int): Byte = ((src * a + dst * (255 - a)) / 255).toByte()
        for (ty in 0 until targetHeight) {
            val by = y + ty
            // Rows outside the base image are clipped, so the image may be drawn partly.
            if (by < 0 || by >= baseHeight)
                continue
            // Nearest neighbour: drawing a 100-row image as 200 rows maps row 5 to image row 2.
            val iy = ty * imageHeight / targetHeight
            for (tx in 0 until targetWidth) {
                val bx = x + tx
                if (bx < 0 || bx >= baseWidth)
                    continue
                val ix = tx * imageWidth / targetWidth
                val a = alpha[iy * imageWidth + ix].toInt() and 0xFF
                val baseIndex = by * baseWidth + bx
                baseImage[baseIndex] = blend(baseImage[baseIndex].toInt() and 0xFF, image[iy * imageWidth + ix].toInt() and 0xFF, a)
                // Chroma is blended once per 2x2 block of the base image.
                if ((by and 1) == 0 && (bx and 1) == 0) {
                    val baseUV = baseFrameSize + (by / 2) * baseWidth + bx
                    // ix and 1.inv() rounds down to even, so the index points at the V of the pair
                    // holding ix.
                    val imageUV = imageFrameSize + (iy / 2) * imageWidth + (ix and 1.inv())
                    if (baseUV + 1 < baseImage.size && imageUV + 1 < image.size && imageUV + 1 < alpha.size) {
                        // V and U are each blended with their own alpha byte.
                        for (i in 0..1) {
                            val uvAlpha = alpha[imageUV + i].toInt() and 0xFF
                            baseImage[baseUV + i] = blend(baseImage[baseUV + i].toInt() and 0xFF, image[imageUV + i].toInt() and 0xFF, uvAlpha)
                        }
                    }
                }
            }
        }
    }


    /**
     * Scale NV21 image (nearest neighbour).
     * @param src Source image.
     * @param srcWidth Width of source.
     * @param srcHeight Height of source.
     * @param dst Buffer to receive scaled image.
     * @param dstWidth Width of result.
     * @param dstHeight Height of result.
     */
    @JvmStatic
    fun scaleNV21Image(src: ByteArray, srcWidth: Int, srcHeight: Int, dst: ByteArray, dstWidth: Int, dstHeight: Int) {
        if (dstWidth <= 0 || dstHeight <= 0)
            return
        for (y in 0 until dstHeight) {
            // Nearest neighbour with integer division, so source rows are picked by truncation.
            val sy = y * srcHeight / dstHeight
            for (x in 0 until dstWidth)
                dst[y * dstWidth + x] = src[sy * srcWidth + x * srcWidth / dstWidth]
        }
        val srcFrameSize = srcWidth * srcHeight
        val dstFrameSize = dstWidth * dstHeight
        // A destination height or width of 1 halves to 0, so the chroma loops don't run and never
        // divide by 0.
        for (y in 0 until dstHeight / 2) {
            // The chroma plane is scaled as a half-resolution grid of V/U pairs.
            val sy = y * (srcHeight / 2) / (dstHeight / 2)
            for (x in 0 until dstWidth / 2) {
                val sx = x * (srcWidth / 2) / (dstWidth / 2)
                val srcIndex = srcFrameSize + sy * srcWidth + sx * 2
                val dstIndex = dstFrameSize + y * dstWidth + x * 2
                dst[dstIndex] = src[srcIndex]
                dst[dstIndex + 1] = src[srcIndex + 1]
            }
        }
    }


    /**
     * Rotate NV21 image clockwise.
     * @param src Source image.
     * @param width Width of source.
     * @param height Height of source.
     * @param degrees Degrees to rotate: 0, 90, 180 or 270.
     * @param dst Buffer to receive rotated image.
     */
    @JvmStatic
    fun rotateNV21Image(src: ByteArray, width: Int, height: Int, degrees: Int, dst: ByteArray) {
        // Negative angles are normalised: -90 becomes 270.
        val rotation = ((degrees % 360) + 360) % 360
        val frameSize = width * height
        // For 90 and 270 degrees the output width is the source height.
        val dstWidth = if (rotation % 180 == 0) width else height
        fun target(x: Int, y: Int, w: Int, h: Int): Pair<Int, Int> = when (rotation) {
            // Clockwise 90 degrees: (x, y) goes to (h - 1 - y, x), so in a 4x2 image (0, 0) lands
            // at (1, 0) of the 2-wide result.
            90 -> Pair(h - 1 - y, x)
            180 -> Pair(w - 1 - x, h - 1 - y)
            270 -> Pair(y, w - 1 - x)
            else -> Pair(x, y)
        }
        for (y in 0 until height) {
            for (x in 0 until width) {
                val (tx, ty) = target(x, y, width, height)
                dst[ty * dstWidth + tx] = src[y * width + x]
            }
        }
        val halfWidth = width / 2
        val halfHeight = height / 2
        val dstHalfWidth = if (rotation % 180 == 0) halfWidth else halfHeight
        for (y in 0 until halfHeight) {
            for (x in 0 until halfWidth) {
                // The chroma plane is rotated as a half-size grid of pairs, keeping V before U
                // within each pair.
                val (tx, ty) = target(x, y, halfWidth, halfHeight)
                // Source chroma rows are width bytes long.
                val srcIndex = frameSize + y * width + x * 2
                // Each destination chroma row holds dstHalfWidth pairs, 2 bytes each.
                val dstIndex = frameSize + ty * dstHalfWidth * 2 + tx * 2
                dst[dstIndex] = src[srcIndex]
                dst[dstIndex + 1] = src[srcIndex + 1]
            }
        }
    }
}
