/*
 * File helpers built around java.nio file locks. lock() retries tryLock until a deadline. The two
 * open methods wrap the locked stream so that closing it releases the lock before the file is
 * closed. If locking fails, the newly opened stream is closed and the error is rethrown as an
 * IOException. writeToFileSafely truncates, writes and syncs under an exclusive lock and reports
 * failure as false instead of throwing, and getFileSizeDescription formats byte counts in
 * 1024-based units.
 */
package com.ixlalor.io

import com.ixlalor.base.Log
import java.io.BufferedInputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.FilterInputStream
import java.io.FilterOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.nio.channels.FileChannel
import java.nio.channels.FileLock
import java.nio.channels.OverlappingFileLockException
import java.util.Locale

/**
 * Utility methods for files: streams holding a file lock, reading and writing whole files, and size descriptions.
 */
object FileUtils {

    // Tag for log.
    private const val TAG = "FileUtils"

    // Interval between attempts to lock a file, in milliseconds.
    private const val LOCK_RETRY_INTERVAL = 50L

    // Units of file size description.
    private val SIZE_UNITS = arrayOf("B", "KB", "MB", "GB", "TB")


    // Input stream which releases the file lock when closed.
    private class LockedInputStream(private val stream: FileInputStream, private val lock: FileLock) : FilterInputStream(stream) {
        // The finally makes sure the file is closed even if releasing the lock throws.
        override fun close() {
            try {
                this.lock.release()
            } finally {
                super.close()
            }
        }
    }


    // Output stream which releases the file lock when closed.
    private class LockedOutputStream(private val stream: FileOutputStream, private val lock: FileLock) : FilterOutputStream(stream) {
        /**
         * FilterOutputStream would otherwise write a block one byte at a time; this passes the
         * whole block to the file stream.
         */
        override fun write(b: ByteArray, off: Int, len: Int) {
            this.stream.write(b, off, len)
        }
        override fun close() {
            try {
                // Buffered data reaches the file before the lock is released, and the stream is
                // closed last.
                this.stream.flush()
                this.lock.release()
            } finally {
                super.close()
            }
        }
    }


    // Lock the channel, waiting at most the given time.
    private fun lock(channel: FileChannel, shared: Boolean, filePath: String, timeout: Long): FileLock {
        // The deadline is in wall-clock milliseconds; a timeout of 0 still allows exactly one
        // attempt, because the deadline check comes after the try.
        val deadline = System.currentTimeMillis() + timeout
        while (true) {
            val lock = try {
                // Position 0 with size Long.MAX_VALUE locks the whole file, including any later
                // growth. tryLock returns null while another process holds a conflicting lock, and
                // it throws OverlappingFileLockException when this JVM already holds an
                // overlapping one; both cases count as busy and are retried.
                channel.tryLock(0L, Long.MAX_VALUE, shared)
            } catch (ex: OverlappingFileLockException) {
                null
            }
            if (lock != null)
                return lock
            if (System.currentTimeMillis() >= deadline)
                throw IOException("Timeout waiting for lock of $filePath")
            // An interrupt during this sleep escapes as InterruptedException; the open methods
            // wrap it as an IOException.
            Thread.sleep(LOCK_RETRY_INTERVAL)
        }
    }


    /**
     * Get readable description of file size, for example "1.50 MB".
     * @param size Size in bytes.
     * @param fractionDigits Number of digits after the decimal point.
     * @return Description of size.
     */
    @JvmStatic
    @JvmOverloads
    fun getFileSizeDescription(size: Long, fractionDigits: Int = 2): String {
        var value = size.toDouble()
        var unitIndex = 0
        // Divides by 1024 until the value is under 1024 or the last unit is reached. For example,
        // 1572864 becomes 1536 and then 1.5 at index 2, giving "1.50 MB". Math.abs lets negative
        // sizes scale too, and values past TB stay in TB.
        while (Math.abs(value) >= 1024 && unitIndex < SIZE_UNITS.size - 1) {
            value /= 1024
            ++unitIndex
        }
        // Sizes under 1024 are printed as whole bytes with no fraction, for example "512 B".
        if (unitIndex == 0)
            return "$size ${SIZE_UNITS[0]}"
        // The format string is built from fractionDigits, so 2 gives "%.2f %s". Locale.US keeps
        // '.' as the decimal separator on every device.
        return String.format(Locale.US, "%.${fractionDigits}f %s", value, SIZE_UNITS[unitIndex])
    }


    /**
     * Check whether given file path is a RAW (DNG) file or not.
     * @param filePath File path.
     * @return True if path names a RAW file.
     */
    @JvmStatic
    fun isRawFilePath(filePath: String?): Boolean =
        filePath != null && filePath.endsWith(".dng", true)


    /**
     * Open file for reading with a shared lock which is released when the stream is closed.
     * @param filePath File path.
     * @param timeout Maximum time to wait for the lock in milliseconds.
     * @return Buffered input stream, which supports mark/reset.
     * @throws IOException If the file can't be opened or locked in time.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun openLockedInputStream(filePath: String, timeout: Long): InputStream {
        // The stream is opened first because its channel is needed for the lock. The
        // BufferedInputStream wraps the LockedInputStream, so closing the returned stream releases
        // the lock.
        val stream = FileInputStream(filePath)
        try {
            return BufferedInputStream(LockedInputStream(stream, this.lock(stream.channel, true, filePath, timeout)))
        } catch (ex: Throwable) {
            stream.close()
            // IOExceptions, including the lock timeout, pass through unchanged; any other
            // Throwable is wrapped.
            throw if (ex is IOException) ex else IOException("Fail to lock $filePath", ex)
        }
    }


    /**
     * Open file for writing with an exclusive lock which is released when the stream is closed.
     * @param filePath File path.
     * @param timeout Maximum time to wait for the lock in milliseconds.
     * @return Output stream.
     * @throws IOException If the file can't be opened or locked in time.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun openLockedOutputStream(filePath: String, timeout: Long): OutputStream {
        // Opened in append mode so that opening does not empty the file; truncation waits until
        // the exclusive lock is held, so holders of a shared lock from openLockedInputStream never
        // see a half-rewritten file.
        val stream = FileOutputStream(filePath, true)
        try {
            val lock = this.lock(stream.channel, false, filePath, timeout)
            stream.channel.truncate(0L)
            return LockedOutputStream(stream, lock)
        } catch (ex: Throwable) {
            stream.close()
            throw if (ex is IOException) ex else IOException("Fail to lock $filePath", ex)
        }
    }


    /**
     * Read whole file into output stream.
     * @param filePath File path.
     * @param output Output stream.
     * @throws IOException If the file can't be read.
     */
    @JvmStatic
    @Throws(IOException::class)
    fun readFromFile(filePath: String, output: OutputStream) {
        FileInputStream(filePath).use {
            // use closes only the file input stream; the output stream stays open for the caller.
            StreamUtils.copyStream(it, output)
        }
    }


    /**
     * Write data to file under an exclusive lock, and sync it to storage.
     * @param file File.
     * @param data Data to write.
     * @param timeout Maximum time to wait for the lock in milliseconds.
     * @return True if all data written.
     */
    @JvmStatic
    fun writeToFileSafely(file: File, data: ByteArray, timeout: Long): Boolean {
        try {
            // Append mode plus truncation after locking, for the same reason as in
            // openLockedOutputStream.
            FileOutputStream(file, true).use { stream ->
                val lock = this.lock(stream.channel, false, file.absolutePath, timeout)
                try {
                    stream.channel.truncate(0L)
                    stream.write(data)
                    stream.flushAndSync()
                } finally {
                    // The lock is released in finally, and use then closes the stream, whether or
                    // not the write succeeded.
                    lock.release()
                }
            }
            // Any Throwable, including a lock timeout or a failed write, is logged and turned into
            // false.
            return true
        } catch (ex: Throwable) {
            Log.e(TAG, "writeToFileSafely() - Fail to write to ${file.absolutePath}", ex)
            return false
        }
    }
}
