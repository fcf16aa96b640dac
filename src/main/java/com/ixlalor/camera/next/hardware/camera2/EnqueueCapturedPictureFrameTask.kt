/*
 * Enqueues a captured picture frame through Camera2CoreImpl when invoked, stores the boolean
 * outcome in a shared ref, and wakes threads waiting on lock.
 */
package com.ixlalor.camera.next.hardware.camera2

import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.Image

import kotlin.jvm.internal.Ref.BooleanRef

/**
 * Action to enqueue capture picture frame.
 */
class EnqueueCapturedPictureFrameTask(
    private val enqueueResult: BooleanRef,
    private val lock: Any,
    private val camera2Core: Camera2CoreImpl,
    private val params: Camera.CaptureParams,
    private val frame: Image,
    private val flags: Int
) : () -> Unit {

    override fun invoke() {
        // The result is written inside the same synchronized block that notifies, so a waiter that
        // wakes and rechecks under lock sees the stored value.
        synchronized(lock) {
            enqueueResult.element = camera2Core.enqueueCapturedPictureFrame(params, frame, flags)
            (lock as Object).notifyAll()
        }
    }
}
