package com.ixlalor.camera

import android.os.Bundle
import com.ixlalor.base.Handle
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.MediaType
import kotlin.math.roundToInt

/**
 * Information about capture process.
 * @property camera Camera which starts capturing.
 * @property mediaType Media type of captured content.
 * @property captureMode Capture mode which starts capturing if any.
 * @property captureTime Capture time in millisecond since 1970.1.1 UTC.
 */
abstract class CaptureHandle(name: String, val mediaType: MediaType, val camera: Camera, captureTime: Long = 0L): Handle(name) {


    // Public properties.
    open val captureTime: Long = if (captureTime > 0) captureTime else System.currentTimeMillis()
    abstract val captureMode: CaptureMode?
    val extras = Bundle()
    /**
     * Built as "Capture-" plus the capture time, a dash and four random lowercase letters, so two
     * handles made in the same millisecond can share an id.
     */
    val id: String

    // Constructor.
    init {
        val sb = StringBuilder()
        sb.append("Capture-")
        sb.append(this.captureTime)
        sb.append('-')
        for (i in 1..4)
            // 97 plus a rounded value in 0..25 gives 'a'..'z', with 'a' and 'z' coming up about
            // half as often as the other letters.
            sb.append((97 + (Math.random() * 25.0).roundToInt()).toChar())
        this.id = sb.toString()
    }


    // To string.
    override fun toString() = "[$id, $mediaType]"
}
