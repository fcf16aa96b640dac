package com.ixlalor.interop

import android.os.Parcel
import android.os.ParcelFileDescriptor
import android.os.Parcelable
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import com.ixlalor.base.NativeLibrary
import com.ixlalor.util.Feature
import com.ixlalor.util.emptyByteBuffer
import java.nio.ByteBuffer

/**
 * ION memory object.
 */
class IONMemory
/** Initialize new ION memory object. */
private constructor(
	/** File descriptor */
	fileDescriptor: Int,
	/** Size of ION memory in bytes */
	val size: Int
) : AutoCloseable, Parcelable {
	/**
	 * Get address of ION memory mapped into address space.
	 *
	 * @return Start address of ION memory mapped into address space.
	 * @throws OutOfMemoryError When fail to mapping buffer into address space.
	 */
	@Volatile
	var address = 0L
		get() {
			// Double-checked mapping: the volatile field lets mapped callers skip the lock, and
			// the second check stops two threads from mapping twice.
			if (field == 0L) {
				synchronized(this) {
					if (field == 0L) {
						// Closed or descriptor-less memory is never mapped; 0 is returned instead
						// of throwing.
						if (this.isClosed || this.fileDescriptor <= 0)
							return 0
						field = mapNative(this.fileDescriptor, size)
						if (field == 0L)
							throw OutOfMemoryError("Failed to map into address space.")
						if (isAllocationTracingEnabled)
							// Counted once per object, because only the thread that set the field
							// reaches here.
							synchronized(tracingLock) { totalMapped += size }
					}
				}
			}
			return field
		}
		private set

	/**
	 * Get data buffer.
	 * @return Data buffer.
	 * @throws RuntimeException When fail to map fail into buffer.
	 */
	val buffer: ByteBuffer
		get() {
			// Same double-checked pattern as address, so the buffer wraps a single mapping.
			this._buffer?.let { return it }
			synchronized(this) {
				this._buffer?.let { return it }
				this._buffer = if (this.isClosed || this.fileDescriptor <= 0)
					emptyByteBuffer()
				else
					NativeMemory.wrapAsBuffer(this.address, this.size) ?: throw RuntimeException("Failed to wrap into buffer.")
				return this._buffer!!
			}
		}

	/** Get file descriptor of ION memory. Will be zero if memory has been released. */
	@Volatile
	var fileDescriptor = fileDescriptor
		private set

	// Private fields
	@Volatile
	private var _buffer: ByteBuffer? = null

	// Companion object
	companion object {
		/** Allocate buffer. */
		@JvmStatic
		fun allocate(name: CharSequence, size: Int): IONMemory {
			// check state
			if (size <= 0)
				throw IllegalArgumentException("Invalid size: $size")
			if (!NativeLibrary.load())
				throw RuntimeException("Failed to load native library")
			// allocate
			val fd = allocateNative(size)
			if (fd <= 0)
				throw OutOfMemoryError("Failed to allocate ION memory with size $size.")
			// create object
			return IONMemory(fd, size)
		}

		/** Allocate buffer. */
		@JvmStatic
		private external fun allocateNative(size: Int): Int

		/** Free ION memory. */
		@JvmStatic
		private external fun freeNative(fileDescriptor: Int, address: Long, size: Int)

		/**
		 * Feature which enables tracing of ION allocations and mappings.
		 * Check [Feature.isTrue] to see if tracing feature has been enabled or not. */
		@JvmStatic
		internal val FEATURE_TRACE_ALLOCATIONS = Feature.create("Tracing.IONMemory.Allocations")

		/**
		 * Check whether allocation tracing has been enabled or not.
		 */
		@JvmStatic
		val isAllocationTracingEnabled by lazy { FEATURE_TRACE_ALLOCATIONS.isTrue }

		/** A [Parcelable.Creator] that creates IONMemory instances. */
		@JvmField
		val CREATOR = object : Parcelable.Creator<IONMemory> {
			override fun createFromParcel(source: Parcel?): IONMemory {
				if (source == null)
					throw IllegalArgumentException("No source Parcel.")
				val size = source.readInt()
				val fileDescriptor: Int = source.readFileDescriptor()?.let {
					val actualSize = try {
						Os.lseek(it.fileDescriptor, 0, OsConstants.SEEK_END)
					} catch (e: ErrnoException) {
						-1L
					}
					// lseek to SEEK_END gives the real length of the received descriptor, or -1 if
					// it fails. A non-positive size, or a file shorter than the declared size, is
					// rejected, and the descriptor is closed so it is not leaked.
					if (size <= 0 || actualSize < size) {
						it.close()
						throw IllegalArgumentException("Invalid size: $size")
					}
					// detachFd hands the raw descriptor to this object, so later closing the
					// ParcelFileDescriptor will not close it.
					val fd = it.fd
					it.detachFd()
					return@let fd
				} ?: 0
				return IONMemory(fileDescriptor, size)
			}
			override fun newArray(size: Int): Array<IONMemory?> {
				return arrayOfNulls(size)
			}
		}

		// Memory tracing.
		/** Lock to protect [totalAllocated] and [totalMapped]. */
		private val tracingLock = Object()

		/** Get total memory size of ION allocation. 0 if allocation tracing is disabled. */
		@Volatile
		var totalAllocated = 0L
			private set

		/** Get total memory size of ION [mapping](IONMemory.getAddress). 0 if allocation tracing is disabled. */
		@Volatile
		var totalMapped: Long = 0
			private set

		/** Map buffer into address of current process. */
		@JvmStatic
		private external fun mapNative(fileDescriptor: Int, size: Int): Long
	}

	/** Check whether ION memory is closed or not. */
	@Volatile
	var isClosed = false
		private set

	// A non-positive descriptor gets an empty buffer up front, so the buffer getter never tries to
	// map it.
	init {
		if (fileDescriptor <= 0)
			this._buffer = emptyByteBuffer()
		if (isAllocationTracingEnabled)
			synchronized(tracingLock) { totalAllocated += size }
	}

	/** Called by GC to perform finalization. */
	@Suppress("unused")
	protected fun finalize() = close()

	/** Release current ION memory. */
	override fun close() {
		// check state
		if (this.isClosed)
			return
		// Only the first caller gets past this block, so memory is freed and counters drop once,
		// even if close runs again from finalize.
		synchronized(this) {
			if (this.isClosed)
				return
			this.isClosed = true
		}
		// track
		if (isAllocationTracingEnabled) {
			synchronized(tracingLock) {
				totalAllocated -= this.size
				// isClosed is already true here, so reading address never maps now. It is nonzero
				// only if an earlier mapping succeeded, so totalMapped drops only for mapped
				// memory.
				if (this.address != 0L)
					totalMapped -= this.size
			}
		}
		// release
		if (NativeLibrary.load())
			// Address is 0 here when the memory was never mapped.
			freeNative(this.fileDescriptor, this.address, this.size)
		this.address = 0
		this._buffer = emptyByteBuffer()
		this.fileDescriptor = 0
	}

	// Tells the framework this parcel carries a file descriptor.
	override fun describeContents(): Int = Parcelable.CONTENTS_FILE_DESCRIPTOR

	/** Write data to Parcel. */
	override fun writeToParcel(dest: Parcel?, flags: Int) {
		if (dest == null)
			return
		dest.writeInt(this.size)
		ParcelFileDescriptor.fromFd(this.fileDescriptor).use {
			dest.writeFileDescriptor(it.fileDescriptor)
		}
	}
}
