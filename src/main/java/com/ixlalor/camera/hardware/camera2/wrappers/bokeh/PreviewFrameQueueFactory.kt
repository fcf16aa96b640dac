/*
 * Supplies a new, empty thread-safe deque of preview images on each call.
 */
package com.ixlalor.camera.hardware.camera2.wrappers.bokeh

import com.ixlalor.camera.next.media.Image
import java.util.concurrent.ConcurrentLinkedDeque
import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.Lambda

/**
 * Shared factory creating a new preview frame queue.
 */
internal object PreviewFrameQueueFactory : Lambda<ConcurrentLinkedDeque<Image>>(0), Function0<ConcurrentLinkedDeque<Image>> {
    /**
     * A fresh deque per call keeps callers from sharing one queue.
     */
    override fun invoke(): ConcurrentLinkedDeque<Image> = ConcurrentLinkedDeque<Image>()
}
