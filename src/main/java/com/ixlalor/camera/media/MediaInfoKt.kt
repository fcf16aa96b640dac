package com.ixlalor.camera.media

/**
 * Get non-temporary [MediaInfo] wrapper of this data.
 */
fun MediaInfo.asNonTemporary(): MediaInfo = when {
    // Wrapping only when the flag differs avoids stacking wrappers around already matching data.
    isTemporary -> MediaInfoWrapper(this, false)
    else -> this
}

/**
 * Get temporary [MediaInfo] wrapper of this data.
 */
fun MediaInfo.asTemporary(): MediaInfo = when {
    !isTemporary -> MediaInfoWrapper(this, true)
    else -> this
}

/**
 * Order two [MediaInfo] by content URI descending.
 */
fun MediaInfo.compareByContentUri(another: MediaInfo): Int = this.contentUri.compareTo(another.contentUri).let {
    when {
        // Negating gives descending URI order; equal URIs fall back to hash codes, which are also
        // equal, so ties return zero.
        it != 0 -> -it
        else -> this.hashCode().compareTo(another.hashCode())
    }
}

/**
 * Order two [MediaInfo] by taken time.
 */
fun MediaInfo.compareByTakenTime(another: MediaInfo): Int {
    this.takenTime?.let { time ->
        another.takenTime?.let { anotherTime ->
            val offset = anotherTime - time
            // A later taken time sorts first; the subtraction can overflow for far apart values
            // and flip the result.
            when {
                offset < 0 -> return -1
                offset > 0 -> return 1
                else -> {}
            }
        }
    }
    // Missing taken time on either side falls back to content URI order.
    return this.compareByContentUri(another)
}
