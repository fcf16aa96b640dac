package com.ixlalor.camera.io

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BasicBaseObject
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import java.io.File

/**
 * [Storage] on a directory of the file system, such as the primary external storage or a mounted
 * SD card. Its space and ready state are read from the directory when invalidated.
 */
class FileSystemStorage(
        /** Type. */
        @ThreadSafe override val type: Storage.Type,
        /** Directory of storage. */
        @ThreadSafe override val directory: File) : BasicBaseObject(), Storage {


    /**
     * Invalidate free space.
     */
    @AccessOnDependencyThread
    override fun invalidateFreeSpace() {
        this.verifyAccess()
        // usableSpace is the space this process can write, which may be less than the free space
        // of the volume. Both values are 0 when the directory does not name a partition.
        val freeSpace = this.directory.usableSpace
        val space = this.directory.totalSpace
        Log.v(TAG, "invalidateFreeSpace() - Free space of ${this.directory}: $freeSpace/$space")
        // Free space is stored before total space, so a listener on PROP_FREE_SPACE still reads
        // the previous PROP_SPACE.
        this.setReadOnly(Storage.PROP_FREE_SPACE, freeSpace)
        this.setReadOnly(Storage.PROP_SPACE, space)
    }


    /**
     * Invalidate ready state.
     */
    @AccessOnDependencyThread
    override fun invalidateReadyState() {
        this.verifyAccess()
        // A directory that is missing, is a plain file, or cannot be written to is not ready.
        val isReady = (this.directory.isDirectory && this.directory.canWrite())
        Log.v(TAG, "invalidateReadyState() - ${this.directory} is ready: $isReady")
        // Space is only re-read when setReadOnly returns true and the storage is ready. A storage
        // that is not ready keeps its last space values.
        if (this.setReadOnly(Storage.PROP_IS_READY, isReady) && isReady)
            this.invalidateFreeSpace()
    }


    // Get string represents this instance.
    override fun toString(): String = "FileSystemStorage(${this.type}, ${this.directory})"
}
