package com.ixlalor.io

import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * Flush buffered data into file and sync.
 */
@Throws(IOException::class)
fun FileOutputStream.flushAndSync() {
    flush()
    // flush() alone does not reach the device; sync() forces the data onto storage.
    fd.sync()
}

/**
 * Read data from [ByteBuffer] and write into [OutputStream].
 */
@Throws(IOException::class)
fun OutputStream.write(buffer: ByteBuffer, count: Int = buffer.remaining()): Int {
    val tempBuffer = ByteArray(4096)
    var remaining = count
    while (remaining > 0) {
        val chunkSize = minOf(tempBuffer.size, remaining)
        // The buffer must hold at least count bytes, otherwise get() throws
        // BufferUnderflowException partway through.
        buffer.get(tempBuffer, 0, chunkSize)
        write(tempBuffer, 0, chunkSize)
        remaining -= chunkSize
    }
    // Returns count unchanged, since every chunk is written in full.
    return count
}
