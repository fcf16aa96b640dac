/*
 * Wraps Camcorder property keys as typed extension properties, each reading or writing one key
 * through get and set. Every writable property carries AccessOnDependencyThread, while the
 * read-only ones are marked ThreadSafe or have no annotation. Callers that change recording
 * settings must follow what that annotation requires.
 */
package com.ixlalor.camera.next.hardware

import android.util.Size

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

@ThreadSafe
val Camcorder.audioFocusGain: Double
    get() = get(Camcorder.PROP_AUDIO_FOCUS_GAIN)

@ThreadSafe
val Camcorder.camcorderState: Camcorder.State
    get() = get(Camcorder.PROP_CAMCORDER_STATE)

@AccessOnDependencyThread
var Camcorder.captureRate: Double
    get() = get(Camcorder.PROP_CAPTURE_RATE)
    set(v) {
        set(Camcorder.PROP_CAPTURE_RATE, v)
    }

@ThreadSafe
val Camcorder.error: Camcorder.Error
    get() = get(Camcorder.PROP_ERROR)

val Camcorder.isAudioZoomActivated: Boolean
    get() = get(Camcorder.PROP_IS_AUDIO_ZOOM_ACTIVATED)

val Camcorder.isChangingFilterAvailable: Boolean
    get() {
        return when (get(Camcorder.PROP_CAMCORDER_STATE)) {
            Camcorder.State.RELEASING,
            Camcorder.State.UNAVAILABLE -> {
                true
            }
            else -> {
                false
            }
        }
    }

@ThreadSafe
val Camcorder.isDisabled: Boolean
    get() = !get(Camcorder.PROP_IS_CAMCORDER_ENABLED)

/**
 * Reads and writes the same key that isDisabled negates, so writing false here makes isDisabled
 * read true.
 */
@AccessOnDependencyThread
var Camcorder.isEnabled: Boolean
    get() = get(Camcorder.PROP_IS_CAMCORDER_ENABLED)
    set(v) {
        set(Camcorder.PROP_IS_CAMCORDER_ENABLED, v)
    }

@AccessOnDependencyThread
var Camcorder.maxDuration: Int
    get() = get(Camcorder.PROP_VIDEO_MAX_DURATION)
    set(v) {
        set(Camcorder.PROP_VIDEO_MAX_DURATION, v)
    }

@AccessOnDependencyThread
var Camcorder.videoFrameRate: Double
    get() = get(Camcorder.PROP_VIDEO_FRAME_RATE)
    set(v) {
        set(Camcorder.PROP_VIDEO_FRAME_RATE, v)
    }

/**
 * The type is nullable, so the camcorder may hold no video size, and callers must handle null
 * before they use the width or height.
 */
@AccessOnDependencyThread
var Camcorder.videoSize: Size?
    get() = get(Camcorder.PROP_VIDEO_SIZE)
    set(v) {
        set(Camcorder.PROP_VIDEO_SIZE, v)
    }
