package com.ixlalor.media

import com.adobe.xmp.XMPMeta
import com.adobe.xmp.XMPMetaFactory
import com.adobe.xmp.options.PropertyOptions
import com.adobe.xmp.options.SerializeOptions
import com.ixlalor.base.Log
import java.io.ByteArrayOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * JPEG image kept as its marker segments, whose XMP metadata (standard XMP in an APP1 segment) can be read and changed.
 */
internal class JpegImage private constructor(private val segments: MutableList<Segment>, private val imageData: ByteArray) : EncodedImage, XMPContainer {

    /**
     * Marker segment before the image data.
     * @param marker Marker (second byte).
     * @param data Data after the length field.
     */
    class Segment(val marker: Int, var data: ByteArray)


    // Companion object.
    companion object {

        // Tag for log.
        private const val TAG = "JpegImage"

        // Markers.
        private const val MARKER_SOI = 0xD8
        private const val MARKER_SOS = 0xDA
        private const val MARKER_APP0 = 0xE0
        private const val MARKER_APP1 = 0xE1

        /**
         * Header of APP1 segment which holds standard XMP.
         */
        private val XMP_HEADER = "http://ns.adobe.com/xap/1.0/\u0000".toByteArray(Charsets.ISO_8859_1)

        /**
         * Header of APP1 segment which holds EXIF.
         */
        private val EXIF_HEADER = "Exif\u0000\u0000".toByteArray(Charsets.ISO_8859_1)

        // Largest data size of a segment.
        private const val MAX_SEGMENT_DATA_SIZE = 0xFFFF - 2


        /**
         * Parse JPEG image from stream.
         * @param stream Stream positioned at the start of JPEG data.
         * @return Image, or null if data is not JPEG.
         */
        fun parse(stream: InputStream): JpegImage? {
            // A JPEG must start with FF D8 (SOI). Anything else returns null before any segment is
            // read.
            if (stream.read() != 0xFF || stream.read() != MARKER_SOI)
                return null
            val segments = ArrayList<Segment>()
            while (true) {
                var b = stream.read()
                if (b != 0xFF) {
                    Log.w(TAG, "parse() - Invalid marker prefix")
                    return null
                }
                var marker: Int
                // A marker may be preceded by any number of 0xFF fill bytes, so the marker is the
                // first byte that is not 0xFF.
                do {
                    marker = stream.read()
                } while (marker == 0xFF)
                // read() returns -1 at the end of the stream.
                if (marker < 0) {
                    Log.w(TAG, "parse() - Unexpected end of data")
                    return null
                }
                // From start of scan on, the data is not split by length fields, so everything is
                // kept as raw bytes. FF DA was already consumed and is written back first.
                if (marker == MARKER_SOS) {
                    val rest = ByteArrayOutputStream()
                    rest.write(0xFF)
                    rest.write(MARKER_SOS)
                    stream.copyTo(rest)
                    return JpegImage(segments, rest.toByteArray())
                }
                // TEM (0x01) and RST0..RST7 have no length field, so they are stored with empty
                // data. writeSegment relies on that.
                if (marker == 0x01 || marker in 0xD0..0xD7) {
                    segments.add(Segment(marker, ByteArray(0)))
                    continue
                }
                val high = stream.read()
                b = stream.read()
                if (high < 0 || b < 0)
                    return null
                // The length is big-endian and counts its own two bytes. For example, 00 10 means
                // 16 - 2 = 14 data bytes, and a value below 2 is invalid.
                val length = (high shl 8) or b
                if (length < 2)
                    return null
                val data = ByteArray(length - 2)
                // readNBytes returns fewer bytes than asked only at the end of the stream.
                if (stream.readNBytes(data, 0, data.size) != data.size) {
                    Log.w(TAG, "parse() - Unexpected end of segment data")
                    return null
                }
                segments.add(Segment(marker, data))
            }
        }


        // Check whether segment data starts with given header.
        private fun startsWith(data: ByteArray, header: ByteArray): Boolean {
            if (data.size < header.size)
                return false
            for (i in header.indices) {
                if (data[i] != header[i])
                    return false
            }
            return true
        }
    }


    // Current XMP metadata.
    private var xmpMeta: XMPMeta? = null


    init {
        // parse XMP
        this.segments.firstOrNull { it.marker == MARKER_APP1 && startsWith(it.data, XMP_HEADER) }?.let {
            try {
                // The XMP packet starts right after the header. On failure xmpMeta stays null, so
                // the image still loads without metadata.
                this.xmpMeta = XMPMetaFactory.parseFromBuffer(it.data.copyOfRange(XMP_HEADER.size, it.data.size))
            } catch (ex: Throwable) {
                Log.e(TAG, "init() - Fail to parse XMP", ex)
            }
        }
    }


    /**
     * Release image, nothing to release for data kept in memory.
     */
    override fun close() {}


    // Get XMP metadata.
    override fun getXMPMeta(): XMPMeta? = this.xmpMeta


    // Replace XMP metadata.
    override fun replaceXMPMeta(xmpMeta: XMPMeta?) {
        this.xmpMeta = xmpMeta
    }


    // Save image with current XMP metadata.
    override fun save(out: OutputStream): Boolean {
        try {
            // serialize XMP
            val xmpData = this.xmpMeta?.let {
                // The header and packet must fit in one segment. The 16-bit length includes
                // itself, which gives the limit 0xFFFF - 2 = 65533.
                XMP_HEADER + XMPMetaFactory.serializeToBuffer(it, SerializeOptions().setOmitPacketWrapper(true).setUseCompactFormat(true))
            }
            // When the metadata is too large, nothing has been written to out yet.
            if (xmpData != null && xmpData.size > MAX_SEGMENT_DATA_SIZE) {
                Log.e(TAG, "save() - XMP data too large : ${xmpData.size}")
                return false
            }

            // write segments, XMP in place of the old one or after the leading JFIF/EXIF segments
            out.write(0xFF)
            out.write(MARKER_SOI)
            // Without metadata, xmpWritten starts true, so old XMP segments are dropped and none
            // is added. This removes the metadata.
            var xmpWritten = (xmpData == null)
            for (i in this.segments.indices) {
                val segment = this.segments[i]
                // Every old XMP segment is skipped, and the new one takes the place of the first.
                if (segment.marker == MARKER_APP1 && startsWith(segment.data, XMP_HEADER)) {
                    if (!xmpWritten) {
                        this.writeSegment(out, MARKER_APP1, xmpData!!)
                        xmpWritten = true
                    }
                    continue
                }
                // Otherwise the new XMP goes before the first segment that is neither APP0 nor
                // EXIF APP1, so those stay in front.
                if (!xmpWritten && !(segment.marker == MARKER_APP0 || (segment.marker == MARKER_APP1 && startsWith(segment.data, EXIF_HEADER)))) {
                    this.writeSegment(out, MARKER_APP1, xmpData!!)
                    xmpWritten = true
                }
                this.writeSegment(out, segment.marker, segment.data)
            }
            // If every segment was APP0 or EXIF, or there were none, the XMP goes right before the
            // scan data.
            if (!xmpWritten)
                this.writeSegment(out, MARKER_APP1, xmpData!!)
            out.write(this.imageData)
            return true
        } catch (ex: Throwable) {
            // out may already hold part of the image.
            Log.e(TAG, "save() - Fail to save image", ex)
            return false
        }
    }


    // Set XMP property.
    override fun setXMPProperty(key: XMPPropertyKey, value: Any?): Boolean {
        try {
            // Creates empty metadata on the first set, so a later save writes an XMP segment.
            val xmpMeta = this.xmpMeta ?: XMPMetaFactory.create().also { this.xmpMeta = it }
            // The old value is removed first, so an array is rebuilt instead of extended, and a
            // null value leaves the property removed.
            xmpMeta.deleteProperty(key.namespace, key.name)
            when (value) {
                null -> {}
                is Collection<*> -> {
                    val options = PropertyOptions().setArray(true).setArrayOrdered(true)
                    for (item in value)
                        // Items are stored through toString(), so a null item becomes "null".
                        xmpMeta.appendArrayItem(key.namespace, key.name, options, item.toString(), null)
                }
                is Array<*> -> {
                    val options = PropertyOptions().setArray(true).setArrayOrdered(true)
                    for (item in value)
                        xmpMeta.appendArrayItem(key.namespace, key.name, options, item.toString(), null)
                }
                is Boolean -> xmpMeta.setPropertyBoolean(key.namespace, key.name, value)
                else -> xmpMeta.setProperty(key.namespace, key.name, value.toString())
            }
            return true
        } catch (ex: Throwable) {
            Log.e(TAG, "setXMPProperty() - Fail to set $key", ex)
            return false
        }
    }


    // Write a segment with its marker and length.
    @Throws(IOException::class)
    private fun writeSegment(out: OutputStream, marker: Int, data: ByteArray) {
        out.write(0xFF)
        out.write(marker)
        if (marker == 0x01 || marker in 0xD0..0xD7)
            return
        // For example, 14 data bytes give a length of 16, written as 00 10.
        val length = data.size + 2
        out.write(length shr 8)
        out.write(length and 0xFF)
        out.write(data)
    }
}
