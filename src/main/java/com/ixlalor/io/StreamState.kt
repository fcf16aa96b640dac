package com.ixlalor.io

import java.io.Closeable
import java.io.InputStream

/**
 * Keeps the read position of an [InputStream] (by [InputStream.mark]) and moves the stream back to it when closed.
 * @param stream Input stream, which must support mark/reset.
 */
class StreamState(private val stream: InputStream) : Closeable {

    init {
        // A read limit of Int.MAX_VALUE keeps the mark valid however much is read before close.
        this.stream.mark(Int.MAX_VALUE)
    }


    /**
     * Move stream back to the position kept.
     */
    override fun close() {
        this.stream.reset()
    }
}
