package com.ixlalor.util

import android.os.Parcel
import android.os.Parcelable
import android.util.Size
import android.util.SizeF
import kotlin.math.roundToInt

/**
 * Mutable version for [SizeF].
 */
class MutableSizeF(@Volatile var width: Float, @Volatile var height: Float) : Comparable<MutableSizeF>, Parcelable {

    /**
     * Initialize with zero size.
     */
    constructor() : this(0.0f, 0.0f)

    /**
     * Initialize with size.
     */
    constructor(size: MutableSize) : this(size.width.toFloat(), size.height.toFloat())

    /**
     * Initialize with size.
     */
    constructor(size: MutableSizeF) : this(size.width, size.height)

    /**
     * Initialize with size.
     */
    constructor(size: Size) : this(size.width.toFloat(), size.height.toFloat())

    /**
     * Initialize with size.
     */
    constructor(size: SizeF) : this(size.width, size.height)

    /**
     * Compare.
     */
    override fun compareTo(other: MutableSizeF): Int = (this.width * this.height).compareTo(other.width * other.height)

    /**
     * Describe contents.
     */
    override fun describeContents(): Int = 0

    /**
     * Compare.
     */
    override fun equals(other: Any?): Boolean = (other is MutableSizeF && this.width == other.width && this.height == other.height)

    /**
     * Calculate hash code.
     */
    override fun hashCode(): Int = (this.width * this.height).roundToInt()

    /**
     * Check whether size is empty or not.
     */
    val isEmpty: Boolean get() = (!(this.width > 0) || !(this.height > 0))

    /**
     * Convert to [MutableSize].
     */
    fun roundToMutableSize() = MutableSize(this.width.roundToInt(), this.height.roundToInt())

    /**
     * Convert to [Size].
     */
    fun roundToSize() = Size(this.width.roundToInt(), this.height.roundToInt())

    /**
     * Set size.
     */
    fun set(width: Float, height: Float) {
        // Both fields are volatile but written one after another, so a concurrent reader can see
        // the new width paired with the old height.
        this.width = width
        this.height = height
    }

    /**
     * Set size.
     */
    fun set(size: MutableSize) = this.set(size.width.toFloat(), size.height.toFloat())

    /**
     * Set size.
     */
    fun set(size: MutableSizeF) = this.set(size.width, size.height)

    /**
     * Set size.
     */
    fun set(size: Size) = this.set(size.width.toFloat(), size.height.toFloat())

    /**
     * Set size.
     */
    fun set(size: SizeF) = this.set(size.width, size.height)

    /**
     * Convert to [SizeF].
     */
    fun toSizeF() = SizeF(this.width, this.height)

    /**
     * Convert size to string.
     */
    override fun toString(): String = "${this.width}x${this.height}"

    /**
     * Write to parcel.
     */
    override fun writeToParcel(dest: Parcel?, flags: Int) {
        // A null parcel is skipped silently. Width is written before height, which is the order
        // CREATOR reads them back.
        dest?.apply {
            writeFloat(this@MutableSizeF.width)
            writeFloat(this@MutableSizeF.height)
        }
    }

    /**
     * createFromParcel passes readFloat() twice as constructor arguments. Kotlin evaluates
     * arguments left to right, so the first float becomes width and the second height.
     */
    companion object {

        /** Parcelable creator */
        @JvmField val CREATOR = object : Parcelable.Creator<MutableSizeF> {

            /** Create from parcel */
            override fun createFromParcel(source: Parcel?): MutableSizeF? = source?.let { MutableSizeF(it.readFloat(), it.readFloat()) }

            /** Create array */
            override fun newArray(size: Int): Array<MutableSizeF?> = arrayOfNulls(size)
        }

        /**
         * Parse size string.
         */
        @JvmStatic
        fun parseSizeF(string: String) = SizeF.parseSizeF(string).let { MutableSizeF(it) }
    }
}
