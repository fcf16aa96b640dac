package com.ixlalor.io

import java.io.OutputStream
import java.nio.ByteBuffer

/**
 * [OutputStream] to write data to [ByteBuffer].
 */
class ByteBufferOutputStream(private val buffer: ByteBuffer) : OutputStream() {

    init {
        // Rejects read-only buffers at construction rather than on the first put().
        require(!buffer.isReadOnly) { "Buffer is read-only" }
    }

    override fun write(b: Int) {
        // Only -128..127 pass, so write(200) throws even though it would fit in a byte.
        require(b.toByte().toInt() == b) { "Invalid data to write: $b" }
        buffer.put(b.toByte())
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        buffer.put(b, off, len)
    }
}
