package com.ixlalor.gallery2.media

import com.ixlalor.base.BaseApplication
import com.ixlalor.base.EventHandler
import com.ixlalor.base.Handle
import com.ixlalor.base.UniqueCallbackScheduler
import com.ixlalor.gallery2.ListChangeEventArgs

/**
 * Handle for [waitForMedia] operation.
 */
internal class WaitForMediaHandle(val mediaList: MediaList, var timeoutMillis: Long, private val callback: (Media?, Int) -> Unit) : Handle("WaitForMedia") {

    /**
     * Close this handle asynchronously.
     */
    private fun closeAsync() {
        // Closing is posted rather than done inline so handlers are not removed from the list
        // while it is still dispatching the add event.
        val r = Runnable { Handle.close(this) }
        // Falls back to the application handler when the list has no handler or posting fails.
        if (mediaList.handler?.postAtFrontOfQueue(r) != true)
            BaseApplication.current().handler.postAtFrontOfQueue(r)
    }

    // Called when closing.
    override fun onClose(flags: Int) {
        // set state
        isCompleted = true;

        // cancel media obtain
        mediaObtainHandle = close(mediaObtainHandle)

        // cancel timeout
        timeoutScheduler.cancel()

        // cancel waiting for media
        mediaAddedHandler?.let { mediaList.removeHandler(MediaList.EVENT_MEDIA_ADDED, it) }
    }

    // Perform callback.
    fun performCallback(media: Media?, mediaIndex: Int) {
        // The completed flag makes the callback run at most once, even if a timeout and a matching
        // add race.
        if (!isCompleted) {
            // Closing is queued before the callback runs, so a callback that closes the handle
            // itself finds it still open.
            this.closeAsync()
            this.callback(media, mediaIndex)
        }
    }

    // Flag for calling callback.
    var isCompleted = false

    // Handler for waiting for media added to list.
    var mediaAddedHandler: EventHandler<ListChangeEventArgs>? = null

    // Handle for obtianing media.
    var mediaObtainHandle: Handle? = null

    // Scheduler for media wait timeout.
    var timeoutScheduler = UniqueCallbackScheduler(Runnable {
        // cancel media obtain/wait
        performCallback(null, -1)
    })
}
