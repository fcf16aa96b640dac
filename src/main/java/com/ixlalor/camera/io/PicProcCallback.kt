package com.ixlalor.camera.io

import android.os.Bundle
import com.ixlalor.base.Log
import com.ixlalor.camera.next.media.SharedMemoryImage
import com.ixlalor.camera.pictureprocessing.PictureProcessingCallback

/**
 * Callback which [FileManagerImpl] registers to picture processing service. It runs on the thread
 * of the service and hands each report to the dispatcher of the [FileManagerImpl].
 */
internal class PicProcCallback(private val fileManager: FileManagerImpl) : PictureProcessingCallback() {


    /**
     * TAG is separate from the file manager's own tag, so these logs show they come from the
     * service thread.
     */
    companion object {
        // Constants.
        private const val TAG = "FileManagerImpl.PicProcCallback"
    }


    /**
     * Called when picture has been processed. The [FileManagerImpl] takes the picture.
     */
    override fun onPictureProcessed(id: String?, picture: SharedMemoryImage?, extras: Bundle?) {
        // Without an ID nothing can claim the picture, so it is released here rather than leaked.
        if (id == null) {
            Log.w(TAG, "onPictureProcessed() - No ID")
            picture?.release()
            return
        }
        // On success, ownership of the picture passes to the posted action. post returning 0 means
        // the action will never run, so the picture is released here.
        if (this.fileManager.dispatcher.post { this.fileManager.onPictureProcessed(id, picture) } == 0L) {
            Log.e(TAG, "onPictureProcessed() - Failed to post [$id]")
            picture?.release()
        }
    }


    /**
     * Called when picture processing completed.
     */
    override fun onProcessingCompleted(id: String?, result: Int, extras: Bundle?) {
        if (id == null) {
            Log.w(TAG, "onProcessingCompleted() - No ID")
            return
        }
        // A dropped completion is only logged. Nothing is owned here.
        if (this.fileManager.dispatcher.post { this.fileManager.onPictureProcessingCompleted(id, result) } == 0L)
            Log.e(TAG, "onProcessingCompleted() - Failed to post [$id]")
    }


    /**
     * Called when picture processing created.
     */
    override fun onProcessingCreated(id: String?, extras: Bundle?) {
        if (id == null) {
            Log.w(TAG, "onProcessingCreated() - No ID")
            return
        }
        // A dropped creation notice is only logged. Nothing is owned here.
        if (this.fileManager.dispatcher.post { this.fileManager.onPictureProcessingCreated(id) } == 0L)
            Log.e(TAG, "onProcessingCreated() - Failed to post [$id]")
    }
}
