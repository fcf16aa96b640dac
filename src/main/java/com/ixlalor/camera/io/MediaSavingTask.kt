package com.ixlalor.camera.io

import android.net.Uri
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.CaptureHandle
import com.ixlalor.util.Feature

/**
 * One unit of media saving work, driven through prepare, writeData and updateMediaStore. Progress
 * is reported through PROP_STATE, which starts at INITIALIZING, and PROP_MEDIA_SIZE_IN_BYTES,
 * which stays at -1 until the written size is known. Members marked ThreadSafe may be read from
 * any thread, while contentUri, filePath and the step methods belong to the dependency thread.
 */
interface MediaSavingTask : BaseObject {
    /**
     * The two features gate optional performance profiling and state tracing. The defaults here
     * define what a freshly created task reports before any step has run.
     */
    companion object {
        /** Enable performance profiling */
        val FEATURE_PROFILE_PERFORMANCE = Feature.create("Profiling.MediaSavingTaskPerformance")
        /** Trace state changing */
        val FEATURE_TRACE_STATE = Feature.create("Tracing.MediaSavingTaskState")

        /** Media size in bytes */
        val PROP_MEDIA_SIZE_IN_BYTES = PropertyKey<Long>("MediaSizeInBytes", Long::class.java, MediaSavingTask::class.java, -1L)
        /** Task state */
        val PROP_STATE = PropertyKey<State>("State", State::class.java, MediaSavingTask::class.java, State.INITIALIZING)
    }


    /**
     * Cancel task execution.
     * @return True if cancellation will be operated, false otherwise.
     */
    @AccessOnDependencyThread
    fun cancel(): Boolean


    /** Capture handle of this task */
    @ThreadSafe
    val captureHandle: CaptureHandle?


    /** Read-only content URI of captured media */
    @AccessOnDependencyThread
    val contentUri: Uri?


    /** Absolute path of file */
    @AccessOnDependencyThread
    val filePath: String?


    /** Index of media */
    @ThreadSafe
    val mediaIndex:Int


    /** Storage of captured media */
    @ThreadSafe
    val storage: Storage


    /** Whether task is used to save RAW photo or not */
    @ThreadSafe
    val isRaw: Boolean


    /** Whether task in service mode or not */
    @ThreadSafe
    val isServiceMode: Boolean


    /** Whether task is used to save temporary photo or not */
    @ThreadSafe
    val isTemporaryMedia: Boolean


    /** Prepare for saving data */
    @AccessOnDependencyThread
    fun prepare():Boolean


    /**
     * Update media store.
     */
    @AccessOnDependencyThread
    fun updateMediaStore(): Boolean


    /**
     * Write media data to file.
     */
    @AccessOnDependencyThread
    fun writeData(): Boolean


    /** State of saving task */
    enum class State {
        /** Initializing task */
        INITIALIZING,

        /** Preparing for writing data */
        PREPARING,

        /** Ready for writing data */
        READY_FOR_WRITING_DATA,

        /** Waiting for writing data */
        WAITING_FOR_WRITING_DATA,

        /** Writing data */
        WRITING_DATA,

        /** Ready for updating media store */
        READY_FOR_UPDATING_MEDIA_STORE,

        /** Waiting for updating media store */
        WAITING_FOR_UPDATING_MEDIA_STORE,

        /** Updating media store */
        UPDATING_MEDIA_STORE,

        /** Completed internal data saving task */
        COMPLETED,

        /** Task is going to be cancelled */
        CANCELLING,

        /** Task has been cancelled */
        CANCELLED,

        /** Error of saving media */
        ERROR,
    }
}


/**
 * Check whether cancellation is required or not.
 * @return True if cancellation is required, false otherwise.
 */
@ThreadSafe
val MediaSavingTask.isCancelling: Boolean get() = (this[MediaSavingTask.PROP_STATE] == MediaSavingTask.State.CANCELLING)


/**
 * Check whether task completed or not.
 */
val MediaSavingTask.isCompleted: Boolean get() = (this.state == MediaSavingTask.State.COMPLETED)


/**
 * Get media size in bytes.
 * @return Media size in bytes. -1 means writing data has not been completed yet.
 */
val MediaSavingTask.mediaSizeInBytes: Long get() = this.get(MediaSavingTask.PROP_MEDIA_SIZE_IN_BYTES)


/**
 * Get state of task.
 * @return State of task.
 */
@ThreadSafe
val MediaSavingTask.state: MediaSavingTask.State get() = this.get(MediaSavingTask.PROP_STATE)
