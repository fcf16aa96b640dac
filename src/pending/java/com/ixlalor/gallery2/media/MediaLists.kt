package com.ixlalor.gallery2.media

import android.net.Uri
import android.os.SystemClock
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.gallery2.ListChangeEventArgs

/**
 * Wait for specific media to be available in [MediaList].
 * @param mediaId ID of media to wait.
 * @param timeoutMillis Timeout to wait for media in millisecond.
 * @param callback Callback to receive result.
 * @return Handle for this request.
 */
fun MediaList.waitForMedia(mediaId: String, timeoutMillis : Long, callback : (media: Media?, index: Int)->Unit) : Handle? {
    // Timeout counts from this point, so time spent obtaining the media is taken off the remaining
    // wait before the list is watched.
    val handle = WaitForMediaHandle(this, timeoutMillis, callback)
    val startTime = SystemClock.elapsedRealtime()
    handle.mediaObtainHandle = MediaUtils.getMedia(mediaId, object : MediaSource.MediaObtainCallback {
        override fun onMediaObtained(source: MediaSource, uri: Uri?, mediaId: String?, media: Media?, extra: Long) {
            // check state
            if (!Handle.isValid(handle))
                return
            // check media
            if (media == null) {
                handle.performCallback(null, -1)
                return
            }
            // reduce timeout
            if (handle.timeoutMillis >= 0) {
                // Example: timeout 5000 with 1200 spent obtaining leaves 3800 for waiting in the
                // list; a negative timeout means no limit and is never reduced.
                handle.timeoutMillis -= (SystemClock.elapsedRealtime() - startTime)
                if (handle.timeoutMillis <= 0) {
                    handle.performCallback(null, -1)
                    return
                }
            }
            // wait for media in list
            waitForMedia(handle, media)
        }
    }, 0)
    // A null result means the media lookup could not start, so no handle is returned and the
    // callback may never run.
    return if (Handle.isValid(handle.mediaObtainHandle)) {
        if (handle.timeoutMillis >= 0)
            // The whole wait is bounded from the start, even while the media is still being
            // obtained.
            handle.timeoutScheduler.reschedule(handler, handle.timeoutMillis)
        handle
    } else
        null
}


/**
 * Wait for specific media to be available in [MediaList].
 * @param media Media to wait.
 * @param timeoutMillis Timeout to wait for media in millisecond.
 * @param callback Callback to receive result.
 * @return Handle for this request.
 */
fun MediaList.waitForMedia(media: Media, timeoutMillis: Long, callback: (media: Media?, index: Int) -> Unit): Handle? {
    val handle = WaitForMediaHandle(this, timeoutMillis, callback)
    waitForMedia(handle, media)
    return handle
}
/**
 * Media is matched by identity, not equality, both in the existing list and in added ranges.
 */
private fun MediaList.waitForMedia(handle: WaitForMediaHandle, media: Media) {
    // find media
    val index = indexOf(media)
    if (index >= 0) {
        handle.performCallback(media, index)
        return
    }

    // wait for media added
    handle.mediaAddedHandler = object : EventHandler<ListChangeEventArgs> {
        override fun onEventReceived(source: EventSource, key: EventKey<ListChangeEventArgs>, e: ListChangeEventArgs) {
            // check each added media
            for (i in e.startIndex..e.endIndex) {
                val addedMedia = get(i)
                if (addedMedia === media) {
                    handle.performCallback(addedMedia, i)
                    break
                }
            }
        }
    }
    if (handle.timeoutMillis >= 0)
        // Rescheduling restarts the timer with whatever time is left, replacing any earlier
        // schedule from the ID-based overload.
        handle.timeoutScheduler.reschedule(handler, handle.timeoutMillis)
    // The handler is registered only when the media is not already present, so an immediate match
    // never leaves a listener behind.
    addHandler(MediaList.EVENT_MEDIA_ADDED, handle.mediaAddedHandler!!)
}


/**
 * Wait for specific media to be available in [MediaList] by file path.
 * @param filePath File path to wait.
 * @param timeoutMillis Timeout to wait for media in millisecond.
 * @param callback Callback to receive result.
 * @return Handle for this request.
 */
fun MediaList.waitForMediaByFilePath(filePath: String, timeoutMillis: Long, callback: (media: Media?, index: Int)->Unit) : Handle? {
    val handle = WaitForMediaHandle(this, timeoutMillis, callback)
    waitForMediaByFilePath(handle, filePath)
    return handle
}
/**
 * The first item whose file path matches wins, for both the initial scan and added ranges.
 */
private fun MediaList.waitForMediaByFilePath(handle: WaitForMediaHandle, filePath: String) {
    // find media
    for (i in 0 until size) {
        val media = this[i]
        if (media.filePath == filePath) {
            handle.performCallback(media, i)
            return
        }
    }

    // wait for media added
    handle.mediaAddedHandler = object : EventHandler<ListChangeEventArgs> {
        override fun onEventReceived(source: EventSource, key: EventKey<ListChangeEventArgs>, e: ListChangeEventArgs) {
            // check each added media
            for (i in e.startIndex..e.endIndex) {
                val addedMedia = get(i)
                if (addedMedia.filePath == filePath) {
                    handle.performCallback(addedMedia, i)
                    break
                }
            }
        }
    }
    if (handle.timeoutMillis >= 0)
        handle.timeoutScheduler.reschedule(handler, handle.timeoutMillis)
    addHandler(MediaList.EVENT_MEDIA_ADDED, handle.mediaAddedHandler!!)
}
