package com.ixlalor.base

/**
 * Native library of the framework.
 */
object NativeLibrary {

    // Constants.
    private const val TAG = "NativeLibrary"

    // Load result, null before loading.
    @Volatile
    private var isLoaded: Boolean? = null


    /**
     * Load native library if it is not loaded yet.
     * @return True if library has been loaded.
     */
    @JvmStatic
    fun load(): Boolean {
        // The volatile read skips locking once an attempt has finished; the check is repeated
        // under the lock below.
        this.isLoaded?.let { return it }
        synchronized(this) {
            this.isLoaded?.let { return it }
            val result = try {
                System.loadLibrary("OnePlusBase")
                true
            } catch (ex: Throwable) {
                Log.e(TAG, "load() - Failed to load native library", ex)
                false
            }
            // Failure is cached as well, so a failed load is never retried.
            this.isLoaded = result
            return result
        }
    }
}
