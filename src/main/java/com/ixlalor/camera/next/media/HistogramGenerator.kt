package com.ixlalor.camera.next.media

import android.util.Log
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.isReleased
import com.ixlalor.threading.DispatcherBaseObject
import com.ixlalor.util.ReusableObjectQueue

/**
 * Base class of histogram generator.
 *
 * @param imageWidth Width of image which can be input to this generator.
 * @param imageHeight Height of image which can be input to this generator.
 * @param capacity Historical pre-generated histogram queue capacity.
 */
abstract class HistogramGenerator<THistogram>(val imageWidth: Int, val imageHeight: Int, val capacity: Int = 3) : DispatcherBaseObject() {

    companion object {
        /**
         * Index
         */
        var index = 0L

        /**
         * Worker thread for histogram generating.
         */
        private val histogramThread: HandlerThread by lazy {
            // One daemon thread serves every generator and is started on first use; being a
            // daemon, it does not keep the process alive.
            HandlerThread("HistogramThread").apply {
                isDaemon = true
                start()
            }
        }
    }


    /**
     * Callback for histogram generation.
     */
    interface OnHistogramGenerateListener<Histogram> {
        /**
         * Callback of histogram updated.
         *
         * @param generator Histogram generator.
         * @param isSuccess Whether histogram update successfully or not.
         */
        fun onUpdated(generator: HistogramGenerator<Histogram>, isSuccess: Boolean)
    }

    /**
     * Working image data.
     */
    class ImageData<T>(val width: Int, val height: Int, val histogram: T) {
        var image: Image? = null
    }

    // Private Members.
    private val reusableQueue = object: ReusableObjectQueue<ImageData<THistogram>>(capacity) {
        override fun onCreateObject() = ImageData<THistogram>(imageWidth, imageHeight, createHistogram())
        override fun onResetObject(obj: ImageData<THistogram>)  {
            obj.image?.let {
                it.release()
                obj.image = null
            }
        }
        override fun onVerifyObject(obj: ImageData<THistogram>) = true
    }


    init {
        // generate histograms on the histogram thread once images are ready
        reusableQueue.setOnObjectReadyListener(object : ReusableObjectQueue.OnObjectReadyListener<ImageData<THistogram>> {
            override fun onObjectReady(queue: ReusableObjectQueue<ImageData<THistogram>>) {
                // Only the newest ready image is processed, so bursts of input collapse into a
                // single histogram update.
                queue.acquireLastReadyObject()?.let { onImageDataReady(it) }
            }
        }, histogramThread.dispatcher)
    }


    /**
     * Current histogram.
     */
    var histogram : THistogram? = null
        // Protected Methods
        protected set


    /**
     * Listener for histogram update.
     */
    var listener: OnHistogramGenerateListener<THistogram>? = null


    /**
     * Enqueue image.
     *
     * @param image Image for histogram generating.
     * @return Whether the image is enqueued successfully or not.
     */
    @AccessOnDependencyThread
    fun inputImage(image: Image): Boolean {
        // check thread
        verifyAccess()

        // check image size
        if (image.width != imageWidth || image.height != imageHeight)
            // A size mismatch is rejected before a queue slot is taken, so nothing needs to be
            // returned to the queue.
            return false

        // enqueue
        val obj = reusableQueue.dequeueFreeObject(0)
        if (obj == null) {
            Log.w(TAG, "inputImage() - Queue is full, skip this image")
            return false
        }
        // The queue holds its own share of ownership, so the caller keeps its reference and must
        // still release it.
        obj.image = image.shareOwnership()
        // If enqueueing fails, the shared copy taken above is released here so it does not leak.
        if (!reusableQueue.enqueueReadyObject(obj)) {
            obj.image?.let {
                it.release()
                obj.image = null
            }
            return false
        }
        return true
    }


    // Called by reusableQueue.
    @AccessOnWorkerThread
    private fun onImageDataReady(image: ImageData<THistogram>) {

        val isSuccess: Boolean

        // generate/restore histogram
        if (image.image != null) {
            // The per-slot histogram is reused across images, so it has to be zeroed before new
            // data is accumulated into it.
            resetHistogram(image.histogram)
            isSuccess = generateHistogram(image.image!!, image.histogram)
        } else
            isSuccess = false

        // notify change
        dispatcher.post {
            // The post can run after release; the slot is then not copied or handed back, and the
            // listener is already null.
            if (this@HistogramGenerator.isReleased) {
                Log.d(TAG, "onImageDataReady() - Generator is released")
                return@post
            }
            // copy histogram data
            var newHistogram = this@HistogramGenerator.histogram
            // The public histogram is created lazily on the generator's own thread and then filled
            // in place on each update, so a listener holding it sees the newest data.
            if (newHistogram == null) {
                newHistogram = createHistogram()
                this@HistogramGenerator.histogram = newHistogram
            }
            copyHistogram(image.histogram, newHistogram as THistogram)
            // The slot goes back to the queue only after the copy, because the worker thread
            // reuses its histogram for the next image.
            reusableQueue.releaseReadyObject(image)
            this@HistogramGenerator.listener?.onUpdated(this@HistogramGenerator, isSuccess)
        }
    }

    // Release
    override fun onRelease() {
        // The listener is cleared first so that callbacks still pending see nothing to notify.
        this.listener = null
        this.reusableQueue.release()
    }


    /**
     * Copy histogram data.
     *
     * @param from Source histogram
     * @param to Destination histogram
     */
    @AccessOnDependencyThread
    protected abstract fun copyHistogram(from: THistogram, to: THistogram)


    /**
     * Create new histogram object.
     *
     * @return The new histogram object.
     */
    @AccessOnDependencyThread
    protected abstract fun createHistogram(): THistogram


    /**
     * Generate histogram from an image.
     *
     * @param image The source image.
     * @param histogram Generated histogram.
     * @return True for successful; False for fail.
     */
    @AccessOnWorkerThread
    abstract fun generateHistogram(image: Image, histogram: THistogram): Boolean


    /**
     * Reset histogram data to zero.
     *
     * @param histogram Histogram object to be reset.
     */
    protected abstract fun resetHistogram(histogram: THistogram)
}
