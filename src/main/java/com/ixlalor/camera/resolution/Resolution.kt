package com.ixlalor.camera.resolution

import android.content.Context
import android.os.Parcel
import android.os.Parcelable
import android.util.Size

import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.util.AspectRatio

import java.util.Locale

import kotlin.math.roundToInt

/**
 * Data structure represent resolution of media or preview.
 */
class Resolution

/**
 * Initialize new Resolution instance.
 *
 * @param width Width of resolution, in pixels.
 * @param height Height of resolution, in pixels.
 * @param captureRate Camera capture frame rate which would take effect in resolution mean.
 * @param videoFrameRate Video frame rate which would take effect in resolution mean.
 */
constructor(

        /**
         * Width of this resolution, in pixels.
         */
        val width: Int,

        /**
         * Height of this resolution, in pixels.
         */
        val height: Int,

        /**
         * Frame rate of capture procedure.
         */
        val captureRate: Double = Double.NaN,

        /**
         * Frame rate of video.
         */
        val videoFrameRate: Double = Double.NaN

) : Comparable<Resolution>, Parcelable {

    companion object {

        // Private constants.
        private const val THRESHOLD_SAME_FRAME_RATE = 0.01

        /**
         * Represent an invalid resolution.
         */
        @JvmField
        val INVALID = Resolution(0, 0)

        /**
         * Used to make this class Parcelable.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<Resolution> = object : Parcelable.Creator<Resolution> {

            /**
             * Create a new instance of the Parcelable class, instantiating it from the given Parcel
             * whose data had previously been written by [Parcelable.writeToParcel].

             * @param source Parcel to read from.
             *
             * @return A new instance of the Parcelable class.
             */
            override fun createFromParcel(source: Parcel?): Resolution {
                // Fields are read in the order writeToParcel writes them: width, height,
                // captureRate, videoFrameRate.
                if (source === null)
                    throw IllegalArgumentException("No source")
                return Resolution(
                        source.readInt(),
                        source.readInt(),
                        source.readDouble(),
                        source.readDouble())
            }

            /**
             * Create a new array of the Parcelable class.

             * @param size Size of the array.
             *
             * @return Array of the Parcelable class, with every entry initialized to null.
             */
            override fun newArray(size: Int): Array<Resolution?> {
                return arrayOfNulls<Resolution>(size)
            }
        }

        /**
         * Unflatten given string to [Resolution].
         *
         * @throws IllegalArgumentException If given string is not valid.
         */
        @JvmStatic
        fun unflattenFromString(str: String): Resolution {
            // separate string
            val xIndex: Int
            val atIndex: Int
            val hashIndex: Int
            run {
                var xFound = -1
                var atFound = -1
                var hashFound = -1
                for (i in 0 until str.length) {
                    when (str[i]) {
                        '@' -> {
                            if (atFound >= 0) {
                                throw IllegalArgumentException("Invalid resolution string : $str")
                            }
                            atFound = i
                        }
                        '#' -> {
                            if (hashFound >= 0)
                                throw IllegalArgumentException("Invalid resolution string : $str")
                            hashFound = i
                        }
                        'x' -> {
                            if (xFound >= 0)
                                throw IllegalArgumentException("Invalid resolution string : $str")
                            xFound = i
                        }
                    }
                }
                if (xFound < 0)
                    throw IllegalArgumentException("Invalid resolution string : $str")
                // With no '#', the end of the string acts as its position so the substring bounds
                // below need no special case.
                if (hashFound < 0) {
                    hashFound = str.length
                }
                xIndex = xFound
                atIndex = atFound
                hashIndex = hashFound
            }

            // parse frame rate
            val videoFrameRate: Double = if (hashIndex < str.length) {
                str.substring(hashIndex + 1).toDoubleOrNull()
                        ?: throw IllegalArgumentException("Invalid resolution string : $str")
            } else {
                Double.NaN
            }
            val captureRate: Double
            val sizeEndIndex: Int
            // The capture rate sits between '@' and '#' (or the end); a '#' placed before '@'
            // makes substring throw.
            if (atIndex >= 0) {
                captureRate = str.substring(atIndex + 1, hashIndex).toDoubleOrNull()
                        ?: throw IllegalArgumentException("Invalid resolution string : $str")
                sizeEndIndex = atIndex
            } else {
                captureRate = Double.NaN
                sizeEndIndex = hashIndex
            }

            // parse size
            val width = str.substring(0, xIndex).toIntOrNull()
                    ?: throw IllegalArgumentException("Invalid resolution string : $str")
            // Height runs from after 'x' to the first of '@', '#' or the end, so "1920x1080"
            // yields width 1920 and height 1080.
            val height = str.substring(xIndex + 1, sizeEndIndex).toIntOrNull()
                    ?: throw IllegalArgumentException("Invalid resolution string : $str")

            return Resolution(width, height, captureRate, videoFrameRate)
        }
    }

    /**
     * Aspect ratio of this resolution.
     */
    val aspectRatio = AspectRatio.get(width, height)

    /**
     * Check whether capture rate is set or not.
     */
    val hasCaptureRate = !this.captureRate.isNaN()

    /**
     * Check whether video frame rate is set or not.
     */
    val hasVideoFrameRate = !this.videoFrameRate.isNaN()

    /**
     * Check whether this instance represent a valid resolution or not.
     */
    val isValid = (width > 0 && height > 0)

    /**
     * Get number of pixels in resolution.
     */
    val pixelCount = width * height

    /**
     * Get size of resolution.
     */
    val size = Size(this.width, this.height)

    /**
     * Initialize new Resolution instance.
     *
     * @param size Size of resolution.
     * @param captureRate Camera capture frame rate which would take effect in resolution mean.
     * @param videoFrameRate Video frame rate which would take effect	in resolution mean.
     */
    constructor(size: Size, captureRate: Double    = Double.NaN, videoFrameRate: Double    = Double.NaN) : this(size.width, size.height, captureRate, videoFrameRate)

    /**
     * Compare with other resolution.
     *
     * @param other Another resolution.
     *
     * @return Positive value if current resolution is better,
     * 0 if these two resolutions are equal,
     * negative value if current resolution is worse.
     */
    override fun compareTo(other: Resolution): Int {
        // check valid
        if (this.isValid) {
            // Any valid resolution ranks above an invalid one; two invalid ones continue to the
            // size comparison.
            if (!other.isValid) {
                return 1
            }
        } else if (other.isValid) {
            return -1
        }

        // size
        var result = this.pixelCount - other.pixelCount
        if (result != 0) {
            return result
        }

        // capture rate
        if (this.hasCaptureRate) {
            if (!other.hasCaptureRate) {
                return 1
            }
            // The sign is taken before the tolerance check, so rates within
            // THRESHOLD_SAME_FRAME_RATE fall through to the next key.
            result = if (this.captureRate > other.captureRate) 1 else -1
            if (Math.abs(this.captureRate - other.captureRate) > THRESHOLD_SAME_FRAME_RATE) {
                return result
            }

            // video frame rate
            if (this.hasVideoFrameRate) {
                // Unlike capture rate, having a video frame rate ranks lower than having none.
                if (!other.hasVideoFrameRate) {
                    return -1
                }
                result = if (this.videoFrameRate > other.videoFrameRate) 1 else -1
                if (Math.abs(this.videoFrameRate - other.videoFrameRate) > THRESHOLD_SAME_FRAME_RATE) {
                    return result
                }
            } else if (other.hasVideoFrameRate) {
                return 1
            }
        } else if (other.hasCaptureRate) {
            return -1
        }

        // width
        result = this.width - other.width
        return result
    }
    /**
     * Compare to another resolution.
     *
     * @param other Another resolution.
     *
     * @return True if given resolution is equivalent to this resolution, false otherwise.
     */
    override fun equals(other: Any?): Boolean {
        // check instance type
        if (other !is Resolution) {
            return false
        }

        // check valid
        if (!this.isValid && !other.isValid) {
            return true
        }

        // check size and type of frame rate
        if (this.width != other.width ||
                this.height != other.height ||
                this.hasCaptureRate != other.hasCaptureRate ||
                this.hasVideoFrameRate != other.hasVideoFrameRate) {
            return false
        }

        // check capture rate
        if (this.hasCaptureRate) {
            if (Math.abs(this.captureRate - other.captureRate) > THRESHOLD_SAME_FRAME_RATE) {
                return false
            }
        }

        // check video frame rate
        return if (this.hasVideoFrameRate) {
            // Rates are compared with a tolerance, which is why hashCode uses only pixelCount and
            // ignores them.
            Math.abs(this.videoFrameRate - other.videoFrameRate) <= THRESHOLD_SAME_FRAME_RATE
        } else true
    }

    /**
     * Flatten this resolution to string.
     */
    fun flattenToString(): String {
        val str: String
        if (!this.hasCaptureRate) {
            // Locale.US keeps '.' as the decimal mark so unflattenFromString can parse the result;
            // rates are rounded to two decimals.
            str = String.format(Locale.US, "%dx%d", this.width, this.height)
        } else if (!this.hasVideoFrameRate) {
            str = String.format(Locale.US, "%dx%d@%.2f", this.width, this.height, this.captureRate)
        } else {
            // A video frame rate is written only alongside a capture rate, so a resolution with
            // only a video rate loses it here.
            str = String.format(Locale.US, "%dx%d@%.2f#%.2f", this.width, this.height, this.captureRate, this.videoFrameRate)
        }
        return str
    }

    /**
     * Get name of this resolution displayed to user.
     */
    fun getDisplayedName(context: Context): String? {
        // check state
        if (this.isInvalid)
            return "Invalid"

        // get key
        val key: String? = when {
            this.is720Video -> when {
                !this.hasCaptureRate -> "action_item_video_720p"
                this.captureRate.isCloseTo(480.0, 0.1) -> "action_item_video_720p_480fps"
                this.captureRate.isCloseTo(960.0, 0.1) -> "action_item_video_720p_960fps"
                else -> null
            }
            this.is1080Video -> when {
                !this.hasCaptureRate -> "action_item_video_1080p"
                this.captureRate.isCloseTo(60.0, 0.1) -> "action_item_video_1080p_60fps"
                this.captureRate.isCloseTo(240.0, 0.1) -> "action_item_video_1080p_240fps"
                else -> null
            }
            this.is4KVideo -> when {
                !this.hasCaptureRate -> "action_item_video_4k"
                this.captureRate.isCloseTo(60.0, 0.1) -> "action_item_video_4k_60fps"
                else -> null
            }
            this.is4KCineVideo -> when {
                !this.hasCaptureRate -> "action_item_video_4k_cine"
                this.captureRate.isCloseTo(60.0, 0.1) -> "action_item_video_4k_cine_60fps"
                else -> null
            }
            else -> null
        }

        // get name from resources
        val resId = key?.let { context.getBuiltInResourceId("string", it) }
        if (resId !== null) {
            val name: String? = context.getString(resId)
            if (name != null)
                return name
        }

        // get name from size and capture rate
        return if (this.is720Video || this.is1080Video || this.is4KVideo || this.is4KCineVideo) {
            // The capture rate is rounded for display, e.g. 239.9 shows as "240FPS".
            if (this.hasCaptureRate){
                "${this.width}x${this.height} ${this.captureRate.roundToInt()}FPS"
            } else
                "${this.width}x${this.height}"
        } else
            "${this.width}x${this.height}"

    }
    /**
     * Generate hash code of this resolution.
     *
     * @return Hash code.
     */
    override fun hashCode(): Int {
        // Valid resolutions that are equal have the same size, so pixelCount stays consistent with
        // equals.
        return if (this.isValid)
            this.pixelCount
        else
            -1
    }

    /**
     * Check whether this resolution is 1920x1080 resolution or not.
     */
    val is1080Video
        get() = this.width == 1920 && this.height == 1080

    /**
     * Check whether this resolution is resolution for 4K video or not.
     */
    val is4KVideo
        get() = (this.width == 3840 || this.width == 4096) && this.height == 2160

    /**
     * Check is whether this resolution is 4K cine resolution or not.
     */
    val is4KCineVideo
        get() = this.width == 3840 && this.height == 1644

    /**
     * Check whether this resolution is 1280x720 resolution or not.
     */
    val is720Video
        get() = this.width == 1280 && this.height == 720

    /**
     * Get string description of this instance.
     *
     * @return String description.
     */
    override fun toString(): String {
        // size
        var desc = "${this.width}x${this.height}"

        // frame rate
        if (this.hasCaptureRate) {
            desc = String.format("$desc, c = %.2f", this.captureRate)
        }
        if (this.hasVideoFrameRate) {
            desc = String.format("$desc, v = %.2f", this.videoFrameRate)
        }
        return desc
    }

    /**
     * Describe the kinds of special objects contained in this Parcelable's marshaled representation
     *
     * @return a bitmask indicating the set of special object types marshalled by the {@link Parcelable}.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * Flatten this object in to a Parcel.
     *
     * @param out The Parcel in which the object should be written.
     * @param flags Additional flags about how the object should be written.
     * May be 0 or {@link Parcelable#PARCELABLE_WRITE_RETURN_VALUE}.
     */
    override fun writeToParcel(out: Parcel?, flags: Int) {
        if (out !== null) {
            // The write order must stay in step with createFromParcel; a null parcel writes
            // nothing.
            out.writeInt(this.width)
            out.writeInt(this.height)
            out.writeDouble(this.captureRate)
            out.writeDouble(this.videoFrameRate)
        }
    }
}
