package com.ixlalor.camera.io

import android.net.Uri
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.EventKey
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.UriEventArgs
import com.ixlalor.base.component.Component
import com.ixlalor.camera.media.MediaInfo

/**
 * Component that queues media saving tasks and publishes progress through property keys and
 * events. Tasks are submitted and updated on the dependency thread, internalStorage may be read
 * from any thread, and lockContentUri must run on a worker thread because it can block until it
 * times out or is interrupted.
 */
interface FileManager : Component {
    /**
     * PROP_LATEST_MEDIA_INFO and PROP_MEDIA_COUNT_TODAY pass an extra flag of 1 with a null
     * default, so readers must expect null until a value is set. The other properties have
     * concrete defaults: false for the two Boolean flags, 0 for pending size and an empty list for
     * external storage. The external storage list needs an unchecked cast because a generic List
     * class cannot be expressed with its element type.
     */
    companion object {
        /** Whether updating media store or not */
        val PROP_IS_UPDATING_MEDIA_STORE = PropertyKey<Boolean>("IsUpdatingMediaStore", Boolean::class.javaObjectType, FileManager::class.java, false)
        /** Whether writing internal media saving task data or not */
        val PROP_IS_WRITING_MEDIA_DATA = PropertyKey<Boolean>("IsWritingMediaData", Boolean::class.javaObjectType, FileManager::class.java, false)
        /** Latest media information (flag 1, no default value) */
        val PROP_LATEST_MEDIA_INFO = PropertyKey<MediaInfo?>("LatestMediaInfo", MediaInfo::class.java as Class<MediaInfo?>, FileManager::class.java, 1, null)
        /** Number of media captured today (flag 1, no default value) */
        val PROP_MEDIA_COUNT_TODAY = PropertyKey<Int>("MediaCountToday", Int::class.javaObjectType, FileManager::class.java, 1, null)
        /** Media data size pending to write in bytes */
        val PROP_PENDING_MEDIA_DATA_SIZE = PropertyKey<Long>("PendingMediaDataSize", Long::class.javaObjectType, FileManager::class.java, 0L)
        /** External storage list */
        @Suppress("UNCHECKED_CAST")
        val PROP_EXTERNAL_STORAGE_LIST = PropertyKey<List<Storage>>("ExternalStorageList", List::class.java as Class<List<Storage>>, FileManager::class.java, emptyList())

        /** Event raised when media data was written */
        val EVENT_MEDIA_DATA_WRITTEN = EventKey<MediaSavingTaskEventArgs>("MediaDataWritten", MediaSavingTaskEventArgs::class.java, FileManager::class.java)
        /** Event raised when media saved */
        val EVENT_MEDIA_SAVED = EventKey<MediaSavingTaskEventArgs>("MediaSaved", MediaSavingTaskEventArgs::class.java, FileManager::class.java)
        /** Event raised when a media file is deleted */
        val EVENT_MEDIA_DELETED = EventKey<UriEventArgs>("MediaDeleted", UriEventArgs::class.java, FileManager::class.java)
        /** Event raised when saving media failed */
        val EVENT_MEDIA_SAVING_FAILED = EventKey<MediaSavingTaskEventArgs>("MediaSavingFailed", MediaSavingTaskEventArgs::class.java, FileManager::class.java)
        /** Event raised when saving media started */
        val EVENT_MEDIA_SAVING_STARTED = EventKey<MediaSavingTaskEventArgs>("MediaSavingStarted", MediaSavingTaskEventArgs::class.java, FileManager::class.java)
        /** Event raised when media store updated */
        val EVENT_MEDIA_STORE_UPDATED = EventKey<MediaSavingTaskEventArgs>("MediaStoreUpdated", MediaSavingTaskEventArgs::class.java, FileManager::class.java)
    }


    /** Internal storage */
    @ThreadSafe
    val internalStorage: Storage


    /**
     * Lock given content URI to access media info by worker thread.
     * @param contentUri Content URI to lock
     * @param timeoutMillis Maximum time to wait for lock in milliseconds.
     * @param flags Flags.
     * @return Lock handle.
     */
    @AccessOnWorkerThread
    @Throws(InterruptedException::class)
    fun lockContentUri(contentUri: Uri, timeoutMillis: Long = -1, flags:Int = 0): Handle


    /**
     * Save media.
     * @param task Media saving task.
     * @return Queuing handle.
     */
    @AccessOnDependencyThread
    fun saveMedia(task: MediaSavingTask): Handle


    /**
     * Update latest media information.
     * @param flags Flags.
     */
    @AccessOnDependencyThread
    fun updateLatestMediaInfo(flags:Int = 0): Boolean
}


/**
 * Get storage of given type.
 * @param type Type of storage.
 * @return Storage instance, or null if storage cannot be found.
 */
@ThreadSafe
fun FileManager.findStorage(type: Storage.Type): Storage? {
    // internalStorage is checked first, then the external storage list. When several external
    // entries share the type, the first one in list order wins, and an empty list gives null.
    if (this.internalStorage.type == type)
        return this.internalStorage
    return this.get(FileManager.PROP_EXTERNAL_STORAGE_LIST).find { it.type == type }
}


/**
 * Get pending media data size in bytes.
 * @return Media data size in bytes.
 */
val FileManager.pendingMediaDataSize: Long get() = this.get(FileManager.PROP_PENDING_MEDIA_DATA_SIZE)
