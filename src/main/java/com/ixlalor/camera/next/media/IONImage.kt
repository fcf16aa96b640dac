package com.ixlalor.camera.next.media

import android.os.Parcel
import android.os.Parcelable
import com.ixlalor.interop.IONMemory
import com.ixlalor.util.emptyByteBuffer
import java.nio.ByteBuffer

/**
 * Image using native ION memory.
 *
 * @param format See [Image.format].
 * @param width See [Image.width].
 * @param height See [Image.height].
 * @param timestamp See [Image.timestamp].
 * @param planes See [Image.planes].
 */
class IONImage private constructor(format: Int, width: Int, height: Int, timestamp: Long, planes: List<ImagePlane>) : AbstractImage(format, width, height, timestamp, planes), IPCImage {

	companion object {

		/** Description value of Parcelable.Creator */
		@JvmField
		val CREATOR: Parcelable.Creator<IONImage> = object : Parcelable.Creator<IONImage> {

			override fun createFromParcel(source: Parcel?): IONImage {

				// check source
				if (source == null)
					throw RuntimeException("No source Parcel")

				// read properties
				val width = source.readInt()
				val height = source.readInt()
				val format = source.readInt()
				val timestamp = source.readLong()

				// read planes
				val planes = ArrayList<Plane>()
				// The companion's class loader is used so the IONMemory class can be resolved when
				// unparcelling.
				val loader = this@Companion.javaClass.classLoader
				val planeCount = source.readInt()
				for (i in 0 until planeCount) {
					val ionMemory = source.readParcelable<IONMemory>(loader)
							?: throw RuntimeException("No data of plane [$i]")
					val pixelStride = source.readInt()
					val rowStride = source.readInt()
					planes.add(Plane(ionMemory, pixelStride, rowStride))
				}

				// create object
				return IONImage(format, width, height, timestamp, planes)
			}

			override fun newArray(size: Int): Array<IONImage?> {
				return arrayOfNulls(size)
			}
		}

		/**
		 * Create list or planes.
		 *
		 * @param format See [Image.format].
		 * @param width See [Image.width].
		 * @param height See [Image.height].
		 * @return List of planes.
		 */
		private fun createPlanes(format: Int, width: Int, height: Int): List<ImagePlane> {

			// pixel stride
			val pixelStride = Image.selectDefaultPixelStride(format)
			// A pixel stride of 0 means the format is not supported for default layout.
			if (pixelStride == 0)
				throw IllegalArgumentException("Invalid format: $format")

			// row stride
			val rowStride = Image.selectDefaultRowStride(format, width).takeIf { it != null }
					?: throw IllegalArgumentException("Invalid format: $format")
			// create ION memory
			val byteCount = Image.selectDefaultByteCount(format, width, height, 0) ?: throw IllegalArgumentException("Invalid format: $format")
			// A single plane holds the whole default-sized buffer for the format.
			return listOf(Plane(IONMemory.allocate("IONImage", byteCount), pixelStride, rowStride))
		}

		/**
		 * Copy planes from source image to native memory.
		 *
		 * @param image Source image (owner should NOT be released explicitly)
		 * @return List of planes.
		 */
		private fun copyPlanes(image: Image): List<ImagePlane> {
			val planes = ArrayList<Plane>()
			for (imgPlane in image.planes) {

				// read data from heap buffer
				val heapBuffer = imgPlane.buffer.duplicate()
				heapBuffer.rewind()
				val byteCount = heapBuffer.remaining()
				val heapBytes = ByteArray(byteCount)
				heapBuffer.get(heapBytes)

				// copy data to ION buffer
				val byteBuffer = Plane(IONMemory.allocate("IONImage", byteCount), imgPlane.pixelStride, imgPlane.rowStride)
				byteBuffer.buffer.put(heapBytes)
				// After filling, the position is reset so readers start at offset 0.
				byteBuffer.buffer.rewind()

				// add to list
				planes.add(byteBuffer)
			}

			// return planes
			return planes.toList()
		}
	}


	// Constructor.
	constructor(format: Int, width: Int, height: Int, timestamp: Long) : this(format, width, height, timestamp, createPlanes(format, width, height))
	constructor(source: Image) : this(source.format, source.width, source.height, source.timestamp, copyPlanes(source))


	// [Image]
	override val isNative = true


	init {
		// print trace log
		if (Image.FEATURE_TRACE_NATIVE_MEMORY_USAGE.isTrue)
			this.printNativeMemoryAllocationTraceLog()
	}


	// [Parcelable]
	override fun describeContents() = 1


	// On release.
	override fun onRelease(finalizing: Boolean) {
		if (Image.FEATURE_TRACE_NATIVE_MEMORY_USAGE.isTrue)
			this.printNativeMemoryReleasingTraceLog()
		// Every plane is assumed to be this class's Plane, which holds for all constructors shown
		// here.
		for (plane in planes)
			(plane as Plane).release()
	}


	// [Parcelable] Write properties to Parcel.
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		// check state
		if(dest == null)
			return

		// write properties
		dest.writeInt(width)
		dest.writeInt(height)
		dest.writeInt(format)
		dest.writeLong(timestamp)

		// write planes
		dest.writeInt(planes.size)
		for (plane in planes) {
			plane as Plane
			dest.writeParcelable(plane.ionMemory, 0)
			dest.writeInt(plane.pixelStride)
			dest.writeInt(plane.rowStride)
		}
	}


	/**
	 * Plane using byte buffer.
	 *
	 * @param ionMemory See [Image.getFileDescriptor].
	 * @param pixelStride See [ImagePlane.getPixelStride].
	 * @param rowStride See [ImagePlane.getRowStride].
	 */
	private class Plane(val ionMemory: IONMemory, override val pixelStride: Int, override val rowStride: Int) : ImagePlane {

		// Private Fields.
		@Volatile
		private var _buffer: ByteBuffer? = null
		@Volatile
		private var isReleased = false


		override val byteCount: Int
		override val isNative = true


		// Constructor.
		init {
			this.byteCount = ionMemory.size
		}


		// Properties.
		override val buffer: ByteBuffer
			get() {
				// Double-checked lazy init: the volatile field allows a lock-free fast path, and
				// the lock makes sure the buffer is created only once.
				var byteBuffer = _buffer
				if (byteBuffer == null) {
					synchronized(this) {
						byteBuffer = _buffer
						if (byteBuffer == null) {
							// Once the plane is released or the memory is closed, an empty buffer
							// is cached instead of touching closed memory.
							byteBuffer = if (!isReleased && !ionMemory.isClosed)
								ionMemory.buffer
							else
								emptyByteBuffer()
							_buffer = byteBuffer
						}
					}
				}
				return byteBuffer!!
			}
		override val fileDescriptor: Int
			get() = this.ionMemory.fileDescriptor


		/**
		 * Call by [Image].
		 */
		fun release() {
			synchronized(this) {
				isReleased = true
				// An empty buffer replaces the cached one before closing, so later access never
				// reaches freed ION memory.
				_buffer = emptyByteBuffer()
				ionMemory.close()
			}
		}
	}
}
