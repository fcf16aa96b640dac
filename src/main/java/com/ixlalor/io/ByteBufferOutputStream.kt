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
        // Accepts both signed (-128..127) and unsigned (0..255) byte values.
        require(b in -128..255) { "Invalid data to write: $b" }
        buffer.put(b.toByte())
    }

    override fun write(b: ByteArray, off: Int, len: Int) {
        buffer.put(b, off, len)
    }
}
