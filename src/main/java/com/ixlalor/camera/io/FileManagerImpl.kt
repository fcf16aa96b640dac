/*
 * Runs the camera's media saving pipeline and tracks the newest captured photo or video. saveMedia
 * attaches a MediaSavingTask, returns a handle and, as the task reports state changes, moves it
 * through two FIFO queues, so at most one task writes data and one task updates the media store at
 * a time. Completion or failure events and broadcasts follow. A bound picture processing service
 * reports processed JPEGs by ID; each is matched with the saved file's URI and path in a per-ID
 * map and, once both sides are present, saved again through a ProcessedPictureSavingTask, while
 * timeouts discard stale entries. Media store changes, deletions, permission grants and finished
 * saves schedule a query on a separate media store thread that picks the newest visible camera
 * item and counts today's captures, then posts the result back. Content URIs can also be locked
 * across threads through the monitor of a shared set.
 */
package com.ixlalor.camera.io

import android.Manifest
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.database.ContentObserver
import android.database.Cursor
import android.graphics.ImageFormat
import android.media.MediaScannerConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Environment
import android.os.SystemClock
import android.os.storage.StorageManager
import android.provider.MediaStore
import android.text.TextUtils
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Device
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.PermissionEventArgs
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ServiceBinder
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.UriEventArgs
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.GlobalContextComponent
import com.ixlalor.base.component.GlobalContextComponentBuilder
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isPermissionGranted
import com.ixlalor.base.isValid
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.media.AbstractMediaInfo
import com.ixlalor.camera.media.MediaInfo
import com.ixlalor.camera.media.MediaStoreMediaInfo
import com.ixlalor.camera.media.asTemporary
import com.ixlalor.camera.media.compareByTakenTime
import com.ixlalor.camera.media.tryExtractBurstGroupId
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.media.Image
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.next.media.makeOwnershipShareable
import com.ixlalor.camera.pictureprocessing.IPictureProcessingService
import com.ixlalor.camera.pictureprocessing.PictureProcessing
import com.ixlalor.io.Path
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.io.File
import java.util.ArrayDeque
import java.util.HashMap
import java.util.HashSet
import java.util.TimeZone

/**
 * Global context component implementing FileManager; most members are annotated for the dependency
 * thread, and instances come only from Builder because the constructor is private.
 */
class FileManagerImpl private constructor(context: GlobalContext) : GlobalContextComponent("File manager", context), FileManager {


    // Builder of file manager
    class Builder : GlobalContextComponentBuilder<FileManagerImpl>(ComponentCreationPriority.NORMAL, FileManagerImpl::class.java) {
        /**
         * Creates the manager for the given owner; the builder registers it with NORMAL creation
         * priority.
         */
        override fun create(owner: GlobalContext): FileManagerImpl = FileManagerImpl(owner)
    }


    // Handle for locking content URI
    private inner class ContentUriLockHandle(contentUri: Uri) : Handle("LockContentUri") {

        /**
         * Get Content URI of media.
         */
        val contentUri = contentUri

        /**
         * Closing a lock handle removes its URI from lockedContentUris and wakes the threads
         * waiting in lockContentUri, so a caller must close it when done, or waiters without a
         * timeout block indefinitely.
         */
        override fun onClose(flags: Int) {
            unlockContentUri(this)
        }
    }


    // Handle of media saving task
    private inner class MediaSavingTaskHandle(proc: MediaSavingTask) : Handle("SaveMedia") {

        /**
         * Get task.
         */
        val task = proc

        /**
         * Complete task.
         */
        fun complete() {
            // Used by the manager when a task finishes or fails to start, as opposed to close,
            // which the task's owner uses and which cancels through onClose.
            closeDirectly()
        }

        /**
         * Closing the handle from outside cancels the task and pulls it from both ready queues via
         * cancelSavingMedia.
         */
        override fun onClose(flags: Int) {
            cancelSavingMedia(this)
        }
    }


    // Media content info class for temporary media
    private class TempMediaInfo(type: MediaType, contentUri: Uri, filePath: String?) : AbstractMediaInfo() {

        // MediaInfo implementation
        override val burstCoverContentUri: Uri? = null
        override val contentUri: Uri = contentUri
        override val displayName: String? = filePath?.let { Path.getFileName(it) }
        override val fileSize: Long? = null
        override val lastModifiedTime: Long? = null
        override val mimeType: String = when (type) {
            MediaType.PHOTO -> "image/*"
            MediaType.VIDEO -> "video/*"
            else -> "*/*"
        }
        override val takenTime: Long? = null
        override val type: MediaType = type
        /**
         * Resolved from filePath on first read only.
         */
        override val burstId: String? by lazy { TempMediaInfoBurstId(filePath) }
    }


    // Picture processing information class
    private inner class PictureProcessingInfo(id: String) {

        // Public variables
        val id = id
        /**
         * True when the ID contains "Picture" in any letter case; onPictureProcessingCompleted
         * uses it to keep a failed entry until the saving side reports, instead of dropping it at
         * once.
         */
        val isPictureInfoId = id.contains("Picture", true)
        /**
         * Volatile so values written on the dependency thread are visible when
         * deleteUnprocessedPicture reads the entry on the media store thread.
         */
        @Volatile
        var picture: Image? = null
        @Volatile
        var contentUri: Uri? = null
        @Volatile
        var filePath: String? = null
        @Volatile
        var storage: Storage? = null
        @Volatile
        var captureTime: Long? = null
        @Volatile
        var captureSummary: CaptureSummary? = null
        @Volatile
        var isCancelledOrFailed = false

        // Timeout operation for waiting processed picture
        val processedPictureTimeoutOperation = UniqueDispatcherOperation(this@FileManagerImpl) {
            // Both timeouts act by ID, so the processed picture timeout finds nothing to remove if
            // the entry has already left picturePocessingInfoMap when it fires.
            onTimeoutWaitingForProcessedPicture(id)
        }

        // Timeout operation for waiting task to replace picture by processed picture
        val replacePictureTimeoutOperation = UniqueDispatcherOperation(this@FileManagerImpl) {
            onTimeoutWaitingForReplacingPictureTask(id)
        }
    }


    // Private callbacks
    private val mediaSavingTaskStateChangedCB = object : PropertyChangedCallback<MediaSavingTask.State> {
        // The source is cast because this callback is registered only on MediaSavingTask
        // instances, in attach.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<MediaSavingTask.State>, args: PropertyChangeEventArgs<MediaSavingTask.State>) {
            onMediaSavingTaskStateChanged(source as MediaSavingTask, args.oldValue, args.newValue)
        }
    }
    /**
     * Keeps PROP_PENDING_MEDIA_DATA_SIZE in step when an attached task revises its size.
     */
    private val mediaSizeChangedCB = PropertyChangedCallback<Long> { _, _, args ->
        onMediaSizeChanged(args.oldValue, args.newValue)
    }

    // Broadcast receivers
    private val mediaDeletedReceiver = object : BroadcastReceiver() {
        // A null context or intent is ignored; a gallery deletion broadcast only schedules a fresh
        // latest media query, so PROP_LATEST_MEDIA_INFO is recomputed.
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null)
                return
            when (intent.action) {
                ACTION_MEDIA_DELETED -> {
                    if (FEATURE_TRACE_MEDIA_DELETED.isTrue)
                        Log.d(TAG, "onReceive() - intent.data : ${intent.data}, content uri :${get(FileManager.PROP_LATEST_MEDIA_INFO)?.contentUri}")
                    queryLatestMediaInfoOperation.schedule()
                }
            }
        }
    }
    /**
     * Both mount and unmount of a file-scheme volume rebuild the external storage list.
     */
    private val mediaMountedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null)
                return
            when (intent.action) {
                Intent.ACTION_MEDIA_MOUNTED -> updateStorageVolumeOperation.schedule()
                Intent.ACTION_MEDIA_UNMOUNTED -> updateStorageVolumeOperation.schedule()
            }
        }
    }

    companion object {
        // Private constants
        private const val ACTION_MEDIA_DELETED = "com.ixlalor.gallery.MEDIA_STORE_MEDIA_DELETED"
        /**
         * Sent explicitly to the gallery's camera receiver after a processed picture has been
         * saved over the original.
         */
        private const val ACTION_PICTURE_PROCESSED = "com.ixlalor.camera.action.PICTURE_PROCESSED"
        /**
         * Broadcast without a target whenever a save ends in ERROR.
         */
        private const val ACTION_SAVE_PIC_FAILED = "com.ixlalor.camera.NEW_PICTURE_FAILED"
        /**
         * Delays in milliseconds: free space is re-read 5 s after a media store change, and the
         * latest media is re-queried 1 s after any save reaches a terminal state.
         */
        private const val DELAY_INVALIDATE_FREE_SPACE = 5000L
        private const val DELAY_QUERY_LATEST_MEDIA_WHEN_SAVING_COMPLETE = 1000L
        /**
         * Default waits, overridable through the two timeout features. The first is 60 s, from a
         * save completing or processing being re-announced until the processed picture arrives.
         * The second is 5 s, from the picture arriving until the replacing save starts.
         */
        private const val TIMEOUT_WAITING_FOR_PROCESSED_PICTURE = 60000L
        private const val TIMEOUT_WAITING_FOR_REPLACING_PICTURE_TASK = 5000L

        /**
         * Constants for querying DB of Gallery Service.
         */
        private const val GALLERY_COLUMN_MEDIA_ID = "media_id"
        /**
         * Gallery rows are matched by media_id equal to the media store _ID, and the flags column
         * is masked with GALLERY_FLAGS_HIDDEN to detect hidden items.
         */
        private const val GALLERY_COLUMN_ONEPLUS_FLAGS = "oneplus_flags"
        private const val GALLERY_FLAGS_HIDDEN = 0x00000000 or 32

        /**
         * Content URI of media in Gallery.
         */
        private val GALLERY_CONTENT_PROVIDER_MEDIA_URI = Uri.parse("content://oneplus.gallery/media")

        /**
         * Columns to query from Gallery.
         */
        private val GALLERY_COLUMNS = arrayOf("oneplus_flags")

        /**
         * Sort order for querying media store.
         */
        private const val MEDIA_STORE_QUERY_SORT_ORDER = "datetaken DESC, _display_name DESC"

        // Features
        private val FEATURE_DUMP_CHANGED_CONTENT_URI = Feature.create("Dump.FileManager.ChangedContentUri")
        /**
         * Runtime switches: the Dump and Tracing features only gate extra logging, SkipReplacing
         * stops the second save of processed pictures, and the two Timeout features supply the
         * wait lengths in milliseconds.
         */
        private val FEATURE_SKIP_REPLACING_PROCESSED_PICTURE = Feature.create("FileManager.SkipReplacingProcessedPicture")
        private val FEATURE_TIMEOUT_WAITING_FOR_PROCESSED_PICTURE = Feature.create("FileManager.TimeoutWaitingForProcessedPicture")
        private val FEATURE_TIMEOUT_WAITING_FOR_REPLACING_PICTURE = Feature.create("FileManager.TimeoutWaitingForReplacingPicture")
        private val FEATURE_TRACE_CONTENT_URI_LOCK = Feature.create("Tracing.FileManager.ContentUriLock")
        private val FEATURE_TRACE_MEDIA_DELETED = Feature.create("Tracing.MediaDelete")
        private val FEATURE_TRACE_MEDIA_SAVING = Feature.create("Tracing.MediaSaving")
        private val FEATURE_TRACE_PIC_PROC_INFO = Feature.create("Tracing.FileManager.PictureProcessingInfo")
        private val FEATURE_TRACE_TEMPORARY_MEDIA = Feature.create("Tracing.FileManager.TemporaryMedia")
    }

    // Private variables
    private val attachedTasks = HashSet<MediaSavingTask>()
    /**
     * Guarded by its own monitor, unlike the other collections, since lockContentUri runs on
     * worker threads and unlockContentUri is marked thread safe; the set is also the wait/notify
     * object.
     */
    private val lockedContentUris = HashSet<Uri>()
    /**
     * Created on first use by a factory; the latest media query, URI validity checks and
     * unprocessed picture deletion run on it rather than on the dependency thread.
     */
    private val mediaStoreThread by lazy { mediaStoreThreadFactory() }
    private var storageManager: StorageManager? = null
    /**
     * The task holding the single media store slot, and below it the task holding the single write
     * slot. While one is set, updateMediaStore or writeMediaData starts nothing new; each is
     * cleared in onMediaSavingTaskStateChanged when its task leaves that stage.
     */
    private var updatingMediaStoreTask: MediaSavingTask? = null
    private var writingMediaDataTask: MediaSavingTask? = null

    /**
     * Temporary picture informations generated by processing service, key of map is picture ID.
     */
    private val picturePocessingInfoMap = HashMap<String, PictureProcessingInfo>()

    /**
     * ServiceBinder to bind to picture processing service.
     */
    private val picProcServiceBinder = object : ServiceBinder<IPictureProcessingService>(context, PictureProcessing.buildServiceIntent(), IPictureProcessingService::class.java) {
        // On connect the base class runs first, and on disconnect it runs last, so the manager's
        // handlers run while the base binder considers the service bound.
        override fun onServiceConnected(service: IPictureProcessingService) {
            super.onServiceConnected(service)
            onPictureProcessServiceConnected(service)
        }
        override fun onServiceDisconnected() {
            onPictureProcessServiceDisconnected()
            super.onServiceDisconnected()
        }
    }

    /**
     * Lazily created thread on which the callback registration with the processing service is
     * posted.
     */
    private val picProcThread: HandlerThread by lazy { picProcThreadFactory() }
    /**
     * FIFO queues of tasks in a READY_FOR_ state: tasks are appended at the tail and taken from
     * the head one at a time.
     */
    private val readyForUpdatingMediaStoreTasks = ArrayDeque<MediaSavingTask>()
    private val readyForWritingDataTasks = ArrayDeque<MediaSavingTask>()
    /**
     * Maps each attached task to the handle returned by saveMedia; the entry is removed on cancel,
     * on a terminal state, or when the task fails to start a stage.
     */
    private val savingHandles = HashMap<MediaSavingTask, MediaSavingTaskHandle>()
    /**
     * URIs of completed saves flagged as temporary. While the latest media points at one, it is
     * published with asTemporary. Entries leave on a later non-temporary save of the same URI, on
     * a processing timeout, or on service disconnect.
     */
    private val temporaryContentUris = HashSet<Uri>()

    // Content observer
    private val mediaStoreContentObserver: ContentObserver = object : ContentObserver(dispatcher.handler) {
        // Any change under the observed image or video collections re-queries the latest media at
        // once and re-reads free space after DELAY_INVALIDATE_FREE_SPACE.
        override fun onChange(selfChange: Boolean, uri: Uri?) {
            if (FEATURE_DUMP_CHANGED_CONTENT_URI.isTrue)
                Log.d(TAG, "onChange() - Content URI: $uri")
            queryLatestMediaInfoOperation.schedule()
            invalidateFreeSpaceOperation.schedule(DELAY_INVALIDATE_FREE_SPACE)
        }
    }

    // Callback for picture processing
    private val picProcCallback = PicProcCallback(this)

    // Operations
    private val invalidateFreeSpaceOperation = UniqueDispatcherOperation(this) { invalidateFreeSpace() }
    /**
     * Lazy because it targets mediaStoreThread, which is itself lazy; the query therefore runs on
     * that thread, not on the dependency thread.
     */
    private val queryLatestMediaInfoOperation by lazy { UniqueDispatcherOperation(mediaStoreThread) { queryLatestMediaInfo() } }
    /**
     * These operations target the manager itself; updateMediaStore and writeMediaData are
     * rescheduled whenever a queue gains a task or a busy slot frees.
     */
    private val updateMediaStoreOperation = UniqueDispatcherOperation(this) { updateMediaStore() }
    private val updateStorageVolumeOperation = UniqueDispatcherOperation(this) { updateStorageVolume() }
    private val writeMediaDataOperation = UniqueDispatcherOperation(this) { writeMediaData() }

    // Default internal storage
    @ThreadSafe
    override val internalStorage: Storage = FileSystemStorage(Storage.Type.INTERNAL, Environment.getExternalStorageDirectory())

    /**
     * Turns on change logging for the two saving flags, the latest media info and the external
     * storage list.
     */
    init {
        enablePropertyLogs(FileManager.PROP_IS_UPDATING_MEDIA_STORE, 1)
        enablePropertyLogs(FileManager.PROP_IS_WRITING_MEDIA_DATA, 1)
        enablePropertyLogs(FileManager.PROP_LATEST_MEDIA_INFO, 1)
        enablePropertyLogs(FileManager.PROP_EXTERNAL_STORAGE_LIST, 1)
    }

    // Attach task
    @AccessOnDependencyThread
    private fun attach(task: MediaSavingTask): Boolean {
        // attach
        if (!attachedTasks.add(task))
            // A task already in attachedTasks is rejected, which saveMedia reports as a duplicate;
            // the size is counted and callbacks are added only on a first attach.
            return false

        // update property
        FileManager.PROP_PENDING_MEDIA_DATA_SIZE.let {
            // Example: pending 2,000,000 bytes plus a 3,000,000-byte task gives 5,000,000.
            // onMediaSizeChanged and detach later adjust by the task's current size, so the total
            // returns to 2,000,000 when the task leaves.
            setReadOnly(it, pendingMediaDataSize + task.mediaSizeInBytes)
        }

        task.addCallback(MediaSavingTask.PROP_MEDIA_SIZE_IN_BYTES, mediaSizeChangedCB)
        task.addCallback(MediaSavingTask.PROP_STATE, mediaSavingTaskStateChangedCB)
        return true
    }

    // Cancel saving media
    @AccessOnDependencyThread
    private fun cancelSavingMedia(handle: MediaSavingTaskHandle) {
        // check state
        verifyAccess()
        // Runs when the caller closes the task's handle. The task is asked to cancel itself, and a
        // refusal is only logged. The task leaves savingHandles and both ready queues either way,
        // so neither stage loop will start it. Detach and release happen later, when the task next
        // reports a state and its handle fails the validity check.
        val tracingSavingEnabled = isTracingSavingEnabled()

        // cancel task
        val task = handle.task
        if (tracingSavingEnabled)
            Log.d(TAG, "cancelSavingMedia() - Cancel $task")
        if (!task.cancel())
            Log.w(TAG, "cancelSavingMedia() - Cannot cancel $task by itself")

        // remove from queues
        savingHandles.remove(task)
        if (readyForWritingDataTasks.remove(task) && tracingSavingEnabled)
            Log.d(TAG, "cancelSavingMedia() - Remove $task from writing media data queue, queue size: ${readyForWritingDataTasks.size}")
        if (readyForUpdatingMediaStoreTasks.remove(task) && tracingSavingEnabled)
            Log.d(TAG, "cancelSavingMedia() - Remove $task from updating media store queue, queue size: ${readyForUpdatingMediaStoreTasks.size}")
    }

    // Check whether Uri is still valid or not
    @AccessOnDependencyThread
    private fun checkUriValid(uri: Uri) {
        // Runs on the media store thread and queries the URI through an unstable provider client.
        // Only an empty result raises EVENT_MEDIA_DELETED, posted back to the dependency thread; a
        // missing client or cursor, or any exception, raises nothing.
        mediaStoreThread.dispatcher.post {
            try {
                val client = globalContext.contentResolver.acquireUnstableContentProviderClient(uri) ?: return@post
                client.use {
                    val cursor = it.query(uri, null, null, null, null) ?: return@post
                    cursor.use { c ->
                        if (!c.moveToNext())
                            dispatcher.post(FileManager.EVENT_MEDIA_DELETED, UriEventArgs(uri)) { key, args -> raise(key, args) }
                    }
                }
            } catch (ex: Throwable) {
                Log.e(TAG, "checkUriValid() - Error", ex)
            }
        }
    }

    // Delete picture if it need to be re-written again
    @AccessOnWorkerThread
    private fun deleteUnprocessedPicture(processingInfo: PictureProcessingInfo) {
        // Runs on the media store thread. It deletes the store record by content URI first, then,
        // unless that delete threw, handles the file path: it deletes the file if present and asks
        // the media scanner to rescan the path.
        val contentUri = processingInfo.contentUri
        var tryFilePath = true
        if (contentUri != null) {
            try {
                val rowCount = globalContext.contentResolver.delete(contentUri, null, null)
                if (rowCount > 0)
                    Log.v(TAG, "deleteUnprocessedPicture() - [${processingInfo.id}] $contentUri deleted")
                else
                    Log.w(TAG, "deleteUnprocessedPicture() - [${processingInfo.id}] $contentUri delete failed")
            } catch (ex: Throwable) {
                // A throwing delete skips the file path branch entirely, while a delete that
                // removes 0 rows still falls through to it.
                tryFilePath = false
                Log.w(TAG, "deleteUnprocessedPicture() - [${processingInfo.id}] $contentUri delete failed", ex)
            }
        }
        if (tryFilePath) {
            Log.w(TAG, "deleteUnprocessedPicture() - No content uri, try file path")
            processingInfo.filePath?.let {
                val file = File(it)
                if (file.exists()) {
                    if (file.delete())
                        Log.v(TAG, "deleteUnprocessedPicture() - [${processingInfo.id}] $it deleted")
                    else
                        Log.w(TAG, "deleteUnprocessedPicture() - [${processingInfo.id}] $it delete failed")
                } else {
                    Log.w(TAG, "deleteUnprocessedPicture() - [${processingInfo.id}] : $it is not existed, try to scan it")
                }

                // The scan runs whether the file was deleted, failed to delete or never existed;
                // its callback only logs the resulting URI.
                val scannerCallback = MediaScannerConnection.OnScanCompletedListener { _: String, uri: Uri? ->
                    Log.d(TAG, "deleteUnprocessedPicture() - Scan completed, contentUri: $uri")
                }
                MediaScannerConnection.scanFile(globalContext,
                        arrayOf(it),
                        arrayOf("image/*"),
                        scannerCallback)
            }
        }
        // When isSupportedOS1() holds, the same file name under the app cache directory is also
        // removed; for example, a path ending in IMG_1.jpg leads to cacheDir/IMG_1.jpg. Rows whose
        // media_id equals the URI's trailing ID are deleted through FAST_CAPTURE_URI_ALLIES1.
        if (Device.isSupportedOS1()) {
            // delete cache file
            processingInfo.filePath?.let {
                val fileName = Path.getFileName(it)
                val filePath = "${globalContext.cacheDir}/${fileName}"
                val srcFile = File(filePath)
                val ret = if (srcFile.exists()) srcFile.delete() else false
                Log.w(TAG, "deleteUnprocessedPicture() - delete ret: $ret , cache file path: ${filePath}")
            }
            // delete unprocessed picture record in fast capture database
            try {
                val contentUri = processingInfo.contentUri
                if (null != contentUri) {
                    // parseId throws for a URI without a numeric last segment; that lands in the
                    // catch below and is only logged.
                    val id = ContentUris.parseId(contentUri)
                    val rows = globalContext.contentResolver.delete(Uri.parse(ProcessedPictureSavingTask.FAST_CAPTURE_URI_ALLIES1), "$GALLERY_COLUMN_MEDIA_ID=$id", null)
                    Log.w(TAG, "deleteUnprocessedPicture() - delete fast capture database ret: $rows , id:$id")
                }
            } catch(ex: Throwable) {
                Log.e(TAG, "deleteUnprocessedPicture() - Fail to delete fast capture database ex: $ex")
            }
        }
    }

    // Detach task
    @AccessOnDependencyThread
    private fun detach(task: MediaSavingTask) {
        // detach
        if (!attachedTasks.remove(task))
            // Detaching an unknown or already detached task does nothing, so a task's size is
            // never subtracted twice.
            return

        // Callbacks are removed first; the subtraction below uses the task's size at this moment,
        // which already includes every change applied by onMediaSizeChanged.
        task.removeCallback(MediaSavingTask.PROP_MEDIA_SIZE_IN_BYTES, mediaSizeChangedCB)
        task.removeCallback(MediaSavingTask.PROP_STATE, mediaSavingTaskStateChangedCB)

        // update property
        FileManager.PROP_PENDING_MEDIA_DATA_SIZE.let {
            setReadOnly(it, pendingMediaDataSize - task.mediaSizeInBytes)
        }
    }

    // Dump information of picture processing
    @AccessOnDependencyThread
    private fun dumpPictureProcessingInfo() {
        // Used only when FEATURE_TRACE_PIC_PROC_INFO is on, to list every entry still waiting for
        // a picture or file data.
        if (picturePocessingInfoMap.isEmpty()) {
            Log.t(TAG, "No on-going processing")
            return
        }
        Log.t(TAG, "On-going processing:")
        for (info in picturePocessingInfoMap.values) {
            Log.t(TAG, "  [${info.id}]{P=${info.picture}, C=${info.contentUri}, F=${info.filePath}}")
        }
    }

    // Check whether tracing saving is enabled or not.
    @ThreadSafe
    private fun isTracingSavingEnabled() = FEATURE_TRACE_MEDIA_SAVING.isTrue

    // check visibility in gallery
    @AccessOnDependencyThread
    private fun isVisibleInGallery(cursor: Cursor, mediaType: MediaType): Boolean {
        // Walks the media store cursor forward to the first row the gallery does not hide and
        // leaves the cursor on it, so the caller builds MediaStoreMediaInfo from that row. A
        // cursor without an _ID column throws before any query.
        val index = cursor.getColumnIndex(MediaStore.MediaColumns._ID)
        if (index < 0) {
            throw IllegalArgumentException("No ${MediaStore.MediaColumns._ID} column in Cursor")
        }
        val queryStartMs = System.currentTimeMillis()
        try {
            while (cursor.moveToNext()) {
                val id = cursor.getLong(index)
                // A new unstable client is acquired for each row; if the gallery provider is
                // unavailable, the current row is accepted as visible.
                val client = globalContext.contentResolver.acquireUnstableContentProviderClient(GALLERY_CONTENT_PROVIDER_MEDIA_URI)
                if (client == null) {
                    Log.w(TAG, "isVisibleInGallery() - Can't find gallery cursor in $mediaType with ${System.currentTimeMillis() - queryStartMs}ms")
                    return true
                }
                client.use { provider ->
                    val filterCursor = provider.query(GALLERY_CONTENT_PROVIDER_MEDIA_URI, GALLERY_COLUMNS, "$GALLERY_COLUMN_MEDIA_ID=$id", null, null, null)
                            ?: let {
                                Log.w(TAG, "isVisibleInGallery() - Can't find gallery cursor in $mediaType with ${System.currentTimeMillis() - queryStartMs}ms")
                                return true
                            }
                    filterCursor.use { c ->
                        if (c.moveToNext()) {
                            // A nonzero masked value means hidden; return@use leaves only the
                            // inner use block, so the loop moves on to the next media store row.
                            val flags = c.getLong(c.getColumnIndex(GALLERY_COLUMN_ONEPLUS_FLAGS)).and(GALLERY_FLAGS_HIDDEN.toLong())
                            if (flags != 0L) // Gallery has hidden the found media
                                return@use
                            Log.v(TAG, "isVisibleInGallery() - Find visible media id:$id in $mediaType with ${System.currentTimeMillis() - queryStartMs}ms")
                            return true
                        }
                        Log.v(TAG, "isVisibleInGallery() - Can't find media id:$id in $mediaType with ${System.currentTimeMillis() - queryStartMs}ms")
                        // A media ID the gallery has no row for is treated as visible, as is any
                        // query failure; only an empty cursor or one whose every row is hidden
                        // yields false.
                        return true
                    }
                }
            }
        } catch (ex: Throwable) {
            Log.e(TAG, "isVisibleInGallery() - Failed to query in $mediaType", ex)
            return true
        }
        Log.w(TAG, "isVisibleInGallery() - Can't find any visible media in $mediaType with ${System.currentTimeMillis() - queryStartMs}ms")
        return false
    }

    // Invalidate free space of storages
    @AccessOnDependencyThread
    private fun invalidateFreeSpace() {
        // internal storage
        internalStorage.invalidateFreeSpace()

        // external storages
        FileManager.PROP_EXTERNAL_STORAGE_LIST.let {
            // The internal storage and every storage in the list last set by updateStorageVolume
            // re-read their free space.
            for (storage in get(it))
                storage.invalidateFreeSpace()
        }
    }

    // Lock Content URI
    @AccessOnWorkerThread
    @Throws(InterruptedException::class)
    override fun lockContentUri(contentUri: Uri, timeoutMillis: Long, flags: Int): Handle {
        // check state and thread
        if (isDependencyThread) {
            // Blocking is refused on the dependency thread and when the component is neither
            // running nor initializing; both cases return Handle.INVALID rather than throw.
            Log.e(TAG, "lockContentUri() - Cannot lock in dependency thread")
            return Handle.INVALID
        }
        if (!isRunningOrInitializing)
            return Handle.INVALID

        // lock
        var remainingTime: Long = timeoutMillis
        var waitedForUnlock = false
        // All checks and waits hold the set's monitor; wait releases it, so unlockContentUri can
        // remove the URI and call notifyAll.
        synchronized(lockedContentUris) {
            while (true) {
                // add returns false while another holder has the URI, so the loop retries after
                // every wakeup, including spurious ones and wakeups caused by unlocking a
                // different URI.
                if (lockedContentUris.add(contentUri)) {
                    if (FEATURE_TRACE_CONTENT_URI_LOCK.isTrue) {
                        if (waitedForUnlock)
                            Log.t(TAG, "lockContentUri() - Lock $contentUri after waiting")
                        else
                            Log.t(TAG, "lockContentUri() - Lock $contentUri")
                    }
                    return ContentUriLockHandle(contentUri)
                }
                if (timeoutMillis == 0L) {
                    if (FEATURE_TRACE_CONTENT_URI_LOCK.isTrue)
                        Log.t(TAG, "lockContentUri() - Cannot lock $contentUri without waiting")
                    return Handle.INVALID
                }
                else if (timeoutMillis < 0L) {
                    if (FEATURE_TRACE_CONTENT_URI_LOCK.isTrue)
                        Log.t(TAG, "lockContentUri() - Wait for $contentUri")
                    (lockedContentUris as Object).wait()
                }
                else {
                    // Example: with a 300 ms timeout, the first wait returns after 120 ms but
                    // another thread re-locks the URI first, so the next wait gets 180 ms; once
                    // remainingTime reaches 0 or less, the lock fails.
                    if (remainingTime <= 0L) {
                        if (FEATURE_TRACE_CONTENT_URI_LOCK.isTrue)
                            Log.t(TAG, "lockContentUri() - Cannot lock $contentUri in $timeoutMillis ms")
                        return Handle.INVALID
                    }
                    if (FEATURE_TRACE_CONTENT_URI_LOCK.isTrue)
                        Log.t(TAG, "lockContentUri() - Wait for $contentUri for $remainingTime ms")
                    val st = SystemClock.elapsedRealtime()
                    (lockedContentUris as Object).wait(remainingTime)
                    remainingTime -= SystemClock.elapsedRealtime() - st
                }
                // Only changes the trace message logged when the lock is finally taken.
                waitedForUnlock = true
            }
        }
    }

    // Called when deinitializing
    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // Removes the observer and the two receivers registered in onInitialize.
        super.onDeinitialize()

        // unregister content observer
        globalContext.contentResolver.unregisterContentObserver(mediaStoreContentObserver)

        // unregister receiver
        globalContext.unregisterReceiver(mediaDeletedReceiver)
        globalContext.unregisterReceiver(mediaMountedReceiver)
    }

    // Called when initializing
    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()

        // connect to picture processing service
        if (!picProcServiceBinder.connect())
            // A failed bind is only logged, and initialization continues.
            Log.w(TAG, "onInitialize() - Failed to start connecting to picture processing service")

        // add event handler
        globalContext.addHandler(GlobalContext.EVENT_PERMISSION_GRANTED, object : EventHandler<PermissionEventArgs> {
            // Any one of the three read permissions being granted schedules the query, so on API
            // 33 and above it can run after only one of the two media permissions has been
            // granted.
            override fun onEventReceived(source: EventSource, key: EventKey<PermissionEventArgs>, args: PermissionEventArgs) {
                when(args.permission) {
                    Manifest.permission.READ_EXTERNAL_STORAGE -> {
                        Log.w(TAG, "${Manifest.permission.READ_EXTERNAL_STORAGE} granted")
                        queryLatestMediaInfoOperation.schedule()
                    }
                    Manifest.permission.READ_MEDIA_IMAGES -> {
                        Log.w(TAG, "${Manifest.permission.READ_MEDIA_IMAGES} granted")
                        queryLatestMediaInfoOperation.schedule()
                    }
                    Manifest.permission.READ_MEDIA_VIDEO -> {
                        Log.w(TAG, "${Manifest.permission.READ_MEDIA_VIDEO} granted")
                        queryLatestMediaInfoOperation.schedule()
                    }
                }
            }
        })

        // register content observer
        globalContext.contentResolver.apply {
            // notifyForDescendants is true, so changes to individual item URIs under each
            // collection also reach the observer.
            registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, true, mediaStoreContentObserver)
            registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, true, mediaStoreContentObserver)
        }

        // query latest media info
        if (globalContext.isPermissionGranted(Manifest.permission.READ_EXTERNAL_STORAGE)) {
            // On API 33 and above, the initial query needs both READ_MEDIA_IMAGES and
            // READ_MEDIA_VIDEO besides READ_EXTERNAL_STORAGE; otherwise it waits for a grant
            // event.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Android 13+, need to get read permission for media images and videos
                if (globalContext.isPermissionGranted(Manifest.permission.READ_MEDIA_IMAGES) && globalContext.isPermissionGranted(Manifest.permission.READ_MEDIA_VIDEO))
                    queryLatestMediaInfoOperation.schedule()
                else
                    Log.w(TAG, "onInitialize() - Waiting for ${Manifest.permission.READ_MEDIA_IMAGES} & ${Manifest.permission.READ_MEDIA_VIDEO} granted")
            } else
                queryLatestMediaInfoOperation.schedule()
        } else
            Log.w(TAG, "onInitialize() - Waiting for ${Manifest.permission.READ_EXTERNAL_STORAGE} granted")

        // register receiver
        val filter = IntentFilter().apply {
            addAction(ACTION_MEDIA_DELETED)
            addDataType("image/*")
            addDataType("video/*")
        }
        globalContext.registerReceiver(mediaDeletedReceiver, filter, Context.RECEIVER_EXPORTED)
        // Assigned before updateStorageVolumeOperation is scheduled, so updateStorageVolume finds
        // it set.
        storageManager = (globalContext.getSystemService(Context.STORAGE_SERVICE) as StorageManager)
        updateStorageVolumeOperation.schedule()
        invalidateFreeSpaceOperation.schedule()

        // Mount and unmount broadcasts carry file-scheme data, so the filter needs the file scheme
        // to match them.
        val storageFilter = IntentFilter().apply {
            addAction(Intent.ACTION_MEDIA_MOUNTED)
            addAction(Intent.ACTION_MEDIA_UNMOUNTED)
            addDataScheme(ContentResolver.SCHEME_FILE)
        }
        globalContext.registerReceiver(mediaMountedReceiver, storageFilter, Context.RECEIVER_EXPORTED)
    }

    // Called when latest media information has been queried
    @AccessOnDependencyThread
    private fun onLatestMediaInfoQueried(mediaInfo: MediaInfo?, todayCount: Int?) {
        get(FileManager.PROP_LATEST_MEDIA_INFO)?.contentUri?.let {
            // If the previously published item differs from the new result, or nothing was found,
            // the old URI is checked on the media store thread, and EVENT_MEDIA_DELETED is raised
            // if it no longer resolves.
            if (mediaInfo == null || it != mediaInfo.contentUri)
                checkUriValid(it)
        }

        val contentUri = mediaInfo?.contentUri
        // URIs are added to temporaryContentUris only when non-null, so a null result never
        // matches and falls to the else branch, publishing null.
        if (temporaryContentUris.contains(contentUri)) {
            if (FEATURE_TRACE_TEMPORARY_MEDIA.isTrue)
                Log.t(TAG, "onLatestMediaInfoQueried() - $mediaInfo is temporary media")
            setReadOnly(FileManager.PROP_LATEST_MEDIA_INFO, mediaInfo?.asTemporary())
        } else
            setReadOnly(FileManager.PROP_LATEST_MEDIA_INFO, mediaInfo)
        // todayCount is null when neither count query returned a cursor, or when the query threw
        // before counting.
        setReadOnly(FileManager.PROP_MEDIA_COUNT_TODAY, todayCount)
    }

    // Called when saving media has been completed.
    @AccessOnDependencyThread
    private fun onMediaSavingCompleted(task: MediaSavingTask) {
        // Called only for terminal states, after the task is detached and before it is released.
        // COMPLETED pairs photos with offline processing, tracks temporary media, sends broadcasts
        // and raises EVENT_MEDIA_SAVED. ERROR drops any processing entry and broadcasts failure.
        // CANCELLED does neither, but every call ends by scheduling a delayed latest media query.
        when (task.state) {
                MediaSavingTask.State.COMPLETED -> {
                    if (task is PhotoSavingTask) { // offline mode check
                        // A task whose capture summary lacks a true offline processing flag
                        // expects no processed picture, so any entry under its picture ID is
                        // removed and its image released; only tasks that are not
                        // ProcessedPictureSavingTask log this.
                        if (task.captureSummary?.get(Camera.SUMMARY_HAS_OFFLINE_PROCESSING) != true) {
                            if (task !is ProcessedPictureSavingTask)
                                Log.w(TAG, "onMediaSavingCompleted() - No offline processing for [${task.pictureId}]")
                            picturePocessingInfoMap.remove(task.pictureId)?.picture?.release()
                        } else {
                            val pictureId = task.pictureId
                            if (pictureId != null) {
                                // The service or this save can arrive first. With no entry yet,
                                // one is created from the task's URI, path, storage and capture
                                // data, and the processed picture wait starts. With an existing
                                // entry, the save's data is merged in, and the next step depends
                                // on what the service has reported.
                                val info = picturePocessingInfoMap[pictureId]
                                if (info == null) { // processing info not created yet
                                    val newInfo = PictureProcessingInfo(pictureId)
                                    val contentUri = task.contentUri
                                    val filePath = task.filePath
                                    if (contentUri != null && filePath != null) {
                                        newInfo.captureTime = task.captureHandle?.captureTime
                                        newInfo.captureSummary = task.captureSummary
                                        newInfo.contentUri = contentUri
                                        newInfo.filePath = filePath
                                        newInfo.storage = task.storage
                                        picturePocessingInfoMap[pictureId] = newInfo
                                        // wait for processed picture
                                        newInfo.processedPictureTimeoutOperation.reschedule(FEATURE_TIMEOUT_WAITING_FOR_PROCESSED_PICTURE.getLong(TIMEOUT_WAITING_FOR_PROCESSED_PICTURE))
                                        Log.v(TAG, "onMediaSavingCompleted() - Waiting for processed picture")
                                    } else {
                                        Log.e(TAG, "onMediaSavingCompleted() - No content uri or file info for [$pictureId]. ${picturePocessingInfoMap.size} on-going processing")
                                        if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
                                            dumpPictureProcessingInfo()
                                    }
                                } else {
                                    val filePath = task.filePath
                                    val contentUri = task.contentUri
                                    val captureHandle = task.captureHandle
                                    info.captureTime = captureHandle?.captureTime
                                    info.captureSummary = task.captureSummary
                                    info.contentUri = contentUri
                                    info.filePath = filePath
                                    info.storage = task.storage
                                    val pictureImage = info.picture
                                    // The entry's state decides the outcome. Missing URI or path
                                    // drops the entry. A failure the service reported earlier
                                    // deletes the just-saved unprocessed picture on the media
                                    // store thread. No picture yet restarts the wait. A picture
                                    // already present starts the replacement save now.
                                    if (contentUri == null || filePath == null) {
                                        picturePocessingInfoMap.remove(pictureId)
                                        pictureImage?.release()
                                        Log.e(TAG, "onMediaSavingCompleted() - No content uri or file info for [$pictureId]. ${picturePocessingInfoMap.size} on-going processing")
                                        if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
                                            dumpPictureProcessingInfo()
                                    } else if (info.isCancelledOrFailed) {
                                        mediaStoreThread.dispatcher.post<PictureProcessingInfo, Unit>(DispatcherPriority.SEND, info) { deleteUnprocessedPicture(it) }
                                        picturePocessingInfoMap.remove(pictureId)
                                        pictureImage?.release()
                                        Log.e(TAG, "onMediaSavingCompleted() - Picture process cancelled or failed for [$pictureId]. ${picturePocessingInfoMap.size} on-going processing")
                                        if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
                                            dumpPictureProcessingInfo()
                                    } else if (pictureImage == null) {
                                        info.processedPictureTimeoutOperation.reschedule(FEATURE_TIMEOUT_WAITING_FOR_PROCESSED_PICTURE.getLong(TIMEOUT_WAITING_FOR_PROCESSED_PICTURE))
                                        Log.v(TAG, "onMediaSavingCompleted() - Waiting for processed picture")
                                    } else
                                        replaceByProcessedPicture(info)
                                }
                            }
                        }
                    }

                    // check temporary media
                    val contentUri = task.contentUri
                    // A temporary save marks its URI, and a later non-temporary save of the same
                    // URI unmarks it, so onLatestMediaInfoQueried stops publishing it with
                    // asTemporary.
                    contentUri?.let {
                        if (task.isTemporaryMedia) {
                            if (FEATURE_TRACE_TEMPORARY_MEDIA.isTrue)
                                Log.t(TAG, "onMediaSavingCompleted() - Mark $contentUri as temporary media")
                            temporaryContentUris.add(contentUri)
                        } else if (temporaryContentUris.remove(contentUri)) {
                            if (FEATURE_TRACE_TEMPORARY_MEDIA.isTrue)
                                Log.t(TAG, "onMediaSavingCompleted() - Un-mark $contentUri as temporary media")
                        }
                        Unit
                    } ?: Log.w(TAG, "onMediaSavingCompleted() - No content URI")

                    // notify system
                    var mediaType = MediaType.UNDEFINED
                    if (task is PhotoSavingTask)
                        mediaType = MediaType.PHOTO
                    else if (task is VideoSavingTask)
                        mediaType = MediaType.VIDEO
                    val savedContentUri = task.contentUri
                    if (savedContentUri != null) {
                        // Replacement saves notify the gallery receiver directly with
                        // ACTION_PICTURE_PROCESSED, and service-mode saves send nothing. Other
                        // photo and video saves send the platform NEW_PICTURE or NEW_VIDEO
                        // broadcast with the URI as data; any other media type sends none.
                        when {
                            task is ProcessedPictureSavingTask -> {
                                globalContext.sendBroadcast(Intent(ACTION_PICTURE_PROCESSED).apply {
                                    component = ComponentName("com.ixlalor.gallery", "com.ixlalor.gallery2.CameraReceiver")
                                    data = savedContentUri
                                })
                            }
                            task.isServiceMode -> {}
                            else -> {
                                val intentAction = when (mediaType) {
                                    MediaType.PHOTO -> "android.hardware.action.NEW_PICTURE"
                                    MediaType.VIDEO -> "android.hardware.action.NEW_VIDEO"
                                    else -> null
                                }
                                intentAction?.let {
                                    val intent = Intent(it).apply {
                                        data = savedContentUri
                                    }
                                    globalContext.sendBroadcast(intent)
                                }
                            }
                        }
                    }

                    // notify app
                    raise(FileManager.EVENT_MEDIA_SAVED, MediaSavingTaskEventArgs(task))
                }
                // A failed photo save ends any wait for its processed picture and releases the
                // image if the service already delivered one.
                MediaSavingTask.State.ERROR -> {
                    // stop waiting processed picture
                    if (task is PhotoSavingTask) {
                        task.pictureId?.let {
                            picturePocessingInfoMap.remove(it)?.run {
                                Log.e(TAG, "onMediaSavingCompleted() - Failed to save picture for [$it]. ${picturePocessingInfoMap.size} on-going processing")
                                picture?.release()
                                if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
                                    dumpPictureProcessingInfo()
                            }
                        }
                    }
                    // ACTION_SAVE_PIC_FAILED is broadcast for every failed task, including video
                    // tasks.
                    globalContext.sendBroadcast(Intent(ACTION_SAVE_PIC_FAILED))
                    raise(FileManager.EVENT_MEDIA_SAVING_FAILED, MediaSavingTaskEventArgs(task))
                }
                else -> {}
            }
        // Runs after every terminal state, including CANCELLED, with a 1 s delay.
        queryLatestMediaInfoOperation.schedule(DELAY_QUERY_LATEST_MEDIA_WHEN_SAVING_COMPLETE)
    }

    // Called when state of media saving task has been changed.
    @AccessOnDependencyThread
    private fun onMediaSavingTaskStateChanged(task: MediaSavingTask, prevState: MediaSavingTask.State, state: MediaSavingTask.State) {
        // Handles the previous state first, then the new one. Leaving UPDATING_MEDIA_STORE or
        // WRITING_DATA frees the matching slot, reschedules its loop and, for a valid handle and a
        // non-ERROR new state, raises the stage-done event. The new state is acted on only if the
        // task is still attached, its handle is valid and it is still in that state.
        val tracingSavingEnabled = isTracingSavingEnabled()
        // Looked up before any branch; a task whose handle cancelSavingMedia removed gets no entry
        // here.
        val handle = savingHandles[task]
        when (prevState) {
            MediaSavingTask.State.UPDATING_MEDIA_STORE -> {
                // update state
                if (updatingMediaStoreTask == task) {
                    // The slot is cleared only when it holds this task, so a transition of another
                    // task never frees it.
                    updatingMediaStoreTask = null
                    updateMediaStoreOperation.schedule()
                }

                // check state
                if (state != MediaSavingTask.State.ERROR) {
                    if (tracingSavingEnabled)
                        Log.d(TAG, "onMediaSavingTaskStateChanged() - Complete updating media store by $task")
                    if (handle.isValid)
                        raise(FileManager.EVENT_MEDIA_STORE_UPDATED, MediaSavingTaskEventArgs(task))
                } else
                    Log.e(TAG, "onMediaSavingTaskStateChanged() - Failed to update media store by $task")
            }
            // Data has just gone to task.storage, so its cached free space is dropped.
            MediaSavingTask.State.WRITING_DATA -> {
                // invalidate file storage space
                task.storage.invalidateFreeSpace()

                // update state
                if (writingMediaDataTask == task) {
                    writingMediaDataTask = null
                    writeMediaDataOperation.schedule()
                }

                // check state
                if (state != MediaSavingTask.State.ERROR) {
                    if (tracingSavingEnabled)
                        Log.d(TAG, "onMediaSavingTaskStateChanged() - Complete writing media data by $task")
                    if (handle.isValid)
                        raise(FileManager.EVENT_MEDIA_DATA_WRITTEN, MediaSavingTaskEventArgs(task))
                } else
                    Log.e(TAG, "onMediaSavingTaskStateChanged() - Failed to write media data by $task")

                // invalidate file storage space
                task.storage.invalidateFreeSpace()
            }
            else -> {}
        }

        // check state
        if (!attachedTasks.contains(task)) {
            // A task already detached has had its final handling; nothing more is done for it.
            Log.w(TAG, "onMediaSavingTaskStateChanged() - Task $task has been detached")
            return
        }
        // Tasks whose caller closed the handle are detached and released here, on the first state
        // change after cancellation, rather than in cancelSavingMedia.
        if (handle.isInvalid) {
            Log.w(TAG, "onMediaSavingTaskStateChanged() - Task $task has been cancelled")
            detach(task)
            task.release()
            return
        }
        // Only the state the task is in now is acted on; an outdated notification stops here.
        if (task.state != state) {
            Log.w(TAG, "onMediaSavingTaskStateChanged() - State of $task has been changed")
            return
        }

        // process task
        when (state) {
            MediaSavingTask.State.CANCELLED,
            MediaSavingTask.State.COMPLETED,
            MediaSavingTask.State.ERROR -> {
                // Order matters: detach removes the pending size and callbacks, and the handle is
                // completed and dropped. Release comes after onMediaSavingCompleted because that
                // method reads the task's URI, path, storage and capture data.
                detach(task)
                handle?.complete()
                savingHandles.remove(task)
                onMediaSavingCompleted(task)
                task.release()
            }
            // Queued tasks are started by updateMediaStore or writeMediaData one at a time, in
            // arrival order.
            MediaSavingTask.State.READY_FOR_UPDATING_MEDIA_STORE -> {
                readyForUpdatingMediaStoreTasks.addLast(task)
                updateMediaStoreOperation.schedule()
                if (tracingSavingEnabled)
                    Log.d(TAG, "onMediaSavingTaskStateChanged() - Enqueue $task to updating media store queue, queue size: ${readyForUpdatingMediaStoreTasks.size}")
            }
            MediaSavingTask.State.READY_FOR_WRITING_DATA -> {
                readyForWritingDataTasks.addLast(task)
                writeMediaDataOperation.schedule()
                if (tracingSavingEnabled)
                    Log.d(TAG, "onMediaSavingTaskStateChanged() - Enqueue $task to writing media data queue, queue size: ${readyForWritingDataTasks.size}")
            }
            else -> {}
        }
    }

    // Called when media size of saving task is changed.
    @AccessOnDependencyThread
    private fun onMediaSizeChanged(oldSize: Long, newSize: Long) {
        // Example: with 5,000,000 pending, a task growing from 1,000,000 to 1,500,000 bytes makes
        // pending 5,500,000.
        FileManager.PROP_PENDING_MEDIA_DATA_SIZE.let {
            setReadOnly(it, pendingMediaDataSize - oldSize + newSize)
        }
    }

    // Called when picture has been created by picture processing service.
    @AccessOnDependencyThread
    internal fun onPictureProcessed(id: String, picture: Image?) {
        // drop non-JPEG image
        if (picture != null && picture.format != ImageFormat.JPEG) {
            // Non-JPEG output is released and dropped before the lookup, so its entry keeps
            // waiting and can still time out.
            Log.w(TAG, "onPictureProcessed() - Skip non-JPEG picture for [$id]")
            picture.release()
            return
        }

        // find information
        val info = picturePocessingInfoMap[id] ?: run {
            // An ID without an entry, for instance one already timed out or replaced, is only
            // logged.
            Log.w(TAG, "onPictureProcessed() - Unknown processing [$id]")
            return
        }

        // replace timeout handler
        info.processedPictureTimeoutOperation.cancel()
        // Arrival swaps the entry from the processed picture wait to the shorter replace wait,
        // which replaceByProcessedPicture cancels when it runs.
        info.replacePictureTimeoutOperation.reschedule(FEATURE_TIMEOUT_WAITING_FOR_REPLACING_PICTURE.getLong(TIMEOUT_WAITING_FOR_REPLACING_PICTURE_TASK))

        // set picture
        if (info.picture != null) {
            // A second delivery for the same ID replaces the first, which is released.
            Log.w(TAG, "onPictureProcessed() - Duplicate picture for [$id]")
            info.picture?.release()
        }
        // A null picture means processing produced nothing, so the entry is removed and any image
        // it held is released.
        if (picture == null) {
            picturePocessingInfoMap.remove(id)?.picture?.release()
            Log.e(TAG, "onPictureProcessed() - No picture processed for [$id], ${picturePocessingInfoMap.size} on-going processing")
            if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
                dumpPictureProcessingInfo()
            return
        } else {
            Log.v(TAG, "onPictureProcessed() - Picture processed for [$id]")
            // Stored through makeOwnershipShareable; replaceByProcessedPicture releases this
            // reference after handing the picture to the saving task.
            info.picture = picture.makeOwnershipShareable()
        }

        // replace picture
        if (info.contentUri == null && info.filePath == null || info.storage == null)
            Log.d(TAG, "onPictureProcessed() - Waiting for file info of [$id]")
        else
            replaceByProcessedPicture(info)
    }

    // Called when picture processing completed by service
    @AccessOnDependencyThread
    internal fun onPictureProcessingCompleted(id: String, resultCode: Int) {
        // find information
        val info = picturePocessingInfoMap[id]

        // try remove processing information
        if (info == null) {
            Log.w(TAG, "onPictureProcessingCompleted() - Unknown processing [$id]")
        } else if (resultCode != 0) {
            // A nonzero resultCode means failure or cancellation, and the held image is dropped.
            // For IDs containing "Picture" the entry is kept: if the save has not reported yet, it
            // is marked for onMediaSavingCompleted to clean up; otherwise the saved unprocessed
            // picture is deleted now. Other IDs lose their entry at once.
            info.picture?.release()
            info.picture = null
            if (info.isPictureInfoId) {
                if (info.contentUri == null && info.filePath == null)
                    info.isCancelledOrFailed = true
                else
                    mediaStoreThread.dispatcher.post<PictureProcessingInfo, Unit>(DispatcherPriority.SEND, info) { deleteUnprocessedPicture(it) }
            } else
                picturePocessingInfoMap.remove(id)
            Log.w(TAG, "onPictureProcessingCompleted() - [$id] is failed or cancelled, ${picturePocessingInfoMap.size} on-going processing")
        } else if (info.picture == null) {
            // Success without any picture removes the entry.
            picturePocessingInfoMap.remove(id)
            Log.w(TAG, "onPictureProcessingCompleted() - [$id] completed without processed picture. ${picturePocessingInfoMap.size} on-going processing")
        } else if (info.contentUri == null || info.filePath == null) {
            // Success with a picture but no file data keeps the entry, so the later save can still
            // trigger the replacement.
            Log.v(TAG, "onPictureProcessingCompleted() - [$id] completed, waiting for content uri or file info. ${picturePocessingInfoMap.size} on-going processing")
        } else {
            // With picture and file data both present, the entry is dropped and its image
            // released.
            info.picture?.release()
            picturePocessingInfoMap.remove(id)
            Log.v(TAG, "onPictureProcessingCompleted() - [$id] completed, ${picturePocessingInfoMap.size} on-going processing")
        }
        Log.w(TAG, "onPictureProcessingCompleted() - ID: [$id], result: $resultCode")
        if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
            dumpPictureProcessingInfo()
    }

    // Called when picture processing created by service.
    @AccessOnDependencyThread
    internal fun onPictureProcessingCreated(id: String) {
        // A new ID gets an empty entry with no timeout. If an entry already exists, for instance
        // created by an earlier save, its processed picture wait restarts.
        if (!picturePocessingInfoMap.containsKey(id)) { // add new info
            val info = PictureProcessingInfo(id)
            picturePocessingInfoMap[id] = info
            Log.v(TAG, "onPictureProcessingCreated() - ID: [$id], ${picturePocessingInfoMap.size} on-going processing")
        } else {
            val info = picturePocessingInfoMap[id]
            if (info != null) {
                // timeout handler
                info.processedPictureTimeoutOperation.reschedule(FEATURE_TIMEOUT_WAITING_FOR_PROCESSED_PICTURE.getLong(TIMEOUT_WAITING_FOR_PROCESSED_PICTURE))
                Log.v(TAG, "onPictureProcessingCreated() - ID: [$id] processing info already created, ${picturePocessingInfoMap.size} on-going processing")
            } else
                Log.e(TAG, "onPictureProcessingCreated() - ID: [${id}] processing info not found")
        }
        if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
            dumpPictureProcessingInfo()
    }

    // Called when picture processing service has been connected.
    @AccessOnDependencyThread
    private fun onPictureProcessServiceConnected(service: IPictureProcessingService) {
        // Registration is posted to picProcThread rather than run inline; a post result of 0 is
        // treated as a failure to queue it.
        if (picProcThread.dispatcher.post {
            try {
                Log.v(TAG, "onPictureProcessServiceConnected() - Register call-back")
                service.registerCallback(picProcCallback)
            } catch (e: Throwable) {
                Log.e(TAG, "onPictureProcessServiceConnected() - Failed to register call-back", e)
            }
        } == 0L)
            Log.e(TAG, "onPictureProcessServiceConnected() - Failed to post action")
    }

    // Called when picture processing service has been disconnected.
    @AccessOnDependencyThread
    private fun onPictureProcessServiceDisconnected() {
        Log.w(TAG, "onPictureProcessServiceDisconnected()")

        // remove temporary media file record
        if(temporaryContentUris.isNotEmpty()) {
            // Every temporary marking is dropped when the service goes away, so later latest-media
            // results are published as ordinary media.
            temporaryContentUris.forEach {
                Log.w(TAG, "onPictureProcessServiceDisconnected() - Remove temporary content URI: $it")
            }
            temporaryContentUris.clear()
        }
    }

    // Called when timeout waiting for processed picture.
    internal fun onTimeoutWaitingForProcessedPicture(id: String) {
        // Fires when no processed picture arrived in time. The entry is removed, its image
        // released and its URI unmarked as temporary, and the saved unprocessed picture is deleted
        // on the media store thread. If the entry is already gone, nothing happens.
        picturePocessingInfoMap.remove(id)?.run {
            picture?.release()
            contentUri?.let {
                if (temporaryContentUris.remove(it) && FEATURE_TRACE_TEMPORARY_MEDIA.isTrue)
                    Log.t(TAG, "onTimeoutWaitingForProcessedPicture() - Un-mark $it as temporary media")
            }
            mediaStoreThread.dispatcher.post<PictureProcessingInfo, Unit>(DispatcherPriority.SEND, this) { deleteUnprocessedPicture(it) }
            Log.e(TAG, "onTimeoutWaitingForProcessedPicture() - Timeout waiting for [$id], ${picturePocessingInfoMap.size} on-going processing")
            if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
                dumpPictureProcessingInfo()
        }
    }

    // Called when timeout waiting for task to replace picture.
    internal fun onTimeoutWaitingForReplacingPictureTask(id: String) {
        // Fires when a delivered picture was not used for a replacement in time. Unlike the other
        // timeout it leaves the saved file in place, and it logs even when no entry was left to
        // remove.
        picturePocessingInfoMap.remove(id)?.run {
            picture?.release()
            contentUri?.let {
                if (temporaryContentUris.remove(it) && FEATURE_TRACE_TEMPORARY_MEDIA.isTrue)
                    Log.t(TAG, "onTimeoutWaitingForReplacingPictureTask() - Un-mark $it as temporary media")
            }
        }
        Log.e(TAG, "onTimeoutWaitingForReplacingPictureTask() - Timeout waiting for [$id] to replace, ${picturePocessingInfoMap.size} on-going processing")
        if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
            dumpPictureProcessingInfo()
    }

    // Query latest media information from MediaStore.
    @AccessOnWorkerThread
    internal fun queryLatestMediaInfo() {
        // Runs on mediaStoreThread. It finds the newest camera image and video visible in the
        // gallery, swaps a burst member for its cover, counts today's captures and picks one of
        // image or video. The result is always posted; latestInfo is assigned only at the end, so
        // after an exception it is posted as null.
        Log.d(TAG, "queryLatestMediaInfo()")
        var latestInfo: MediaInfo? = null
        var latestImageInfo: MediaStoreMediaInfo? = null
        var latestVideoInfo: MediaStoreMediaInfo? = null
        var todayCount: Int? = null
        try {
            val contentResolver = globalContext.contentResolver

            // query latest image
            val mediaImageUri = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) { MediaStore.Images.Media.EXTERNAL_CONTENT_URI } else { MediaStore.setIncludePending(MediaStore.Images.Media.EXTERNAL_CONTENT_URI) }
            // Before API 30, pending items are included through setIncludePending on the URI; from
            // API 30 they are included through QUERY_ARG_MATCH_PENDING in the query bundle.
            val mediaVideoUri = if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) { MediaStore.Video.Media.EXTERNAL_CONTENT_URI } else { MediaStore.setIncludePending(MediaStore.Video.Media.EXTERNAL_CONTENT_URI) }
            // Only rows whose relative path starts with DCIM/Camera/ are considered, newest taken
            // first; the image bundle is later mutated for the burst queries.
            var latestImageQueryArgs = Bundle().apply { putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.Images.Media.RELATIVE_PATH} LIKE 'DCIM/Camera/%'")
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MEDIA_STORE_QUERY_SORT_ORDER)
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                    putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
                }
            }
            var latestVideoQueryArgs = Bundle().apply { putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${MediaStore.Video.Media.RELATIVE_PATH} LIKE 'DCIM/Camera/%'")
                putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, MEDIA_STORE_QUERY_SORT_ORDER)
                if (Build.VERSION.SDK_INT>=Build.VERSION_CODES.R) {
                    putInt(MediaStore.QUERY_ARG_MATCH_PENDING, MediaStore.MATCH_INCLUDE)
                }
            }

            // The client is acquired for the images collection, but the query uses mediaImageUri,
            // which before API 30 carries the include-pending flag.
            contentResolver.acquireUnstableContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)?.use { provider ->
                val cursor = provider.query(mediaImageUri, MediaStoreMediaInfo.COLUMNS_ALL, latestImageQueryArgs, null)
                cursor?.use { c->
                    // check visibility in gallery
                    latestImageInfo = if (isVisibleInGallery(c, MediaType.PHOTO))
                        // Built from the row isVisibleInGallery stopped on, which need not be the
                        // cursor's first row.
                        MediaStoreMediaInfo(MediaType.PHOTO, c, null, null)
                    else null
                }

                // query burst image
                latestImageInfo?.let { imageInfo ->
                    val groupId = imageInfo.displayName?.tryExtractBurstGroupId()
                    // When tryExtractBurstGroupId yields a group ID from the display name, a burst
                    // lookup starts, restricted to names beginning with that ID.
                    if (!TextUtils.isEmpty(groupId)) {
                        val createBurstCoverInfo = { c: Cursor -> MediaStoreMediaInfo(MediaType.PHOTO, c, null, null) }

                        // query
                        latestImageQueryArgs.putString(ContentResolver.QUERY_ARG_SQL_SELECTION, "${latestImageQueryArgs.getString(ContentResolver.QUERY_ARG_SQL_SELECTION)} AND ${MediaStore.Images.Media.DISPLAY_NAME} LIKE '$groupId%'")
                        // The first query takes the row with the highest _ID and uses it only if
                        // its own name yields no group ID. The fallback takes the largest file in
                        // the group, or the latest image itself if that query returns no rows.
                        latestImageQueryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "${MediaStore.MediaColumns._ID} DESC")
                        var burstCoverImageInfo: MediaStoreMediaInfo? = null
                        // find first one without burst group ID
                        provider.query(mediaImageUri, MediaStoreMediaInfo.COLUMNS_ALL, latestImageQueryArgs, null)?.use { c ->
                            if (c.moveToNext() && c.getString(c.getColumnIndex(MediaStore.Images.Media.DISPLAY_NAME)).tryExtractBurstGroupId() == null)
                                burstCoverImageInfo = createBurstCoverInfo(c)
                        }
                        if (burstCoverImageInfo == null) { // find the largest one if that not found
                            latestImageQueryArgs.putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "${MediaStore.MediaColumns.SIZE} DESC")
                            provider.query(mediaImageUri, MediaStoreMediaInfo.COLUMNS_ALL, latestImageQueryArgs, null)?.use { c ->
                                // use self if that not found
                                burstCoverImageInfo = if (c.moveToNext()) createBurstCoverInfo(c) else imageInfo
                            }
                        }
                        // burstCoverImageInfo stays null only when the first query finds no usable
                        // row and the fallback query returns no cursor; the latest image is then
                        // kept.
                        if (burstCoverImageInfo == null)
                            Log.w(TAG, "queryLatestMediaInfo() - Failed to query burst image")
                        else
                            latestImageInfo = burstCoverImageInfo
                    }
                }

                if (latestImageInfo == null)
                    Log.w(TAG, "queryLatestMediaInfo() - Failed to query image")
            }
            Log.v(TAG, "queryLatestMediaInfo() - Latest image: $latestImageInfo")

            // query latest video
            contentResolver.acquireUnstableContentProviderClient(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)?.use { provider ->
                val cursor = provider.query(mediaVideoUri, MediaStoreMediaInfo.COLUMNS_ALL, latestVideoQueryArgs, null)
                cursor?.use { c ->
                    // check visibility in gallery
                    latestVideoInfo = if (isVisibleInGallery(c, MediaType.VIDEO))
                        MediaStoreMediaInfo(MediaType.VIDEO, c, null, null)
                    else null

                }
                if (latestVideoInfo == null)
                    Log.w(TAG, "queryLatestMediaInfo() - Failed to query video")
            }
            Log.v(TAG, "queryLatestMediaInfo() - Latest video: $latestVideoInfo")

            // count today's images and videos (86400000 ms per day)
            val currentTime = System.currentTimeMillis()
            // Floors the current time to local midnight, and the window runs from there for
            // exactly 86400000 ms.
            val todayTimeMilliSec = currentTime - ((currentTime + TimeZone.getDefault().getOffset(currentTime)) % 86400000L)
            // Example: at local 10:00 the remainder is 36,000,000 ms, so todayTimeMilliSec is
            // local midnight, and the filter takes non-pending camera items taken from then until
            // the next local midnight.
            val queryFilter = "is_pending=0 AND ${MediaStore.MediaColumns.RELATIVE_PATH} LIKE 'DCIM/Camera/%' AND ${MediaStore.MediaColumns.DATE_TAKEN} >= $todayTimeMilliSec AND ${MediaStore.MediaColumns.DATE_TAKEN} < ${todayTimeMilliSec + 86400000L}"
            var imageCount: Int? = null
            // The counts use the plain collection URI with is_pending=0, so pending items are left
            // out of today's count, unlike in the latest-item query.
            contentResolver.acquireUnstableContentProviderClient(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)?.use { provider ->
                provider.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, MediaStoreMediaInfo.COLUMNS_MIN, queryFilter, null, MEDIA_STORE_QUERY_SORT_ORDER)?.use { c -> imageCount = c.count } ?: let { Log.w(TAG, "queryLatestMediaInfo() - Failed to query image") } }
            var videoCount: Int? = null
            contentResolver.acquireUnstableContentProviderClient(MediaStore.Video.Media.EXTERNAL_CONTENT_URI)?.use { provider ->
                provider.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, MediaStoreMediaInfo.COLUMNS_MIN, queryFilter, null, MEDIA_STORE_QUERY_SORT_ORDER)?.use { c -> videoCount = c.count } ?: let { Log.w(TAG, "queryLatestMediaInfo() - Failed to query image") } }
            // Example: 3 images and no video cursor give 3, 3 images and 2 videos give 5, and no
            // cursor on either side gives null.
            todayCount = if (imageCount != null && videoCount == null)
                imageCount
            else if (imageCount == null && videoCount != null)
                videoCount
            else if (imageCount != null && videoCount != null)
                imageCount!!.plus(videoCount!!)
            else
                null
            Log.v(TAG, "queryLatestMediaInfo() - today image count: $imageCount , video count : $videoCount , today time milli sec :$todayTimeMilliSec")

            // When both exist, the video is chosen if compareByTakenTime of the image against it
            // is positive, otherwise the image; with only one, that one is used.
            latestInfo = latestImageInfo?.let { imageInfo -> latestVideoInfo?.let { videoInfo -> if (imageInfo.compareByTakenTime(videoInfo) > 0) videoInfo else imageInfo } ?: imageInfo } ?: latestVideoInfo
        } catch (ex: Throwable) {
            Log.e(TAG, "queryLatestMediaInfo() - Failed to query", ex)
        }
        // The result goes back through dispatcher.post, so onLatestMediaInfoQueried updates
        // properties on the dependency thread even after a failed query.
        dispatcher.post(latestInfo, todayCount) { mediaInfo: MediaInfo?, count: Int? -> onLatestMediaInfoQueried(mediaInfo, count) }
    }

    // Replace picture by processed one.
    @AccessOnDependencyThread
    private fun replaceByProcessedPicture(info: PictureProcessingInfo): Boolean {
        // cancel waiting task
        info.replacePictureTimeoutOperation.cancel()

        // check information
        val picture = info.picture ?: let {
            // The replace timeout is already cancelled at this point; while picture, URI, path or
            // storage is missing, this returns false and leaves the entry in the map.
            Log.w(TAG, "replaceByProcessedPicture() - No processed picture for [${info.id}]")
            return@replaceByProcessedPicture false
        }
        val contentUri = info.contentUri
        val filePath = info.filePath
        if (contentUri == null || filePath == null) {
            Log.w(TAG, "replaceByProcessedPicture() - No content uri or file path for [${info.id}]")
            return@replaceByProcessedPicture false
        }
        val storage = info.storage ?: let {
            Log.w(TAG, "replaceByProcessedPicture() - No file storage for [${info.id}]")
            return@replaceByProcessedPicture false
        }

        // remove from map
        picturePocessingInfoMap.remove(info.id) ?: let {
            // The entry leaves the map before the new save starts, so later service callbacks or
            // timeouts for this ID find nothing.
            Log.w(TAG, "replaceByProcessedPicture() - Unknown processing [${info.id}]")
            picture.release()
            return@replaceByProcessedPicture false
        }

        // replace
        Log.d(TAG, "replaceByProcessedPicture() - Replace picture for [${info.id}], file path is '$filePath'. ${picturePocessingInfoMap.size} on-going processing")
        if (FEATURE_TRACE_PIC_PROC_INFO.isTrue)
            dumpPictureProcessingInfo()

        if (FEATURE_SKIP_REPLACING_PROCESSED_PICTURE.isFalse) {
            // The processed picture is saved as a new ProcessedPictureSavingTask over the same
            // file path and content URI through saveMedia, so it passes through the same queues
            // and events as any other save.
            if (saveMedia(ProcessedPictureSavingTask(get(Component.PROP_OWNER) as OnePlusCameraApp, this, storage, picture, filePath, contentUri, info.captureTime, info.captureSummary)).isInvalid) {
                Log.e(TAG, "replaceByProcessedPicture() - Failed to save picture for [${info.id}]")
                return false
            }
        } else
            Log.w(TAG, "replaceByProcessedPicture() - Skip replacing")
        // Reached after the saving task was accepted or replacement was skipped; the manager's own
        // reference is released here.
        picture.release()
        return true
    }

    // Save media to storage.
    @AccessOnDependencyThread
    override fun saveMedia(task: MediaSavingTask): Handle {
        // check state
        verifyAccess()
        // verifyAccess requires the dependency thread, and the component must be running or
        // initializing. A duplicate task yields Handle.INVALID without touching its existing
        // handle.
        if (!isRunningOrInitializing)
            return Handle.INVALID

        // attach
        if (!attach(task)) {
            Log.e(TAG, "saveMedia() - Duplicate task $task")
            return Handle.INVALID
        }

        // create handle
        val handle = MediaSavingTaskHandle(task)
        val tracingSavingEnabled = isTracingSavingEnabled()
        // Stored before acting on the state, so state callbacks fired during task.prepare()
        // already find the handle.
        savingHandles[task] = handle

        // process task
        val result = when (task.state) {
            // saving by task
            MediaSavingTask.State.INITIALIZING -> {
                // A task still INITIALIZING is started with prepare(); its later READY_FOR_ states
                // arrive through onMediaSavingTaskStateChanged and queue it there.
                if (task.prepare()) {
                    if (tracingSavingEnabled)
                        Log.d(TAG, "saveMedia() - Start preparing $task")
                    handle
                }
                else {
                    Log.e(TAG, "saveMedia() - Failed to start preparing $task")
                    savingHandles.remove(task)
                    detach(task)
                    Handle.INVALID
                }
            }
            // Tasks already inside a stage just get a handle; the end of that stage is caught by
            // the state callback.
            MediaSavingTask.State.PREPARING -> { // Do nothing, wait for preparing
                if (tracingSavingEnabled)
                    Log.d(TAG, "saveMedia() - Skip preparing $task")
                handle
            }
            MediaSavingTask.State.WAITING_FOR_WRITING_DATA,
            MediaSavingTask.State.WRITING_DATA -> {
                if (tracingSavingEnabled)
                    Log.d(TAG, "saveMedia() - Waiting for writing media data by $task")
                handle
            }
            MediaSavingTask.State.WAITING_FOR_UPDATING_MEDIA_STORE,
            MediaSavingTask.State.UPDATING_MEDIA_STORE -> { // Do nothing, wait for updating media store
                if (tracingSavingEnabled)
                    Log.d(TAG, "saveMedia() - Waiting for updating media store by $task")
                handle
            }
            // A task handed over already ready is queued here directly, as the state callback
            // would have queued it.
            MediaSavingTask.State.READY_FOR_UPDATING_MEDIA_STORE -> {
                readyForUpdatingMediaStoreTasks.addLast(task)
                updateMediaStoreOperation.schedule()
                if (tracingSavingEnabled)
                    Log.d(TAG, "saveMedia() - Enqueue $task to updating media store queue, queue size: ${readyForUpdatingMediaStoreTasks.size}")
                // Here the task is queued and its handle is returned, so the start event is raised.
                handle
            }
            MediaSavingTask.State.READY_FOR_WRITING_DATA -> {
                readyForWritingDataTasks.addLast(task)
                writeMediaDataOperation.schedule()
                if (tracingSavingEnabled)
                    Log.d(TAG, "saveMedia() - Enqueue $task to writing media data queue, queue size: ${readyForWritingDataTasks.size}")
                handle
            }
            else -> {
                // Any other state, including terminal ones, undoes the attach and the handle entry
                // and returns Handle.INVALID.
                Log.e(TAG, "saveMedia() - Invalid task state: ${task.state}")
                savingHandles.remove(task)
                detach(task)
                Handle.INVALID
            }
        }

        // notify
        if (result.isValid)
            // EVENT_MEDIA_SAVING_STARTED is raised only for a valid handle, after the task has
            // been prepared or queued.
            raise(FileManager.EVENT_MEDIA_SAVING_STARTED, MediaSavingTaskEventArgs(task))
        return result
    }

    // Unlock Content URI
    @ThreadSafe
    private fun unlockContentUri(handle : ContentUriLockHandle) {
        synchronized(lockedContentUris) {
            // Only an actual removal wakes waiters; notifyAll wakes every waiter because they may
            // be waiting on different URIs.
            if (lockedContentUris.remove(handle.contentUri)) {
                if (FEATURE_TRACE_CONTENT_URI_LOCK.isTrue)
                    Log.t(TAG, "unlockContentUri() - Unlock ${handle.contentUri}")
                (lockedContentUris as Object).notifyAll()
            }
        }
    }

    // Update latest media information.
    @AccessOnDependencyThread
    override fun updateLatestMediaInfo(flags: Int): Boolean {
        // check state
        verifyAccess()
        if (!isRunningOrInitializing)
            return false
        // Returns whether the query was scheduled; the query itself runs later on
        // mediaStoreThread.
        return queryLatestMediaInfoOperation.schedule()
    }

    // Update media store.
    @AccessOnDependencyThread
    private fun updateMediaStore() {
        // check state
        if (updatingMediaStoreTask != null)
            // One media store update at a time: while a task holds the slot this returns, and it
            // is rescheduled when that task leaves UPDATING_MEDIA_STORE.
            return

        // get first task
        val tracingSavingEnabled = isTracingSavingEnabled()
        while (true) {
            // An empty queue clears PROP_IS_UPDATING_MEDIA_STORE and ends the loop.
            val task = readyForUpdatingMediaStoreTasks.pollFirst() ?: let {
                if (tracingSavingEnabled)
                    Log.d(TAG, "updateMediaStore() - No more media store updating needed")
                setReadOnly(FileManager.PROP_IS_UPDATING_MEDIA_STORE, false)
                return@updateMediaStore
            }
            // Tasks that fail to start are failed one after another until one starts or the queue
            // empties. Each failure completes its handle, raises EVENT_MEDIA_SAVING_FAILED and
            // releases the task without going through onMediaSavingCompleted.
            if (task.updateMediaStore()) {
                if (tracingSavingEnabled)
                    Log.d(TAG, "updateMediaStore() - Start updating media store by $task")
                updatingMediaStoreTask = task
                setReadOnly(FileManager.PROP_IS_UPDATING_MEDIA_STORE, true)
                break
            }
            Log.e(TAG, "updateMediaStore() - Failed to start updating media store by $task")
            detach(task)
            val handle = savingHandles.remove(task)
            handle?.let {
                it.complete()
                raise(FileManager.EVENT_MEDIA_SAVING_FAILED, MediaSavingTaskEventArgs(task))
            }
            task.release()
        }
    }

    // Update file storage volume list when storage state changed.
    @AccessOnDependencyThread
    private fun updateStorageVolume() {
        // Rebuilds PROP_EXTERNAL_STORAGE_LIST from the StorageManager volumes; any exception,
        // including one from the reflective getPath call, leaves the previous list in place.
        try {
            val sm = storageManager ?: let {
                Log.e(TAG, "updateStorageVolume() - StorageManager is null")
                return@updateStorageVolume
            }
            val volumes = sm.storageVolumes
            val list = ArrayList<Storage>()
            for (sv in volumes) {
                val desc = sv.getDescription(globalContext)
                var path: String? = null
                var storageType: Storage.Type = Storage.Type.UNKNOWN
                // The primary volume maps to INTERNAL. A removable volume maps to USB when its
                // description contains "usb" in lowercase, and to SD_CARD otherwise. Other volumes
                // stay UNKNOWN, and only SD_CARD volumes get a path.
                if (sv.isPrimary) {
                    storageType = Storage.Type.INTERNAL
                    path = Environment.getExternalStorageDirectory().absolutePath
                } else if (sv.isRemovable) {
                    if(desc!=null && desc.contains("usb")){
                        storageType = Storage.Type.USB
                    } else {
                        storageType = Storage.Type.SD_CARD
                        path = sv.javaClass.getMethod("getPath").invoke(sv) as String
                    }
                }
                // Only mounted SD_CARD volumes enter the list, so internal and USB storage never
                // appear in it; each new entry has invalidateReadyState called on creation.
                if (sv.state == Environment.MEDIA_MOUNTED) {
                    Log.d(TAG, "updateStorageVolume() - find Storage path: $path, type: $storageType, decrip: $desc")
                    if (storageType == Storage.Type.SD_CARD) {
                        val storage = FileSystemStorage(storageType, File(path))
                        storage.invalidateReadyState()
                        list.add(storage)
                    }
                }
            }
            setReadOnly(FileManager.PROP_EXTERNAL_STORAGE_LIST, list)
        }  catch(e: Throwable) {
            Log.e(TAG, "updateStorageVolume", e)
        }
    }

    // Write media data of task to storage.
    @AccessOnDependencyThread
    private fun writeMediaData() {
        // check state
        if (writingMediaDataTask != null) {
            // While a write is running, pending media store updates are still scheduled, since
            // that stage has its own slot.
            if (!readyForUpdatingMediaStoreTasks.isEmpty())
                updateMediaStoreOperation.schedule()
            return
        }

        // get first task
        val tracingSavingEnabled = isTracingSavingEnabled()
        while (true) {
            // Draining the write queue also schedules the media store stage if it has work, and
            // clears PROP_IS_WRITING_MEDIA_DATA.
            val task = readyForWritingDataTasks.pollFirst() ?: let {
                if (tracingSavingEnabled) {
                    Log.d(TAG, "writeMediaData() - No more media data to write")
                    if (!readyForUpdatingMediaStoreTasks.isEmpty())
                        Log.d(TAG, "writeMediaData() - Schedule updating media store")
                }
                if (!readyForUpdatingMediaStoreTasks.isEmpty())
                    updateMediaStoreOperation.schedule()
                setReadOnly(FileManager.PROP_IS_WRITING_MEDIA_DATA, false)
                return@writeMediaData
            }
            // A task that starts writing claims the slot and ends the loop; a task that fails to
            // start is failed as in updateMediaStore, and the next task is tried.
            if (task.writeData()) {
                if (tracingSavingEnabled)
                    Log.d(TAG, "writeMediaData() - Start writing media data by $task")
                writingMediaDataTask = task
                setReadOnly(FileManager.PROP_IS_WRITING_MEDIA_DATA, true)
                break
            }
            Log.e(TAG, "writeMediaData() - Failed to start writing media data by $task")
            detach(task)
            val handle = savingHandles.remove(task)
            handle?.let {
                it.complete()
                raise(FileManager.EVENT_MEDIA_SAVING_FAILED, MediaSavingTaskEventArgs(task))
            }
            task.release()
        }
    }

}
