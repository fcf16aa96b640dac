/*
 * Wraps an android.media.ImageReader that is created asynchronously on a shared handler thread;
 * the surface getter blocks until that creation finishes. Each arrival raises a ready count and
 * posts one listener call to the chosen dispatcher. A call is deferred while the number of images
 * in use has reached maxImageCount, and it is re-posted when an image is released. Acquired native
 * images have each plane copied into a pooled buffer, are wrapped and kept in usingImages until
 * released. release() defers closing the system reader until no image is in use, unless asked to
 * act immediately. Mutable state is read and changed under lock.
 */
package com.ixlalor.camera.next.media

import android.os.Parcel
import android.os.Parcelable
import android.util.Log
import android.util.Size
import android.view.Surface
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.util.BufferPool
import com.ixlalor.util.Feature
import java.nio.ByteBuffer
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Reader for reading [Image].
 */
open class ImageReader(
        /**
         * Width of read images in pixel.
         */
        val width: Int,
        /**
         * Height of read images in pixel.
         */
        val height: Int,
        /**
         * Format of read images.
         */
        val format: Int,
        /**
         * Maximum number of images to keep in this reader.
         */
        val maxImageCount: Int,
        /**
         * Buffer pool.
         */
        protected val bufferPool: BufferPool<ByteBuffer> = AnonymousNativeImage.DEFAULT_BUFFER_POOL) {

    /**
     * Shared by every instance: one handler thread receives the system readers' callbacks and runs
     * their creation and closing.
     */
    companion object {

        /**
         * Whether to track [Image] using status.
         */
        val FEATURE_TRACK_IMAGE_USAGE = Feature.create("Tracing.ImageReader.ImageUsage")

        /**
         * Handler thread to listen to [android.media.ImageReader].
         */
        internal val systemListenerThread by lazy { HandlerThread.createAndStart("Image reader listener thread") }

        /**
         * Create planes for native image, returning already obtained buffers if one cannot be created.
         */
        private fun createPlanes(nativePlanes: Array<android.media.Image.Plane>, bufferPool: BufferPool<ByteBuffer>): List<ImageReaderImagePlane> {
            val planes = ArrayList<ImageReaderImagePlane>()
            // All-or-nothing: if building any plane throws, for example when the pool cannot
            // supply a buffer, the buffers already obtained for earlier planes are returned before
            // the exception propagates.
            try {
                for (nativePlane in nativePlanes)
                    planes.add(ImageReaderImagePlane(nativePlane, bufferPool))
            }
            catch (ex: Throwable) {
                for (plane in planes)
                    plane.release()
                throw ex
            }
            return planes
        }
    }

    /**
     * Whether internal [android.media.ImageReader] failed to be created or not.
     */
    @Volatile internal var failedToCreateSystemImageReader = false

    /**
     * Whether called [android.media.ImageReader.discardFreeBuffers] or not.
     */
    @Volatile private var  isFreeBuffersDiscardRequested = false

    /**
     * Check whether [ImageReader] has been released or not.
     */
    @Volatile var isReleased = false
        /**
         * Only release() sets this, under lock; the volatile read lets release() return early
         * without locking.
         */
        private set

    /**
     * Check whether internal [android.media.ImageReader] has been released or not.
     */
    @Volatile private var isSystemImageReaderReleased = false

    /**
     * Callback to listen to new image.
     */
    @Volatile private var listener : ((ImageReader) -> Unit)? = null

    /**
     * Dispatcher to dispatch image listener.
     */
    @Volatile private var listenerDispatcher: Dispatcher? = null

    /**
     * Priority to dispatch image listener.
     */
    @Volatile private var listenerPriority = DispatcherPriority.DEFAULT

    /**
     * Number of pending listener calling.
     */
    @Volatile private var numberOfPendingListenerCalling = 0

    /**
     * Number of remaining images.
     */
    @Volatile private var numberOfReadyImages = 0

    /**
     * Internal [android.media.ImageReader]
     */
    @Volatile internal var systemImageReader : android.media.ImageReader? = null

    /**
     * Set to store images that are using by external.
     */
    private val usingImages = HashSet<Image>()

    /**
     * Called to call listener.
     */
    private val callListenerAction = fun (listener: (ImageReader) -> Unit) {
        // Runs on the listener dispatcher. Posts that are out of date are ignored: those for a
        // listener that has since been replaced, and those left after setListener or dropImages
        // reset the pending count to zero.
        synchronized(this.lock) {
            if (this.isReleased || this.listener != listener || this.numberOfPendingListenerCalling <= 0)
                return
            // The pending count is left unchanged, so onImageReleased can re-post later. With
            // maxImageCount 2, two images in use and 1 pending, this returns; when one image is
            // released, 1 < 2 and the call is posted again.
            if (this.usingImages.size >= this.maxImageCount) {
                logImageUsage(Log.WARN, "Call listener later, pending: $numberOfPendingListenerCalling")
                logUsingImages(Log.WARN)
                return
            }
            --this.numberOfPendingListenerCalling
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                logImageUsage(Log.DEBUG, "Call listener, pending: $numberOfPendingListenerCalling")
        }
        // The listener is invoked outside the lock, so arrivals and releases on other threads are
        // not blocked while it works.
        listener(this)
    }

    /**
     * ID of this instance for logging.
     */
    @ThreadSafe
    val id by lazy { String.format(Locale.US, "%08x-%dx%d-%d", this.hashCode(), width, height, format) }

    /**
     * Object for thread safe.
     */
    protected val lock = Object()

    /**
     * Get size of image.
     */
    @ThreadSafe
    val size by lazy { Size(width, height) }

    /**
     * Tag for logging.
     */
    @ThreadSafe
    protected open val TAG = "ImageReader"

    /**
     * Get thread for [android.media.ImageReader] to listen to image.
     */
    protected val workerThread by lazy { systemListenerThread }

    /**
     * Creation is posted to the listener thread, so the constructor does not wait for it;
     * image-available callbacks are delivered on that same thread's handler.
     */
    init {
        // create system image reader
        log(Log.DEBUG, "Create, size: ${width}x${height}, format: $format, max images: $maxImageCount")
        systemListenerThread.dispatcher.post {
            val systemImageReader = try {
                log(Log.DEBUG, "Create system ImageReader").let {
                    android.media.ImageReader.newInstance(width, height, format, maxImageCount).apply {
                        this.setOnImageAvailableListener(
                                { this@ImageReader.onImageAvailable() },
                                systemListenerThread.dispatcher.handler)
                    }
                }
            }
            catch (ex: Throwable) {
                log(Log.ERROR, "Failed to create system ImageReader", ex)
                null
            }
            // If release() ran while creation was in progress, the new reader is closed instead of
            // published. notifyAll runs in every case, including failure, so a thread waiting in
            // the surface getter always wakes.
            synchronized(lock) {
                if (isReleased) {
                    log(Log.WARN, "Close system ImageReader because instance has been released")
                    systemImageReader?.close()
                }
                else {
                    this.failedToCreateSystemImageReader = (systemImageReader == null)
                    this.systemImageReader = systemImageReader
                    log(Log.DEBUG, "System ImageReader created")
                }
                (lock as java.lang.Object).notifyAll()
            }
        }
    }

    /**
     * Build customized image for external using.
     */
    @ThreadSafe
    private fun buildImage(systemImage: android.media.Image, tracingMessage: String): Image? {
        // If building fails, the system image is closed so its slot in the system reader is freed,
        // and null is returned. Callers already hold lock.
        val customImage = try {
            this.onBuildImage(systemImage)
        }
        catch (ex: Throwable) {
            systemImage.close()
            log(Log.ERROR, "Failed to build image", ex)
            return null
        }
        // An ImageReaderImage reports its own release through the outer reader. Any other image is
        // wrapped so that its release still reaches onImageReleased.
        val customImageWrapper = when (customImage) {
            is ImageReaderImage -> customImage
            is IPCImage -> ImageReader.IPCImageWrapper(this, customImage)
            else -> ImageWrapper(this, customImage)
        }
        // The image counts against maxImageCount until onImageReleased removes it.
        this.usingImages.add(customImageWrapper)
        if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
            logImageUsage(Log.DEBUG, tracingMessage)
        return customImageWrapper.makeOwnershipShareable()
    }

    /**
     * Discard all free buffers of [android.media.ImageReader].
     */
    @ThreadSafe
    fun discardFreeBuffers() {
        // The flag makes onImageReleased repeat the discard after each later release, because
        // buffers freed after this call are freed only then; a new arrival clears the flag.
        synchronized(this.lock) {
            if (!this.isReleased) {
                this.systemImageReader?.discardFreeBuffers()
                this.isFreeBuffersDiscardRequested = true
            }
        }
    }

    /**
     * Drop all images waiting in [android.media.ImageReader] .
     */
    @ThreadSafe
    fun dropImages() {
        // acquireLatestImage closes every older queued image, and closing the returned one empties
        // the queue. Exceptions from the system reader are ignored here.
        synchronized(this.lock) {
            if (!this.isReleased) {
                try {
                    this.systemImageReader?.acquireLatestImage()?.apply {
                        close()
                        if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                            logImageUsage(Log.DEBUG, "Drop images")
                    }?: run {
                        if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                            logImageUsage(Log.DEBUG, "No image to drop")
                    }
                } catch (ex: Throwable) {
                }
                // Clearing the pending count makes listener calls already posted return early in
                // callListenerAction.
                this.numberOfPendingListenerCalling = 0
                this.numberOfReadyImages = 0
            }
        }
    }

    /**
     * Write status to log.
     */
    @ThreadSafe
    protected fun log(priority: Int, message: CharSequence, ex: Throwable? = null) {
        // Only the message goes to logcat under TAG; the stack trace is printed to standard error.
        if (ex == null)
            Log.println(priority, this.TAG, "[$id] $message")
        else {
            Log.println(priority, this.TAG, "[$id] $message")
            ex.printStackTrace()
        }
    }

    /**
     * Write current status to log.
     */
    @ThreadSafe
    private fun logImageUsage(priority: Int, message: CharSequence) {
        // R is the ready count, U the number of images in use and M the limit.
        this.log(priority, "$message [R=$numberOfReadyImages, U=${this.usingImages.size}, M=$maxImageCount]")
    }

    /**
     * Write status of using images to log.
     *
     * @param logSharedOwnerships Whether to log shared ownerships of each image or not.
     */
    @ThreadSafe
    fun logUsingImages(priority: Int, logSharedOwnerships: Boolean = false) {
        log(priority, "Using images:")
        // The array is a snapshot, sorted by creation time (oldest first), with ties broken by
        // hash code so the order is stable.
        val images = this.usingImages.toTypedArray()
        images.sortWith(Comparator { image1, image2 ->
            var diff = (image1.creationTime - image2.creationTime)
            if (diff > 0)
                1
            else if (diff < 0)
                -1
            else {
                diff = (image1.hashCode() - image2.hashCode()).toLong()
                if (diff > 0)
                    1
                else if (diff < 0)
                    -1
                else
                    0
            }
        })
        val dateFormat = SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS", Locale.US)
        for (image in images) {
            log(priority, String.format(Locale.US, "%s* [%s] Created at %s", com.ixlalor.base.Log.buildIndentString(1), image.toIdString(), dateFormat.format(Date(image.creationTime))))
            if (logSharedOwnerships)
                image.logSharedOwnerships(priority, 2)
        }
    }

    /**
     * Get number of images which are using by external.
     */
    @ThreadSafe
    val numberOfUsingImages get() = this.usingImages.size

    /**
     * Called to build customized image from native [android.media.Image] which can be used
     * by external.
     */
    @ThreadSafe
    protected open fun onBuildImage(systemImage: android.media.Image): Image =
        ImageReaderImage(systemImage, this.bufferPool)

    /**
     * Called when new image is available in [android.media.ImageReader].
     */
    @ThreadSafe
    internal fun onImageAvailable() {
        // Called on the listener thread for each frame the system reader queues.
        synchronized(lock) {
            if (this.isReleased)
                return
            // Rises by one per arrival. tryAcquireLatestImage resets it to zero, and
            // tryAcquireNextImage lowers it by one.
            this.numberOfReadyImages++
            this.isFreeBuffersDiscardRequested = false
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                logImageUsage(Log.WARN, "Image available")
            val listener = this.listener
            if (listener != null) {
                // One pending call per arrival. post returns null when no dispatcher is set and 0L
                // when posting fails. In both cases the queued images are dropped, so the system
                // reader does not fill up with images nobody will acquire.
                ++this.numberOfPendingListenerCalling
                val posted = this.listenerDispatcher?.post(this.listenerPriority, listener, this.callListenerAction)
                if (posted == null) {
                    Log.e(TAG, "onImageAvailable() - No dispatcher to post")
                    this.dropImages()
                }
                else if (posted == 0L) {
                    Log.e(TAG, "onImageAvailable() - Failed to post")
                    this.dropImages()
                }
            }
            else {
                // With no listener nobody would acquire the frame, so the queue is drained at
                // once.
                Log.w(TAG, "onImageAvailable() - No listener set")
                this.dropImages()
            }
        }
    }

    /**
     * Called to notify using status of image has been changed to released.
     */
    @ThreadSafe
    protected open fun onImageReleased(image: Image) {
        // Reached from the wrappers and from ImageReaderImage when they are released.
        synchronized(this.lock) {
            this.usingImages.remove(image)
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                logImageUsage(Log.DEBUG, "Image released")
            // Resumes at most one deferred listener call per release, and only while the limit
            // leaves room.
            if (!this.isReleased && this.numberOfPendingListenerCalling > 0 && this.usingImages.size < this.maxImageCount) {
                val listener = this.listener
                if (listener != null)
                    this.listenerDispatcher?.post(this.listenerPriority, listener, this.callListenerAction)
            }
            if (this.isFreeBuffersDiscardRequested)
                this.systemImageReader?.discardFreeBuffers()
            // Completes a release() that was deferred because images were still in use.
            if (this.isReleased && this.usingImages.isEmpty())
                this.onRelease()
        }
    }

    /**
     * Release all internal resources.
     */
    @ThreadSafe
    protected open fun onRelease() {
        // The flag makes this run once, even if called again from onImageReleased. Closing is
        // posted to the listener thread, where creation and callbacks also run, so it does not run
        // at the same time as them.
        synchronized(lock) {
            if (!this.isSystemImageReaderReleased) {
                this.isSystemImageReaderReleased = true
                this.systemImageReader?.let {
                    systemListenerThread.dispatcher.post {
                        it.close()
                    }
                }
                // Together with isSystemImageReaderReleased, this makes the surface getter throw
                // from now on.
                this.systemImageReader = null
                if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                    logImageUsage(Log.WARN, "Release internal")
                else
                    log(Log.DEBUG, "Release internal")
            }
        }
    }

    /**
     * Release this instance.
     */
    @ThreadSafe
    fun release(immediately: Boolean = false) {
        // Checked again under lock, so only one caller goes on to release.
        if (this.isReleased)
            return
        synchronized(this.lock) {
            if (isReleased)
                return
            this.isReleased = true
            this.listener = null
            this.listenerDispatcher = null
            // Stops new onImageAvailable calls. If creation is still in progress, init closes the
            // reader once it sees isReleased.
            this.systemImageReader?.setOnImageAvailableListener(null, null)
            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                logImageUsage(Log.WARN, "Release")
            else
                log(Log.DEBUG, "Release")
            // With immediately set, the system reader is closed even though images are still in
            // use.
            if (immediately || this.usingImages.isEmpty())
                this.onRelease()
        }
    }

    /**
     * Set callback to notify when new image available.
     *
     * @param listener Callback to listen new image. It is dispatched on given dispatcher, or on current dispatcher if none given.
     */
    @ThreadSafe
    fun setListener(listener: ((ImageReader) -> Unit)?, dispatcher: Dispatcher?, priority: DispatcherPriority = DispatcherPriority.DEFAULT) {
        // Resetting the pending count makes any calls already posted for the old listener return
        // without running.
        synchronized(this.lock) {
            if (this.isReleased)
                return
            if (listener != null) {
                this.listener = listener
                // Without a dispatcher, calls go to Dispatcher.current of the thread calling
                // setListener.
                this.listenerDispatcher = dispatcher ?: Dispatcher.current
                this.listenerPriority = priority
            }
            else {
                this.listener = null
                this.listenerDispatcher = null
            }
            this.numberOfPendingListenerCalling = 0
        }
    }

    /**
     * Get [Surface] for getting input image data.
     */
    @ThreadSafe
    val surface : Surface
        get() {
            // Fast path without locking once the system reader exists.
            val imageReader = this.systemImageReader
            if (imageReader != null)
                return imageReader.surface
            synchronized(this.lock) {
                // Fails when creation failed or the reader was already released, because waiting
                // would then never end.
                if (this.failedToCreateSystemImageReader || this.isSystemImageReaderReleased)
                    throw RuntimeException("Failed to get Surface")
                var surface = this.systemImageReader?.surface
                if (surface != null)
                    return surface
                log(Log.WARN, "Wait for system ImageReader [start]")
                (this.lock as java.lang.Object).wait()
                log(Log.WARN, "Wait for system ImageReader [end]")
                return this.systemImageReader?.surface?:throw RuntimeException("Failed to get Surface")
            }
        }

    /**
     * Try acquiring latest given [Image].
     *
     * @return [Image] instance or null if no image available currently.
     */
    @ThreadSafe
    fun tryAcquireLatestImage(): Image? {
        // Checked in order: released, nothing ready, limit reached. Each of these logs a message
        // and returns null.
        synchronized(this.lock) {
            if (this.isReleased)
                log(Log.ERROR, "Reader has been released")
            else if (this.numberOfReadyImages <= 0)
                logImageUsage(Log.WARN, "No ready image")
            else if (this.usingImages.size >= this.maxImageCount)
                logImageUsage(Log.WARN, "Out of image")
            else {
                val systemImage = try {
                    // An exception from the system reader is logged and turned into a null result.
                    this.systemImageReader?.acquireLatestImage()
                }
                catch (ex: Throwable) {
                    log(Log.ERROR, "Failed to acquire system image")
                    return null
                }
                if (systemImage == null) {
                    logImageUsage(Log.ERROR, "No system image acquired")
                    return null
                }
                // acquireLatestImage closes every older queued frame, so none remain ready. With 3
                // ready, the newest is returned, the other 2 are closed and the count becomes 0.
                this.numberOfReadyImages = 0
                return buildImage(systemImage, "Acquire latest image")
            }
        }
        return null
    }

    /**
     * Try acquiring next given [Image].
     *
     * @return [Image] instance or null if no image available currently.
     */
    @ThreadSafe
    fun tryAcquireNextImage(): Image? {
        synchronized(this.lock) {
            if (this.isReleased)
                log(Log.ERROR, "Reader has been released")
            else if (this.numberOfReadyImages <= 0)
                logImageUsage(Log.WARN, "No ready image")
            else if (this.usingImages.size >= this.maxImageCount)
                logImageUsage(Log.WARN, "Out of image")
            else {
                val systemImage = try {
                    // Takes the oldest queued frame and leaves the newer ones in the queue.
                    this.systemImageReader?.acquireNextImage()
                }
                catch (ex: Throwable) {
                    log(Log.ERROR, "Failed to acquire system image")
                    return null
                }
                if (systemImage == null) {
                    logImageUsage(Log.ERROR, "No system image acquired")
                    return null
                }
                // With 3 ready, one is taken and 2 stay available for later calls.
                this.numberOfReadyImages--
                return buildImage(systemImage, "Acquire next image")
            }
        }
        return null
    }

    // Customized [Image].
    internal class ImageWrapper internal constructor(private val imageReader: ImageReader,
                                                    image: Image): AbstractImageWrapper(image) {

        /**
         * Wraps an image built by onBuildImage so that its release is reported to the reader.
         */
        init {
            if (Image.FEATURE_TRACE_INSTANCES.isTrue)
                this.printTraceLog("Wrap custom image ${image.toIdString()}")
        }

        /**
         * The wrapped image is released before the reader is told, so its resources are freed
         * before the slot counts as free again.
         */
        override fun onRelease(isFinalizing: Boolean) {
            super.onRelease(isFinalizing)
            this.wrappedImage.release()
            this.imageReader.onImageReleased(this)
        }
    }
    /**
     * The reader reference is nullable because instances rebuilt from a Parcel have no reader to
     * report to.
     */
    class IPCImageWrapper(private val imageReader: ImageReader?,
                          image: IPCImage): AbstractIPCImageWrapper(image) {

        companion object {
            @JvmField val CREATOR: Parcelable.Creator<IPCImageWrapper> = object : Parcelable.Creator<IPCImageWrapper>
            {
                override fun createFromParcel(inSs: Parcel?): IPCImageWrapper
                {
                    // A Parcel that is null or holds no IPCImage makes this throw rather than
                    // build an empty wrapper.
                    val src = inSs?.readParcelable<IPCImage>(IPCImage::class.java.classLoader)?: throw RuntimeException("Failed to read IPCImage from Parcel")
                    return IPCImageWrapper(null, src)
                }
                override fun newArray(size: Int) = arrayOfNulls<IPCImageWrapper>(size)
            }
        }

        init {
            if (Image.FEATURE_TRACE_INSTANCES.isTrue)
                this.printTraceLog("Wrap custom image ${image.toIdString()}")
        }

        /**
         * Instances from a Parcel release only the wrapped image; only instances built by the
         * reader report back.
         */
        override fun onRelease(isFinalizing: Boolean) {
            super.onRelease(isFinalizing)
            this.wrappedImage.release()
            this.imageReader?.onImageReleased(this)
        }
    }

    // Customized implementation of [Image] base on native [android.media.Image].
    private inner class ImageReaderImage internal constructor(private val nativeImage: android.media.Image, bufferPool: BufferPool<ByteBuffer>) : AbstractImage(nativeImage.format, nativeImage.width, nativeImage.height, nativeImage.timestamp, createPlanes(nativeImage.planes, bufferPool)) {

        init {
            if (Image.FEATURE_TRACE_INSTANCES.isTrue)
                this.printTraceLog("Wrap native image $nativeImage, size: ${this.width}x${this.height}")
        }

        override val isNative: Boolean get() = true

        /**
         * Pooled plane buffers go back first, then the native image is closed. Exceptions are
         * ignored, so onImageReleased is always reached and usingImages stays accurate.
         */
        override fun onRelease(isFinalizing: Boolean) {
            try {
                if (Image.FEATURE_TRACE_INSTANCES.isTrue)
                    this.printTraceLog("Close native image $nativeImage, size: ${this.width}x${this.height}")
                for (plane in this.planes)
                    (plane as ImageReaderImagePlane).release()
                this.nativeImage.close()
            }
            catch(ex: Throwable) {}
            // As an inner class, this calls the outer reader's method.
            onImageReleased(this)
        }
    }

    // Adapter to convert native [android.media.Image.Plane] to [ImagePlane].
    private class ImageReaderImagePlane internal constructor(private val nativePlane: android.media.Image.Plane, bufferPool: BufferPool<ByteBuffer>) : ImagePlane {

        override val byteCount: Int

        private val bufferHolder: BufferPool.BufferHolder<ByteBuffer>

        /**
         * Holds a pooled copy of the native plane's bytes. Stride values are still read from the
         * native plane, which stays open until the image's onRelease closes it.
         */
        init {
            val nativeBuffer = this.nativePlane.buffer
            // Rewinding copies from position 0, so byteCount equals the buffer's limit whatever
            // position earlier readers left.
            nativeBuffer.rewind()
            this.byteCount = nativeBuffer.remaining()
            // A null from the pool throws here, and createPlanes then returns the buffers of the
            // planes already built.
            val bufferHolder = bufferPool.obtain(this.byteCount.toLong()) ?: throw RuntimeException("Failed to allocate internal buffer")
            // For a limit of 1000, 1000 bytes are copied. put advances both positions, and both
            // rewinds return them to 0 for later readers.
            bufferHolder.buffer.put(nativeBuffer)
            bufferHolder.buffer.rewind()
            nativeBuffer.rewind()
            this.bufferHolder = bufferHolder
        }

        override val buffer: ByteBuffer
            get() = this.bufferHolder.buffer

        override val isNative: Boolean get() = true

        override val pixelStride: Int
            get() = this.nativePlane.pixelStride

        override val rowStride: Int
            get() = this.nativePlane.rowStride

        /**
         * Closing the holder returns the buffer to the pool, so the buffer must not be used after
         * this.
         */
        fun release() {
            this.bufferHolder.close()
        }
    }
}
