/*
 * Loads the two native libraries at most once per process, using double-checked locking, and tells
 * callers whether they are available.
 */
@file:JvmName("NativeLibraryKt")

package com.ixlalor.camera.next

import com.ixlalor.base.Log

// Private constants.
private const val TAG = "NativeLibrary"

// Private members.
private val lock = Object()

/**
 * Volatile so that the unlocked first check sees a true written by another thread inside the lock.
 */
@Volatile
private var isLibrariesReady = false

/**
 * Load needed native library for CameraNext.
 */
fun loadNativeLibraries(): Boolean {
    if (!isLibrariesReady) {
        synchronized(lock) {
            if (!isLibrariesReady) {
                Log.w(TAG, "loadNativeLibraries()")
                try {
                    // camera_metadata is loaded before CameraNext; if either load throws, the flag
                    // stays false and a later call attempts the loads again.
                    System.loadLibrary("camera_metadata")
                    System.loadLibrary("CameraNext")
                    isLibrariesReady = true
                } catch (ex: Throwable) {
                    Log.e(TAG, "loadNativeLibraries() - Failed to load libraries", ex)
                    return false
                }
            }
        }
    }
    // Reached when the libraries were already loaded or this call loaded them.
    return true
}
