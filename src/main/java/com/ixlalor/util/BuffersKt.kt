@file:JvmName("BuffersKt")

package com.ixlalor.util

import com.ixlalor.base.Log
import com.ixlalor.interop.NativeMemory
import com.ixlalor.io.ByteBufferInputStream
import com.ixlalor.io.ByteBufferOutputStream
import java.io.InputStream
import java.io.OutputStream
import java.nio.ByteBuffer

// Empty byte buffer.
private val EMPTY_BYTE_BUFFER = ByteBuffer.allocate(0)


/**
 * Get input stream for reading bytes from buffer sequentially.
 */
fun ByteBuffer.asInputStream(): InputStream = ByteBufferInputStream(this)


/**
 * Get output stream for writing bytes to buffer sequentially.
 */
fun ByteBuffer.asOutputStream(): OutputStream = ByteBufferOutputStream(this)


/**
 * Copy bytes between buffers.
 * @param buffer Buffer to write bytes. Remaining of buffer must be enough.
 * @param size Number of bytes to copy.
 * @return Number of bytes actually copied.
 */
fun ByteBuffer.copyTo(buffer: ByteBuffer, size: Int): Int {
    // The source position is restored at the end; only the destination position advances.
    val srcPosition = this.position()
    // Size is clamped to remaining bytes; a size of zero or less, or an empty source, copies
    // nothing.
    val actualCount = Math.min(size, this.remaining())
    if (actualCount <= 0)
        return 0
    // Copies through a 4096-byte chunk, e.g. 10000 bytes go as 4096, 4096 and 1808.
    val byteArray = ByteArray(4096)
    var remainingCount = actualCount
    while (remainingCount > 0) {
        val readCount = Math.min(byteArray.size, remainingCount)
        this.get(byteArray, 0, readCount)
        buffer.put(byteArray, 0, readCount)
        remainingCount -= readCount
    }
    this.position(srcPosition)
    return actualCount
}


/**
 * Get empty byte buffer.
 */
fun emptyByteBuffer(): ByteBuffer = EMPTY_BYTE_BUFFER


/**
 * Execute given action which will access raw memory of buffer.
 * @param isReadOnly True if caller only want to read data from buffer, false if caller want to write data to buffer.
 * @param action Action to execute.
 * @return True if action has been executed successfully, false otherwise.
 */
inline fun ByteBuffer.nativeAccess(isReadOnly: Boolean = true, action: (Long)->Unit): Boolean {
    var address = 0L
    var tempByteArray: ByteArray? = null
    try {
        // A direct buffer exposes its address directly, so nothing is unlocked afterwards.
        if (this.isDirect)
            address = NativeMemory.addressOfDirectBuffer(this)
        else if (this.hasArray())
            // A writable heap buffer locks its own backing array.
            address = NativeMemory.lockArray(this.array())
        else if (isReadOnly) {
                // A read-only heap buffer gets a temporary copy of its whole capacity; a read-only
                // buffer with a write request gets no address.
                val position = this.position()
                this.position(0)
                tempByteArray = ByteArray(this.capacity())
                this.get(tempByteArray)
                this.position(position)
                address = NativeMemory.lockArray(tempByteArray)
            }
    } catch (ex: Throwable) {
        Log.e("ByteBuffer", "nativeAccess() - Failed to get address of buffer", ex)
    }
    // Without an address the action never runs and false is returned.
    if (address == 0L)
        return false
    try {
        action(address)
    }
    finally {
        if (tempByteArray != null)
            // The temporary copy is discarded; the backing array is committed only for write
            // access.
            NativeMemory.unlockArray(tempByteArray, address, NativeMemory.UnlockArrayAction.ABORT)
        else if (this.hasArray()) {
            NativeMemory.unlockArray(this.array(), address, 
                    if (isReadOnly) NativeMemory.UnlockArrayAction.ABORT 
                    else NativeMemory.UnlockArrayAction.COMMIT_AND_FREE)
        }
    }
    return true
}


/**
 * Convert buffer to byte array.
 * @param remainingOnly True to only convert bytes between position and limit to byte array, false to convert entire buffer with capacity to byte array.
 * @return Converted byte array.
 */
fun ByteBuffer.toByteArray(remainingOnly: Boolean = true): ByteArray {
    if (remainingOnly) {
        val byteArray = ByteArray(this.remaining())
        // An empty remaining range skips the read and returns an empty array.
        if (byteArray.size != 0) {
            val position = this.position()
            this.get(byteArray)
            this.position(position)
        }
        return byteArray
    }
    else {
        val position = this.position()
        // Copies from index 0 up to the current limit, then restores the position.
        this.rewind()
        val byteArray = ByteArray(this.remaining())
        this.get(byteArray)
        this.position(position)
        return byteArray
    }
}
