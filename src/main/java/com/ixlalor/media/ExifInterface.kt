package com.ixlalor.media

import android.util.Rational
import com.ixlalor.base.Ref
import com.ixlalor.base.SimpleRef
import com.ixlalor.io.FileUtils
import com.ixlalor.io.StreamState
import java.io.InputStream
import java.io.RandomAccessFile
import kotlin.math.abs
import kotlin.math.min
import kotlin.math.pow
import kotlin.math.roundToInt

/**
 * EXIF interface.
 *
 * It is same as [android.media.ExifInterface] except some values are also kept in custom fields when [ExifInterface]
 * is created, other fields will still be handled by [android.media.ExifInterface].
 */
class ExifInterface : android.media.ExifInterface {

    /**
     * Constructor.
     * @param stream Input stream (this constructor will reset the input stream).
     */
    constructor(stream: InputStream) : super(stream.markInputStream()) {
        // reset input stream
        stream.reset()

        // no associated file
        this.filePath = null

        // extract custom fields
        this.extractCustomTags(stream)
    }


    /**
     * Constructor.
     * @param filePath File path.
     */
    constructor(filePath: String) : super(filePath) {

        // save file path
        this.filePath = filePath

        // extract custom fields
        FileUtils.openLockedInputStream(filePath, 30000).use {
            // The stream is opened under a lock with a 30000 timeout, separately from the file
            // read by super.
            this.extractCustomTags(it)
        }
    }


    /**
     * The tag values kept here override the base class when reading and are written back to the
     * file after the base class has saved.
     */
    companion object {

        // Entry IDs.
        private const val ENTRY_ID_EXPOSURE_TIME = 0x829A


        /**
         * Format given latitude/longitude in degree to geo coordinate value.
         * @param geoCoordinate Latitude/longitude in degree.
         * @return Formatted value or null if [geoCoordinate] is invalid.
         */
        private fun formatGeoCoordinate(geoCoordinate: Double): String? {
            return try {
                // Infinite and NaN values cannot be written as a fraction, so they return null.
                if (geoCoordinate.isInfinite() || geoCoordinate.isNaN())
                    return null
                val sb = StringBuilder()
                val coordinateText = abs(geoCoordinate).toString()
                var pointPos = coordinateText.indexOf('.')
                if (pointPos >= 0) {
                    var fraction = 1
                    var i = coordinateText.length - 1
                    // One power of ten is used per digit after the point, up to 1000000. For
                    // example, 25.0375 gives 250375/10000.
                    while (i > pointPos && fraction < 1000000) {
                        fraction *= 10
                        --i
                    }
                    // The numerator and the digit count come from the absolute value; the sign is
                    // the reference (N/S, E/W).
                    sb.append(((abs(geoCoordinate) * fraction).roundToInt().toString()) + "/" + fraction)
                } else
                    sb.append(coordinateText + "/1")
                // The whole value goes into the degrees part. Minutes and seconds are always 0/1.
                sb.append(",0/1,0/1")
                return sb.toString()
            } catch (ex: Throwable) {
                null
            }
        }


        /**
         * Format given latitude in degree to value for [ExifInterface.TAG_GPS_LATITUDE] and [ExifInterface.TAG_GPS_LATITUDE_REF].
         * @param latitude Latitude in degree.
         * @param latitudeRef Reference of latitude to represent North or South.
         * @return Formatted value or null if [latitude] is invalid.
         */
        fun formatLatitude(latitude: Double, latitudeRef: Ref<String>): String? {
            val formattedValue = formatGeoCoordinate(latitude)
            // The ref is set even when the formatted value is null. Zero counts as North.
            latitudeRef.set(if (latitude >= 0) "N" else "S")
            return formattedValue
        }


        /**
         * Format given longitude in degree to value for [ExifInterface.TAG_GPS_LONGITUDE] and [ExifInterface.TAG_GPS_LONGITUDE_REF].
         * @param longitude Longitude in degree.
         * @param longitudeRef Reference of longitude to represent East or West.
         * @return Formatted value or null if [longitude] is invalid.
         */
        fun formatLongitude(longitude: Double, longitudeRef: Ref<String>): String? {
            val formattedValue = formatGeoCoordinate(longitude)
            // The ref is set even when the formatted value is null. Zero counts as East.
            longitudeRef.set(if (longitude >= 0) "E" else "W")
            return formattedValue
        }


        /**
         * Convert string to [Rational].
         * @param value String with decimal format and fraction format are supported
         */
        private fun stringToRational(value: String?): android.util.Rational? {
            if (value == null)
                return null

            // parse '/' format
            if (value.indexOf('/') > 0) {
                try {
                    return android.util.Rational.parseRational(value)
                } catch (ex: Throwable) {
                    // ignore
                }
            }

            // calculate fraction part
            val fractionDigitCount = value.indexOf('.').let {
                when {
                    // Counts the digits after the '.'. For example, "0.125" has 3.
                    it >= 0 -> value.length - it - 1
                    else -> 0
                }
            }
            return try {
                if (fractionDigitCount == 0) {
                    android.util.Rational(value.toInt(), 1)
                } else {
                    // The denominator is capped at 9 digits and reduced until the numerator fits
                    // in an Int. For "0.125" it is 1000, so the numerator is 125.
                    var denominator = 10.0.pow(min(9, fractionDigitCount)).toInt()
                    val doubleValue = value.toDouble()
                    while (denominator > 1 && abs(doubleValue * denominator) > Int.MAX_VALUE)
                        denominator /= 10
                    val numerator = (doubleValue * denominator).roundToInt()
                    android.util.Rational(numerator, denominator)
                }
            } catch (ex: Throwable) {
                // Unparseable text gives null instead of throwing.
                null
            }
        }


        /**
         * Put [InputStream] into mark state.
         * @return Original [InputStream].
         */
        private fun InputStream.markInputStream(): InputStream {
            // Marks the stream before super reads it, so the constructor can reset it to the
            // start. The stream must support mark().
            this.mark(Int.MAX_VALUE)
            return this
        }
    }


    // Private fields.
    private val filePath: String?
    private var exposureTime: android.util.Rational? = null
    /**
     * True when exposureTime has to be written into the file by saveAttributes().
     */
    private var saveExposureTime = false


    /**
     * Get EXIF attribute in [Rational] type.
     * @param tag Name of field.
     * @param defaultValue Value to return if fail to get value.
     * @return Value.
     */
    fun getAttributeRational(tag: String, defaultValue: android.util.Rational? = null): android.util.Rational? = when (tag) {
        // Exposure time comes only from the custom field. It is null until a value is extracted or
        // set, whatever defaultValue is.
        TAG_EXPOSURE_TIME -> this.exposureTime
        else -> this.getAttributeDouble(tag, kotlin.Double.NaN)
                .let {
                    if (it.isNaN())
                        // The attribute could not be read as a double, so reading it as an int is
                        // tried next. Int.MIN_VALUE marks a failed read.
                        this.getAttributeInt(tag, kotlin.Int.MIN_VALUE).let { intValue ->
                            if (intValue != Int.MIN_VALUE)
                                android.util.Rational(intValue, 1)
                            else
                                defaultValue
                        }
                    else if (it == 0.0)
                        // Zero, infinity and NaN are mapped directly because they cannot go
                        // through decimal string parsing.
                        android.util.Rational.ZERO
                    else if (it.isInfinite())
                        if (it > 0) android.util.Rational.POSITIVE_INFINITY else android.util.Rational.NEGATIVE_INFINITY
                    else
                        stringToRational(it.toString())
                }
    }


    // Extract custom tags from input stream
    private fun extractCustomTags(inputStream: InputStream) {
        // find tiff header
        var tiffHeaderPos = SimpleRef(0L)
        var tiffByteOrderString = SimpleRef(false)
        // Without a TIFF header there is nothing to scan, so the custom fields stay unset.
        if (!ImageUtils.findTiffHeader(inputStream, tiffHeaderPos, tiffByteOrderString)) {
            return
        }

        // enumerate entry
        StreamState(inputStream).use {
            IfdEntryEnumerator(inputStream, tiffHeaderPos.get()).use { entryEnumerator ->
                while (entryEnumerator.read()) {
                    // Only entries in the EXIF IFD are considered.
                    if (entryEnumerator.currentIfd() == Ifd.EXIF) {
                        when (entryEnumerator.currentEntryId()) {

                            // put exposure time into custom field
                            ENTRY_ID_EXPOSURE_TIME -> {
                                val type = entryEnumerator.currentEntryType()
                                // unsigned (5) or signed (10) rational
                                if (type == 5 || type == 10) {
                                    entryEnumerator.getEntryDataRational().let {
                                        // Only a single-value entry is accepted.
                                        if (it.size == 1) {
                                            this.exposureTime = it[0]
                                            this.saveExposureTime = true
                                        }
                                    }
                                }
                                // The scan stops at the first exposure-time entry in the EXIF IFD,
                                // whether or not its type was usable.
                                break
                            }
                        }
                    }
                }
            }
        }
    }


    /**
     * Get EXIF attribute, [TAG_EXPOSURE_TIME] is taken from custom field.
     * @param tag Name of field.
     * @return Value.
     */
    override fun getAttribute(tag: String): String? = when (tag) {
        // A custom value that is absent gives null, not the base class value.
        TAG_EXPOSURE_TIME -> this.exposureTime?.toString()
        else -> super.getAttribute(tag)
    }


    /**
     * Save attributes and exposure time.
     */
    override fun saveAttributes() {
        // save attributes on ExifInterface implementation
        super.saveAttributes()

        // save exposure time
        if (this.saveExposureTime && this.filePath != null) {
            // The value is patched in place after super.saveAttributes() has written the file, so
            // the base write cannot overwrite it. This happens only when the object was created
            // from a file path.
            exposureTime?.let { exposureTime ->
                RandomAccessFile(this.filePath, "rw").use {
                    val channel = it.channel
                    val tiffHeaderPos = SimpleRef(0L)

                    // find tiff header
                    if (ImageUtils.findTiffHeader(channel, tiffHeaderPos, null)) {

                        // update exposure time
                        channel.position(tiffHeaderPos.get())
                        // Writing starts at the TIFF header position.
                        ImageUtils.updateTiffExposureTime(channel, exposureTime)
                    }
                }
            }
            // The flag is cleared after a save so that the value is not written again.
            this.saveExposureTime = false
        }
    }


    /**
     * Update custom EXIF fields if needed.
     * @param tag Tag name in string format.
     * @param value Values for the tag in string format.
     */
    override fun setAttribute(tag: String, value: String?) {
        when (tag) {

            // parse value and call native code
            TAG_EXPOSURE_TIME -> this.setAttribute(tag, stringToRational(value))

            // call native code directly
            else -> super.setAttribute(tag, value)
        }
    }


    /**
     * Set rational attribute.
     * @param tag Name of field.
     * @param value Value.
     */
    fun setAttribute(tag: String, value: android.util.Rational?) {
        var stringValue: String? = null
        when (tag) {
            TAG_EXPOSURE_TIME -> {
                if (value != null) {
                    this.exposureTime = value
                    // The base class receives the value as decimal text, so its own copy is
                    // updated as well.
                    stringValue = value.toDouble().toString()
                }
                // The flag is set even for a null value. In that case exposureTime keeps its
                // previous value, while the base class gets null.
                this.saveExposureTime = true
            }
        }
        super.setAttribute(tag, stringValue)
    }
}
