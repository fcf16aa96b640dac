/*
 * Exposes a ByteBuffer's remaining bytes as an InputStream by advancing the buffer's position as
 * they are read. One mark stores that position, and reset rewinds to it only once before clearing
 * it; the read limit is ignored.
 */
package com.ixlalor.io

import java.io.InputStream
import java.nio.Buffer
import java.nio.ByteBuffer
import kotlin.math.min

/**
 * [InputStream] read data from [ByteBuffer].
 */
class ByteBufferInputStream(private val buffer: ByteBuffer) : InputStream() {
    private var markedPosition = -1

    override fun mark(readlimit: Int) {
        markedPosition = buffer.position()
    }

    override fun markSupported(): Boolean = true

    override fun read(): Int =
        if (buffer.remaining() > 0)
            /**
             * Masks to 0..255 so a byte of all ones returns 255 rather than -1, which means end of
             * stream.
             */
            buffer.get().toInt() and 0xFF
        else
            -1

    override fun read(b: ByteArray, off: Int, len: Int): Int {
        // end of stream
        if (len > 0 && buffer.remaining() <= 0)
            return -1
        var actualLength = min(buffer.remaining(), len)
        if (actualLength > 0)
            buffer.get(b, off, actualLength)
        else
            actualLength = 0
        return actualLength
    }

    override fun reset() {
        val position = markedPosition
        if (position >= 0) {
            (buffer as Buffer).position(position)
            markedPosition = -1
        }
    }
}
