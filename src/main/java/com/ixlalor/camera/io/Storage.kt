/*
 * Describes a storage volume by its root directory and type, with free space, total space, name
 * and readiness read as properties through PropertySource. The invalidate calls must run on the
 * dependency thread, and the INVALID instance stands in where a task writes to no storage, as
 * ServicePhotoSavingTask does.
 */
package com.ixlalor.camera.io

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BasicBaseObject
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import java.io.File

/**
 * Interface for internal and external storage.
 */
interface Storage : PropertySource {

    /**
     * Keys for the values that a storage publishes through PropertySource, plus the INVALID
     * placeholder instance.
     */
    companion object {
        /** Total free space. */
        val PROP_FREE_SPACE = PropertyKey("FreeSpace", Long::class.java, Storage::class.java, -1L)
        /** Storage name. */
        val PROP_NAME: PropertyKey<String> = PropertyKey("Name", String::class.java, Storage::class.java, 1, null)
        /** Total space. */
        val PROP_SPACE = PropertyKey("Space", Long::class.java, Storage::class.java, -1L)
        /** Is ready. */
        val PROP_IS_READY = PropertyKey("IsReady", Boolean::class.java, Storage::class.java, false)

        /*
            Invalid instance.
        */
        val INVALID: Storage = object: BasicBaseObject(), Storage {
            override val directory: File = File("")
            // The UNKNOWN type marks this placeholder; both of its invalidate methods do nothing.
            override val type: Type = Type.UNKNOWN
            override fun invalidateFreeSpace() {
            }
            override fun invalidateReadyState() {
            }
        }
    }


    // Storage type
    enum class Type { INTERNAL, SD_CARD, USB, UNKNOWN }


    /** Directory of storage. */
    @ThreadSafe
    val directory: File

    /** Type. */
    @ThreadSafe
    val type: Type


    /**
     * Invalidate free space.
     */
    @AccessOnDependencyThread
    fun invalidateFreeSpace()


    /**
     * Invalidate ready state.
     */
    @AccessOnDependencyThread
    fun invalidateReadyState()
}
