/*
 * Factory giving each caller its own empty concurrent deque of preview images.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import com.ixlalor.camera.next.media.Image

import java.util.concurrent.ConcurrentLinkedDeque

private val NewPreviewFrameQueue: () -> ConcurrentLinkedDeque<Image> = {
    ConcurrentLinkedDeque<Image>()
}
