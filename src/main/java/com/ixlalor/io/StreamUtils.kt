package com.ixlalor.io

import java.io.IOException
import java.io.InputStream
import java.io.OutputStream

/**
 * Utility methods for streams.
 */
object StreamUtils {

    /**
     * Copy all remaining data of input stream to output stream.
     * @param input Input stream.
     * @param output Output stream.
     * @return Number of bytes copied.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun copyStream(input: InputStream, output: OutputStream): Long {
        val buffer = ByteArray(8192)
        var total = 0L
        while (true) {
            val count = input.read(buffer)
            // Only -1 ends the copy; a read of 0 bytes loops again.
            if (count < 0)
                break
            output.write(buffer, 0, count)
            // The total is a Long so it keeps counting past 2 GB.
            total += count
        }
        return total
    }
}
