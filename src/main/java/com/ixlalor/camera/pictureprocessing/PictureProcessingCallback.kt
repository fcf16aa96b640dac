package com.ixlalor.camera.pictureprocessing

import android.os.Bundle
import com.ixlalor.camera.next.media.SharedMemoryImage

/**
 * Callback from picture processing service.
 */
internal abstract class PictureProcessingCallback: IPictureProcessingCallback.Stub() {

    /**
     * Assigned once at construction and never changed, so the ID stays stable for the life of the
     * object.
     */
    private val _id: String

    /**
     * Initialize new [PictureProcessingCallback] instance.
     */
    init {
        // The lock makes the read and increment atomic; @Volatile alone would not stop two
        // callbacks built at once from getting the same ID. IDs start at "CB-1" and are unique
        // only within this process.
        synchronized(Companion.idLock) {
            _id = "CB-${Companion.nextId++}"
        }
    }

    /**
     * Get unique ID of this callback object in current application process.
     */
    final override fun getId(): String = _id

    /**
     * Called when asynchronous picture processing completed.
     * The implementation from [PictureProcessingCallback] will release the [SharedMemoryImage]
     * if necessary.
     *
     * @param id Client-specified task ID.
     * @param picture Processed picture.
     * @param extras Result data.
     */
    override fun onPictureProcessed(id: String?, picture: SharedMemoryImage?, extras: Bundle?) {
        // Subclasses that override this must either call super or release the picture themselves,
        // or the shared memory will not be freed.
        picture?.release()
    }

    /**
     * These callbacks do nothing by default, so subclasses only override the events they handle.
     */
    override fun onCaptureParamsDecisionCompleted(id: String?, result: Int, data: Bundle?, tag: Bundle?) {}

    override fun onProcessingCompleted(id: String?, result: Int, extras: Bundle?) {}

    override fun onProcessingCreated(id: String?, extras: Bundle?) {}

    //---------------------------------------------------------------------------------------------
    // STATIC AREA
    //---------------------------------------------------------------------------------------------

    companion object {
        /** ID lock */
        private val idLock = Any()
        /** Next ID */
        @Volatile private var nextId = 1
    }
}
