package com.ixlalor.camera.hardware

import android.content.Context
import com.ixlalor.cache.JsonPersistentBundle
import java.io.File
import java.io.FileNotFoundException
import java.lang.ref.WeakReference

/**
 * Persistent bundle for camera data.
 */
class CameraPersistentBundle @Throws(FileNotFoundException::class) private constructor(context: Context, name: String)
	: JsonPersistentBundle(File(context.cacheDir, "camera_cache_${name}")) {

    companion object {

        /**
         * Obtain bundle with given name.
         * @param context Context.
         * @param name Cache file name.
         */
        @Throws(FileNotFoundException::class)
        fun obtain(context: Context, name: String): CameraPersistentBundle {
            // The map is guarded by its own lock, so concurrent obtain calls for the same name
            // share one bundle instead of opening two writers on one file.
            synchronized(instances) {
                val ref = instances[name]
                var bundle = ref?.get()
                // A WeakReference whose bundle was collected counts as absent, and a fresh bundle
                // replaces the stale entry under the same name.
                if (ref == null || bundle == null) {
                    bundle = CameraPersistentBundle(context, name)
                    instances.put(name, WeakReference(bundle))
                }
                return bundle
            }
        }

        // Private properties.
        private val instances = HashMap<String, WeakReference<CameraPersistentBundle>>()
    }

    /**
     * Request writing data to persistent storage.
     * @param delayMillis Delay in milliseconds.
     */
    override fun requestSerializing(delayMillis: Long) {
        // Writes are delayed by at least 5000 ms, so a request of 100 ms becomes 5000 ms and
        // frequent requests are merged into fewer disk writes.
        super.requestSerializing(Math.max(delayMillis, 5000L))
    }
}
