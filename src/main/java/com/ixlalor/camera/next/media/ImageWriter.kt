/*
 * Hands out writable images from an android.media.ImageWriter bound to a surface and queues them
 * back to that surface when callers release them, keeping its own free and in-use counts under one
 * lock. tryDequeueFreeImage dequeues a native image, wraps it in ImageWriterImage and tracks it in
 * usingImages; releasing the wrapper empties its plane buffers, drops it from the set and queues
 * the native image. When the system writer reports a freed image, onImageFreed raises the free
 * count and posts callListenerAction, which invokes the listener only while fewer than
 * maxImageCount images are in use. release either closes the system writer at once or leaves
 * closing to the last image released.
 */
package com.ixlalor.camera.next.media

import android.util.Log
import android.view.Surface
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.Feature
import com.ixlalor.util.emptyByteBuffer
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale

/** Function for receiving listener of image writer. */
typealias ImageWriterListener = (ImageWriter)->Unit

/** Wrapper of [android.media.ImageWriter].
 * @param surface Target surface to return images.
 * @param maxImageCount Maximum number of images.
 */
class ImageWriter(private val surface: Surface, val maxImageCount: Int) {
    // Companion objects
    companion object {
        /** Feature for tracking usage of images. */
        val FEATURE_TRACK_IMAGE_USAGE: Feature = Feature.create("Tracing.ImageWriter.ImageUsage")
        /** Tag. */
        private val TAG = ImageWriter::class.java.simpleName

        // Private properties.
        private val systemListenerThread by lazy { HandlerThread.createAndStart("Image writer listener thread") }
    }


    // Private product classes
    private inner class ImageWriterImage(val nativeImage: android.media.Image) : AbstractImage(nativeImage.format, nativeImage.width, nativeImage.height, nativeImage.timestamp, nativeImage.planes.map { ImageWriterImagePlane(it) }) {
        init {
            if (Image.FEATURE_TRACE_INSTANCES.isTrue)
                this.printTraceLog("Wrap native image $nativeImage, size: ${width}x${height}")
        }
        // Any failure while emptying the planes is swallowed so that onImageReleased below still
        // runs; otherwise the image would stay in usingImages and its native image would never be
        // queued.
        override fun onRelease(finalizing: Boolean) {
            try {
                if (Image.FEATURE_TRACE_INSTANCES.isTrue)
                    this.printTraceLog("Enqueue native image $nativeImage, size: ${width}x${height}")
                for (plane in planes)
                    (plane as ImageWriterImagePlane).release()
            }
            catch (_: Throwable) {
            }
            // Hands the wrapper back to the outer writer, which removes it from the in-use set and
            // queues its native image to the surface.
            this@ImageWriter.onImageReleased(this)
        }
        override val isNative: Boolean get() {
            return true
        }
    }


    // Private product classes
    private class ImageWriterImagePlane(private val nativePlane: android.media.Image.Plane) : ImagePlane {
        // Private properties.
        @Volatile
        private var _buffer: ByteBuffer
        /**
         * Fixed at construction from the rewound native buffer, so it keeps reporting the original
         * size even after release() swaps in an empty buffer.
         */
        override val byteCount: Int

        // Constructor
        init {
            this._buffer = nativePlane.buffer
            val buffer = this.nativePlane.buffer
            // Rewinding sets the position to zero, so remaining() counts every byte up to the
            // limit regardless of where the buffer's position was left.
            buffer.rewind()
            this.byteCount = buffer.remaining()
        }

        // Get buffer.
        override val buffer: ByteBuffer get() {
            // Returns the native buffer until release() runs, then the empty buffer, so holders of
            // the plane stop reaching native memory once the image is queued.
            return this._buffer
        }

        // Check whether plane is managed by native code or not.
        override val isNative: Boolean get() {
            return true
        }

        // Get pixel stride of plane.
        override val pixelStride: Int get() {
            return this.nativePlane.pixelStride
        }

        // Get row stride of plane.
        override val rowStride: Int get() {
            return this.nativePlane.rowStride
        }

        // Release.
        fun release() {
            // Volatile write so threads still holding this plane see the empty buffer right away.
            this._buffer = emptyByteBuffer()
        }
    }


    /** Whether the writer has been released or not. */
    @Volatile var isReleased = false
        private set

    // Private fields
    @Volatile private var isSystemImageWriterReleased = false
    @Volatile private var listener: ImageWriterListener? = null
    @Volatile private var listenerDispatcher: Dispatcher? = null
    @Volatile private var listenerPriority = DispatcherPriority.DEFAULT
    /**
     * Images the system writer can still hand out; lowered by each successful dequeue and raised
     * by each onImageFreed call.
     */
    @Volatile private var numberOfFreeImages = this.maxImageCount
    /**
     * Free notifications still owed to the current listener; raised in onImageFreed, lowered when
     * callListenerAction actually invokes the listener, and zeroed by setListener.
     */
    @Volatile private var numberOfPendingListenerCalling = 0
    private val lock = Object();
    private val systemImageWriter: android.media.ImageWriter
    private val usingImages = HashSet<ImageWriterImage>()
    /**
     * Posted with the listener that was current at posting time; the identity check drops posts
     * made for a listener that has since been replaced. Example: maxImageCount 2, both images in
     * use, one call pending, so it logs and returns without decrementing, and onImageReleased
     * posts it again once an image comes back.
     */
    private val callListenerAction: (ImageWriterListener)->Unit
                = callListener@{ listener ->
                    synchronized(this.lock) {
                        // check released state
                        if (this.isReleased)
                            return@callListener
                        // check listener
                        if (this.listener != listener)
                            return@callListener
                        // check pending calling
                        if (this.numberOfPendingListenerCalling <= 0)
                            return@callListener
                        // check usage
                        if (this.usingImages.size >= this.maxImageCount) {
                            this.logImageUsage(Log.WARN, "Call listener later, pending: $numberOfPendingListenerCalling")
                            this.logUsingImages()
                            return@callListener
                        }
                        // update state
                        --this.numberOfPendingListenerCalling
                        if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                            this.logImageUsage(Log.DEBUG, "Call listener, pending: $numberOfPendingListenerCalling")
                    }
                    // Invoked after the lock is left, so the listener runs without holding it and
                    // releases from other threads are not blocked while it works.
                    listener.invoke(this)
                }


    // Constructor
    init {
        val systemImageWriter = android.media.ImageWriter.newInstance(surface, this.maxImageCount)
        // All writers share one lazily started handler thread for system release callbacks.
        systemImageWriter.setOnImageReleasedListener({
            this.onImageFreed()
        }, systemListenerThread.dispatcher.handler)
        this.systemImageWriter = systemImageWriter
        this.log(Log.DEBUG, "Create, surface: $surface, max images: $maxImageCount")
    }


    // Write log
    @ThreadSafe
    private fun log(priority: Int, message: CharSequence, ex: Throwable? = null) {
        if (ex == null)
            // Prefixes the instance hash as eight hex digits so lines from several writers can be
            // told apart.
            Log.println(priority, TAG, String.format("[%08x] %s", hashCode(), message))
        else {
            Log.println(priority, TAG, String.format("[%08x] %s", hashCode(), message))
            ex.printStackTrace()
        }
    }


    // Write log
    @ThreadSafe
    private fun logImageUsage(priority: Int, message: CharSequence) {
        this.log(priority, "$message [F=${this.numberOfFreeImages}, U=${this.usingImages.size}, M=${this.maxImageCount}]")
    }


    /** Write log for all using images.
     * @param priority Log priority.
     * @param logSharedOwnerships Log shared ownerships of each image. */
    @ThreadSafe
    fun logUsingImages(priority: Int = Log.WARN, logSharedOwnerships: Boolean = false) {
        this.log(priority, "Using images:")
        // Snapshot of the set, sorted by creationTime ascending, with ties broken by the
        // difference of hash codes.
        val images = this.usingImages.toTypedArray()
        images.sortWith(Comparator {
            image1, image2 ->
            val difference = (image1.creationTime - image2.creationTime)
            if (difference > 0L)
                1
            else if (difference < 0L)
                -1
            else
                image1.hashCode() - image2.hashCode()
        })
        val iterator = images.iterator()
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        var image: ImageWriterImage
        while (iterator.hasNext()) {
            image = iterator.next()
            this.log(priority, String.format(Locale.US, "%s* [%08x] Created at %s", com.ixlalor.base.Log.buildIndentString(1), image.hashCode(), dateFormat.format(Date(image.creationTime))))
            if (logSharedOwnerships)
                image.logSharedOwnerships(priority, 2)
        }
    }


    /** Get number of images in using.
     * @return Number of images in using. */
    @ThreadSafe
    val numberOfUsingImages: Int
        get() = this.usingImages.size


    // Called when system image writer frees an image.
    @ThreadSafe
    private fun onImageFreed() {
        // Runs on the shared listener thread; once released, freed images are neither counted nor
        // announced.
        synchronized<Unit>(this.lock) {
            // check state
            if (this.isReleased)
                return
            // free image
            ++this.numberOfFreeImages
            // log
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                this.logImageUsage(Log.WARN, "Image freed")
            // call listener
            val listener = this.listener
            if (listener != null) {
                // The pending count is raised before posting and is not undone when the post
                // fails.
                ++this.numberOfPendingListenerCalling
                // A null token means no dispatcher is set, and the code treats a token of 0 as a
                // failed post.
                val token = this.listenerDispatcher?.post(this.listenerPriority, listener, this.callListenerAction)
                if (token == null)
                    Log.e(TAG, "onImageFreed() - No dispatcher to post")
                else if (token == 0L)
                    Log.e(TAG, "onImageFreed() - Failed to post")
            }
            else
                Log.w(TAG, "onImageFreed() - No listener set")
        }
    }


    // Called when image released.
    @ThreadSafe
    private fun onImageReleased(image: ImageWriterImage) {
        synchronized(this.lock) {
            // remove from using images
            this.usingImages.remove(image)
            // log
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                this.logImageUsage(Log.DEBUG, "Image released")
            // check state
            if (!this.isReleased) {
                // enqueue system image
                try {
                    // After release the native image is not queued, since the system writer may
                    // already be closed.
                    this.systemImageWriter.queueInputImage(image.nativeImage)
                }
                catch (ex: Throwable) {
                    Log.e(TAG, "onImageReleased() - Failed to enqueue image ${image.nativeImage}", ex)
                }
                // call listener
                if (this.numberOfPendingListenerCalling > 0 && this.usingImages.size < this.maxImageCount) {
                    this.listener?.let {
                        this.listenerDispatcher?.post(this.listenerPriority, it, this.callListenerAction)
                    }
                }
            }
            // completely released
            if (this.isReleased && this.usingImages.isEmpty())
                this.releaseInternal()
        }
    }


    // Release.
    @ThreadSafe
    fun release(immediately: Boolean = false) {
        // check state
        if (this.isReleased)
            return
        synchronized(this.lock) {
            // check state
            if (this.isReleased)
                return
            this.isReleased = true
            // reset listener
            this.listener = null
            this.listenerDispatcher = null
            // Detaches the system callback so onImageFreed no longer fires after release.
            this.systemImageWriter.setOnImageReleasedListener(null, null)
            // log
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                this.logImageUsage(Log.WARN, "Release")
            else
                this.log(Log.DEBUG, "Release")
            // release system image writer
            if (immediately || this.usingImages.isEmpty())
                this.releaseInternal()
        }
    }


    // Release
    @ThreadSafe
    private fun releaseInternal() {
        synchronized(this.lock) {
            // check state
            if (this.isSystemImageWriterReleased)
                return
            this.isSystemImageWriterReleased = true
            this.systemImageWriter.close()
            // log
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                this.logImageUsage(Log.WARN, "Release internal")
            else
                this.log(Log.DEBUG, "Release internal")
        }
    }


    // Set listener.
    @ThreadSafe
    fun setListener(listener: ImageWriterListener?, dispatcher: Dispatcher?, priority: DispatcherPriority = DispatcherPriority.DEFAULT) {
        synchronized(this.lock) {
            // check state
            if (this.isReleased)
                return
            // set listener
            if (listener != null) {
                this.listener = listener
                // Without an explicit dispatcher, the listener is called through
                // Dispatcher.current as read here.
                this.listenerDispatcher = dispatcher ?: Dispatcher.current
                this.listenerPriority = priority
            }
            else {
                this.listener = null
                this.listenerDispatcher = null
            }
            // reset pending calling
            this.numberOfPendingListenerCalling = 0
        }
    }


    /** Try to dequeue free image.
     * @return Dequeued image, or null if no image available. */
    @ThreadSafe
    fun tryDequeueFreeImage(): Image? {
        synchronized(this.lock) {
            // check state
            if (this.isReleased) {
                this.log(Log.ERROR, "Reader has been released")
                return null
            }
            // check usage
            if (this.numberOfFreeImages <= 0) {
                this.logImageUsage(Log.WARN, "No free image")
                this.logUsingImages()
                return null
            }
            // Also caps the number of wrappers handed out and not yet released at maxImageCount.
            if (this.usingImages.size >= this.maxImageCount) {
                this.logImageUsage(Log.WARN, "Out of image")
                this.logUsingImages()
                return null
            }
            // dequeue from system
            val nativeImage: android.media.Image?
            try {
                // Any exception from the system writer is logged and turned into a null result.
                nativeImage = this.systemImageWriter.dequeueInputImage()
            }
            catch (_: Throwable) {
                this.log(Log.ERROR, "Failed to dequeue system image")
                return null
            }
            if (nativeImage == null) {
                this.logImageUsage(Log.ERROR, "No system image dequeued")
                return null
            }
            // Counts change only after a native image is actually obtained, so every failed
            // attempt leaves them unchanged.
            --this.numberOfFreeImages
            val image = ImageWriterImage(nativeImage)
            this.usingImages.add(image)
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                this.logImageUsage(Log.DEBUG, "Dequeue free image")
            // The tracked wrapper stays in usingImages while the caller receives the result of
            // makeOwnershipShareable on it.
            return image.makeOwnershipShareable()
        }
    }
}
