package com.ixlalor.camera

import com.ixlalor.base.Log

/** Load native libraries. */
fun loadNativeLibraries(): Boolean {

	// check state
	if (librariesLoaded != null)
		return librariesLoaded ?: false

	// load libraries
	synchronized(lock) {

		// check state
		if (librariesLoaded != null)
			// Checked again under the lock because another thread may have finished loading
			// between the first check and taking the lock.
			return librariesLoaded ?: false

		// load libraries
		librariesLoaded = try {
			System.loadLibrary("OnePlusCamera")
			true
		}
		catch (ex: Throwable) {
			Log.e("NativeLibrary", "loadNativeLibraries()", ex)
			// Failure is cached too, so loading is never retried within this process.
			false
		}

		// check state
		return librariesLoaded ?: false
	}
}


/** [Boolean] which indicates whether native libraries are loaded or not. */
@Volatile private var librariesLoaded: Boolean? = null


/** Lock for loading native libraries. */
private val lock = Object()
