/*
 * Groups stateless static helpers in Debug's companion object. One pair wraps a block in Android
 * method tracing and stops tracing when the block ends. Another trims the current thread's stack
 * trace to the frames above its caller. The last opens a stream for a timestamped file under
 * Documents/<category>/ through ContentResolverOutputStream.
 */
package com.ixlalor.diagnostics

import android.content.Context
import android.os.Environment
import com.ixlalor.io.ContentResolverOutputStream
import java.io.File
import java.io.OutputStream
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class Debug private constructor() {
    companion object {
        /**
         * Inline, so block may return from the enclosing function; 0x4000000 is a 64 MiB trace
         * buffer. The trace file goes in the external storage root, named by the current time to
         * the millisecond, so back-to-back traces get distinct names.
         */
        inline fun <R> buildMethodTracing(bufferSize: Int = 0x4000000, block: () -> R): R {
            val sdf = SimpleDateFormat("yyyyMMdd_HH_mm_ss_SSS", Locale.US)
            val fileName = sdf.format(Date(System.currentTimeMillis())) + ".trace"
            val outFile = File(Environment.getExternalStorageDirectory(), fileName)
            android.os.Debug.startMethodTracing(outFile.absolutePath, bufferSize, 0)
            try {
                return block()
            } finally {
                // Runs even when block throws, so tracing does not outlive the block.
                android.os.Debug.stopMethodTracing()
            }
        }

        inline fun <R> buildMethodTracing(outputFile: File, bufferSize: Int = 0x4000000, block: () -> R): R {
            android.os.Debug.startMethodTracing(outputFile.absolutePath, bufferSize, 0)
            try {
                return block()
            } finally {
                android.os.Debug.stopMethodTracing()
            }
        }

        fun getStackTrace(ignoreDirectCaller: Boolean = true): Array<StackTraceElement> {
            try {
                // get stack trace
                val thread = Thread.currentThread()
                val stackTrace = thread.stackTrace

                // find index of Thread.getStackTrace()
                for (i in 0 until stackTrace.size) {
                    val e = stackTrace[i]
                    if (e.className != "java.lang.Thread" || e.methodName != "getStackTrace")
                        continue

                    // no stack data
                    if (i >= stackTrace.size - 3)
                        return emptyArray()

                    // only one frame left after skipping leading frames
                    if (i == stackTrace.size - 4) {
                        // no frame left once the direct caller is skipped
                        if (ignoreDirectCaller)
                            return emptyArray()
                        // Example: size 10 and i 6 leave only index 9, which is dropped when the
                        // direct caller is skipped.
                        return stackTrace.copyOfRange(i + 3, stackTrace.size)
                    }

                    // skip leading frames, and the direct caller if requested
                    if (ignoreDirectCaller)
                        // Example: size 10 and i 1 return indices 5 to 9 here, or 4 to 9 below.
                        return stackTrace.copyOfRange(i + 4, stackTrace.size)
                    return stackTrace.copyOfRange(i + 3, stackTrace.size)
                }

                // Thread.getStackTrace() not found
                return stackTrace
            } catch (ex: Throwable) {
                // Any failure reading the stack yields an empty array instead of propagating.
                return emptyArray()
            }
        }

        fun openOutputStream(context: Context, category: String, prefix: String = "", postfix: String = "", extension: String = "") : OutputStream {
            // check category
            if (category.isEmpty())
                throw IllegalArgumentException("Category should not be empty")

            // get directory
            val directory = "Documents/$category/"

            // create file name
            val fileName = StringBuilder().apply {
                if (prefix.isNotEmpty())
                    append(prefix).append('_')
                // Example: prefix "log", postfix "net" and extension ".txt" give
                // log_<yyyyMMdd_HHmmss_SSS>_net.txt. The extension is appended verbatim, so it
                // must carry its own dot.
                append(SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(Date(System.currentTimeMillis())))
                if (postfix.isNotEmpty())
                    append('_').append(postfix)
                append(extension)
            }.toString()

            // open stream
            return ContentResolverOutputStream(context.contentResolver, directory, fileName)
        }
    }
}
