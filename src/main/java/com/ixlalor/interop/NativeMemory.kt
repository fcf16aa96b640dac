package com.ixlalor.interop

import com.ixlalor.base.Log
import com.ixlalor.base.NativeLibrary
import com.ixlalor.io.FileUtils
import com.ixlalor.util.Feature
import com.ixlalor.util.nativeAccess
import java.nio.Buffer
import java.nio.ByteBuffer

/**
 * Access to native memory/buffer address.
 */
class NativeMemory
{
    // Actions used for unlocking array.
    enum class UnlockArrayAction
    {
        // Order matters: unlockArray sends the ordinal (0, 1, 2) rather than the name, so
        // inserting or reordering entries changes what native code receives.
        COMMIT_AND_FREE,
        COMMIT,
        ABORT
    }


    // Access token.
    private class AccessToken(val name: String)
    {
        // Total memory used.
        @Volatile
        var totalMemoryUsed: Long = 0

        // Address to size mapping for anonymous memory.
        val addressSizeTable = LinkedHashMap<Long, Long>()
    }


    // Static members.
    companion object
    {
        // Constants.
        private const val TAG = "NativeMemory"

        // Feature.
        private val FEATURE_PROFILING_MEMORY_USAGE = Feature.create("Profiling.NativeMemory.MemoryUsage")


        // Initialize.
        init
        {
            // The native library must be loaded before any external function in this object can be
            // called, so it is loaded once when the companion is first initialised.
            NativeLibrary.load()
        }


        /**
         * Acquire access token for anonymous memory allocation.
         */
        @JvmStatic
        fun acquireAccessToken(name: String): Any = AccessToken(name)


        /**
         * Get address of specific direct buffer.
         */
        @JvmStatic
        external fun addressOfDirectBuffer(buffer: Buffer): Long


        /**
         * Allocate memory which not associated with any file.
         */
        @JvmStatic
        private external fun allocateAnonymous(size: Int): Long


        /**
         * Allocate memory which not associated with any file.
         *
         * @param token Access token.
         * @param size Number of byte to be allocated.
         * @return Address of allocated memory.
         */
        @JvmStatic
        fun allocateAnonymous(token: Any, size: Int): Long
        {
            // check token
            if (token !is AccessToken)
                // The token is typed as Any so callers cannot build one themselves; only instances
                // from acquireAccessToken pass this check.
                throw IllegalArgumentException("Invalid access token")

            // allocate memory
            val address = allocateAnonymous(size)

            // add to size table
            if (FEATURE_PROFILING_MEMORY_USAGE.isTrue)
            {
                // Locking on the token keeps the running total and the address table consistent
                // when several threads allocate with the same token; the total is volatile only
                // for unlocked reads.
                synchronized(token) {
                    // The total is kept as a Long while size is an Int, so many allocations can
                    // add up past the Int range.
                    token.totalMemoryUsed += size
                    // Sizes are recorded only while profiling is on, so an address allocated with
                    // profiling off and freed with it on finds no entry and leaves the total
                    // unchanged.
                    token.addressSizeTable[address] = size.toLong()
                    Log.d(TAG, "allocateAnonymous() - ${token.name} allocate: ${FileUtils.getFileSizeDescription(size.toLong())}, total allocated: ${FileUtils.getFileSizeDescription(token.totalMemoryUsed)}")
                }
            }

            // complete
            return address
        }


        /**
         * Allocate byte buffer which not associated with any file.
         */
        @JvmStatic
        external private fun allocateAnonymousBuffer(size: Int): ByteBuffer


        /**
         * Allocate byte buffer which not associated with any file.
         *
         * @param token Access token.
         * @param size Size to be allocated.
         * @return Allocated buffer.
         */
        @JvmStatic
        fun allocateAnonymousBuffer(token: Any, size: Int): ByteBuffer
        {
            // check token
            if (token !is AccessToken)
                // Same token rule as allocateAnonymous: anything other than an instance from
                // acquireAccessToken is rejected before allocation.
                throw IllegalArgumentException("Invalid access token")

            // allocate buffer
            val buffer = allocateAnonymousBuffer(size)

            // update total memory usage
            if (FEATURE_PROFILING_MEMORY_USAGE.isTrue)
            {
                synchronized(token) {
                    // Buffers are not added to the address table; freeAnonymousBuffer subtracts
                    // capacity instead, which matches as long as the native buffer's capacity
                    // equals the requested size.
                    token.totalMemoryUsed += size
                    Log.d(TAG, "allocateAnonymousBuffer() - ${token.name} allocate: ${FileUtils.getFileSizeDescription(size.toLong())}, total allocated: ${FileUtils.getFileSizeDescription(token.totalMemoryUsed)}")
                }
            }

            // complete
            return buffer
        }


        /**
         * Copy data from one memory to another.
         */
        @JvmStatic
        external fun copy(src: Long, dest: Long, size: Int)


        /**
         * Copy data from buffer to native memory.
         *
         * @param src Source buffer.
         * @param dest Destination memory address.
         * @param size Size of memory to be copied in bytes.
         */
        @JvmStatic
        fun copyFromBuffer(src: ByteBuffer, dest: Long, size: Int)
        {
            // nativeAccess is called with true here but not for the destination, and a false
            // result is reported as a source failure, so the flag appears to permit read access to
            // the source.
            if (!src.nativeAccess(true) { address: Long -> copy(address, dest, size) })
                throw RuntimeException("Failed to copy from source")
        }


        /**
         * Copy data from bytes to native memory.
         *
         * @param src Source bytes.
         * @param srcOffset Offset of source array.
         * @param dest Destination memory address.
         * @param size Size of memory to be copied in bytes.
         */
        @JvmStatic
        external fun copyFromBytes(src: ByteArray, srcOffset: Int = 0, dest: Long, size: Int = src.size - srcOffset)


        /**
         * Copy data from native memory to buffer.
         *
         * @param src Source memory address.
         * @param dest Destination buffer.
         * @param size Size of memory to be copied in bytes.
         */
        @JvmStatic
        fun copyToBuffer(src: Long, dest: ByteBuffer, size: Int)
        {
            // A false result from nativeAccess is treated as a read-only destination, and nothing
            // is copied in that case.
            if (!dest.nativeAccess { address: Long -> copy(src, address, size) })
                throw RuntimeException("Read-only buffer")
        }


        /**
         * Copy data from native memory to bytes.
         *
         * @param src Source memory address.
         * @param dest Destination bytes.
         * @param destOffset Offset of destination array.
         * @param size Size of memory to be copied in bytes.
         */
        @JvmStatic
        external fun copyToBytes(src: Long, dest: ByteArray, destOffset: Int = 0, size: Int = dest.size - destOffset)


        /**
         * Free specific anonymous memory.
         */
        @JvmStatic
        external private fun freeAnonymous(address: Long)


        /**
         * Free specific anonymous memory.
         */
        @JvmStatic
        fun freeAnonymous(token: Any, address: Long)
        {
            // check token
            if (token !is AccessToken)
                // The token is checked before freeing, so an invalid token leaves the memory
                // allocated.
                throw IllegalArgumentException("Invalid access token")

            // release
            freeAnonymous(address)

            // update size table
            if (FEATURE_PROFILING_MEMORY_USAGE.isTrue)
            {
                synchronized(token) {
                    // Removing first and subtracting only the removed size means freeing an
                    // unknown or already freed address never alters the total.
                    token.addressSizeTable.remove(address)?.let {
                        token.totalMemoryUsed -= it
                        Log.d(TAG, "freeAnonymous() - ${token.name} free: ${FileUtils.getFileSizeDescription(it)}, total allocated: ${FileUtils.getFileSizeDescription(token.totalMemoryUsed)}")
                    }
                }
            }
        }


        /**
         * Free buffer allocated by [allocateAnonymousBuffer].
         * Once the buffer is freed, it cannot be used anymore.
         */
        @JvmStatic
        fun freeAnonymousBuffer(token: Any, buffer: ByteBuffer)
        {
            // check token
            if (token !is AccessToken)
                // An invalid token is rejected before both the bookkeeping and the release, so the
                // buffer is left untouched.
                throw IllegalArgumentException("Invalid access token")

            // update total memory usage
            if (FEATURE_PROFILING_MEMORY_USAGE.isTrue)
            {
                synchronized(token) {
                    // The total is updated before the native free because the capacity must be
                    // read while the buffer is still valid.
                    token.totalMemoryUsed -= buffer.capacity().toLong()
                    Log.d(TAG, "freeAnonymousBuffer() - ${token.name} free: ${FileUtils.getFileSizeDescription(buffer.capacity().toLong())}, total allocated: ${FileUtils.getFileSizeDescription(token.totalMemoryUsed)}")
                }
            }

            // release buffer
            freeAnonymousBuffer(buffer)
        }


        /**
         * Free buffer allocated by [allocateAnonymousBuffer].
         * Once the buffer is freed, it cannot be used anymore.
         */
        @JvmStatic
        external private fun freeAnonymousBuffer(buffer: ByteBuffer)


        /**
         * Lock array to get it's address.
         * After locking was done, a call to [unlockByteArray] is needed.
         */
        @JvmStatic
        fun lockArray(array: ByteArray): Long = lockByteArray(array)


        /**
         * Lock array to get it's address.
         * After locking was done, a call to [unlockByteArray] is needed.
         */
        @JvmStatic
        external private fun lockByteArray(array: ByteArray): Long


        /**
         * Unlock byte array which previously locked by [lockByteArray].
         */
        @JvmStatic
        fun unlockArray(array: ByteArray, address: Long, action: UnlockArrayAction)
        {
            // The ordinal is passed to native code as the action code, so the declaration order of
            // UnlockArrayAction is part of the native contract and must not be reordered.
            unlockByteArray(array, address, action.ordinal)
        }


        /**
         * Unlock byte array which previously locked by [lockByteArray].
         */
        @JvmStatic
        external private fun unlockByteArray(array: ByteArray, address: Long, action: Int)


        /**
         * Wrap native memory area into buffer.
         */
        @JvmStatic
        external fun wrapAsBuffer(address: Long, size: Int): ByteBuffer
    }
}
