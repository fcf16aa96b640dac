/*
 * Runs on the GL thread when a preview buffer arrives, turning the allocation's latest buffer into
 * a packed RGBA image and handing it to a waiting thread. The lock, the cancelled flag and the
 * frame ref are shared with that waiter. The result is published under the lock, followed by
 * notifyAll, and on cancellation the image is released instead of published.
 */
package com.ixlalor.camera.next.hardware.camera2

import android.renderscript.Allocation
import android.util.Size

import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.media.AnonymousNativeImage
import com.ixlalor.camera.next.media.Image
import com.ixlalor.gl.GLThread
import com.ixlalor.util.nativeAccess

import kotlin.jvm.internal.Ref

/**
 * Preview frame receiver
 */
internal class PreviewFrameReceiver(val lock: Any, val cancelled: Ref.BooleanRef, val glThread: GLThread, val core: Camera2CoreImpl, val frame: Ref.ObjectRef<Image?>, val frameSize: Size, val params: Camera.PreviewParams) : (Allocation) -> Unit {
    override fun invoke(allocation: Allocation) {
        var image: Image? = null
        try {
            // check state
            synchronized(lock) {
                if (cancelled.element)
                    // Returning here still runs the finally block, which publishes nothing but
                    // still wakes the waiter.
                    return
            }
            // get buffer size
            val bufferWidth = allocation.type.x
            val bufferHeight = allocation.type.y
            // receiving data
            allocation.ioReceive()
            Log.d(core.TAG, "copyLatestPreviewFrame() - Preview frame received")
            // copy data to image, the buffer from renderscript has padding at each row which has to be removed
            val nativeImage = AnonymousNativeImage(1, bufferWidth, bufferHeight, allocation.timeStamp, bufferWidth * bufferHeight * 4)
            try {
                allocation.byteBuffer.nativeAccess(action = PreviewFrameCopier(nativeImage, allocation, bufferWidth, bufferHeight))
            } catch (ex: Throwable) {
                // The image is released before rethrowing so it does not leak; the outer catch
                // then logs and leaves image null.
                nativeImage.release()
                throw RuntimeException("Fail to load native library", ex)
            }
            image = nativeImage
        } catch (ex: Throwable) {
            Log.e(core.TAG, "copyLatestPreviewFrame() - Fail to build image", ex)
            image = null
        } finally {
            // send image
            synchronized(lock) {
                // A failed build publishes null, so the waiter wakes without a frame.
                if (cancelled.element)
                    image?.release()
                else
                    frame.element = image
                (lock as java.lang.Object).notifyAll()
            }
        }
    }
}
