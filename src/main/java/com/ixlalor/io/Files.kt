package com.ixlalor.io

import com.ixlalor.base.Log
import com.ixlalor.util.Feature
import java.io.File

private const val TAG = "Files"

/** Feature to trace file creation. */
private val FEATURE_TRACE_FILE_CREATION = Feature.create("Tracing.Files.FileCreation")

/**
 * Create new file safely.
 * @param retryCount Number of retry if fail to create file.
 * @return True if successfully created.
 */
fun File.createNewFileSafely(retryCount: Int = 1): Boolean {
    // A retryCount of zero or less makes no attempt and returns false.
    for (i in 0 until retryCount) {
        val result = runCatching {
            if (FEATURE_TRACE_FILE_CREATION.isTrue)
                Log.t(TAG, "createNewFileSafely() - Creating file $absolutePath")
            // createNewFile() returning false because the file already exists still counts as
            // success; only an exception triggers a retry.
            createNewFile()
        }
        if (FEATURE_TRACE_FILE_CREATION.isTrue) {
            when {
                result.isSuccess -> Log.t(TAG, "createNewFileSafely() - File created")
                else -> when (val err = result.exceptionOrNull()) {
                    null -> Log.t(TAG, "createNewFileSafely() - Failed to create file")
                    else -> Log.t(TAG, "createNewFileSafely() - Failed to create file", err)
                }
            }
        }
        if (result.isSuccess)
            return true
        // Waits 100 ms between attempts and ignores interruption. It also waits after the final
        // failure.
        runCatching { Thread.sleep(100) }
    }
    return false
}
