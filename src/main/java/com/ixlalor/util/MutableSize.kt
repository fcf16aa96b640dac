package com.ixlalor.util

import android.os.Parcel
import android.os.Parcelable
import android.util.Size

/**
 * Mutable size definition.
 */
@Suppress("unused")
class MutableSize(width:Int, height:Int): Comparable<MutableSize>, Parcelable {
	
	companion object {
		
		/**
		 * Compatibility creator of [MutableSize].
		 */
		@JvmField val CREATOR = object: Parcelable.Creator<MutableSize?> {
			override fun createFromParcel(source: Parcel?): MutableSize? = when {
				// Reads width then height, matching the write order in writeToParcel(); changing
				// either order swaps the dimensions.
				source != null -> MutableSize(source.readInt(), source.readInt())
				else -> null
			}
			// Elements start null and are filled by the framework.
			override fun newArray(size: Int): Array<MutableSize?> = arrayOfNulls(size)
		}
		
		/**
		 * Create [MutableSize] instance by parsing given string.
		 */
		@JvmStatic
		fun parseSize(string: String) = MutableSize(Size.parseSize(string))
	}
	
	/**
	 * Width.
	 */
	@Volatile var width = width
	
	/**
	 * Height.
	 */
	@Volatile var height = height
	
	/**
	 * Create empty [MutableSize] instance.
	 */
	constructor() : this(0, 0)
	
	/**
	 * Create [MutableSize] by copying width and height from given [MutableSize] instance.
	 */
	constructor(size: MutableSize) : this(size.width, size.height)
	
	/**
	 * Create [MutableSize] by copying width and height from [Size] instance.
	 */
	constructor(size: Size) : this(size.width, size.height)
	
	
	/**
	 * Compare size with another one.
	 */
	override fun compareTo(other: MutableSize): Int = ((this.width * this.height) - (other.width * other.height))
	
	
	/** @suppress  */
	override fun describeContents(): Int = 0
	
	/** @suppress  */
	override fun equals(other: Any?): Boolean = (other is MutableSize && this.width == other.width && this.height == other.height)
	
	/** @suppress  */
	override fun hashCode(): Int = (this.width * this.height)
	
	
	/**
	 * Check whether width or height is less than or equal to zero.
	 */
	fun isEmpty() = (this.width <= 0 || this.height <= 0)
	
	
	/**
	 * Check whether width and height are greater than zero.
	 */
	fun isNotEmpty() = (this.width > 0 && this.height > 0)
	
	
	/**
	 * Set width and height.
	 */
	fun set(width:Int, height:Int) {
		// Both writes are separate volatile stores, so a concurrent reader may see the new width
		// with the old height.
		this.width = width
		this.height = height
	}
	
	
	/**
	 * Set width and height by copying value from another [MutableSize] instance.
	 */
	fun set(size: MutableSize) {
		// Copies values; the two instances stay independent afterwards.
		this.set(size.width, size.height)
	}
	
	
	/**
	 * Set width and height by copying value from another [Size] instance.
	 */
	fun set(size: Size) {
		this.set(size.width, size.height)
	}
	
	
	/**
	 * Create a [Size] instance.
	 */
	fun toSize(): Size = Size(this.width, this.height)
	
	
	/** @suppress  */
	override fun toString(): String = "${this.width}x${this.height}"
	
	
	/** @suppress  */
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		// A null parcel writes nothing; width must come before height to match createFromParcel().
		dest?.writeInt(this.width)
		dest?.writeInt(this.height)
	}
}
