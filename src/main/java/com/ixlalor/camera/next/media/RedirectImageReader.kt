package com.ixlalor.camera.next.media

import android.media.ImageWriter
import android.util.Log
import android.view.Surface
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.diagnostics.diagnose
import com.ixlalor.util.BufferPool
import com.ixlalor.util.Feature
import java.nio.ByteBuffer
import java.util.ArrayDeque

/**
 * Image reader which controls another [Surface] via [ImageWriter].
 */
open class RedirectImageReader(val targetSurface: Surface, width: Int, height: Int, format: Int, maxImageCount: Int, bufferPool: BufferPool<ByteBuffer> = AnonymousNativeImage.DEFAULT_BUFFER_POOL) : ImageReader(width, height, format, maxImageCount, bufferPool) {
    /**
     * Feature to track image usage.
     */
    companion object {
        val FEATURE_TRACK_IMAGE_USAGE = Feature.create("Tracing.RedirectImageReader.ImageUsage")
    }

    // Private instance variables.
    @Volatile
    private var imageWriter: ImageWriter? = null
    /**
     * Images handed to the writer and not yet returned by it, oldest first; touched only under the
     * lock.
     */
    private val redirectedImages = ArrayDeque<Image>()

    /**
     * Initialize new RedirectImageReader.
     */
    init {
        // setup image writer
        this.workerThread.dispatcher.post {
            // create ImageWriter
            val writer = ImageWriter.newInstance(targetSurface, maxImageCount, format)

            // setup listener
            writer.setOnImageReleasedListener(this::onSystemImageReleasedByImageWriter, this.workerThread.dispatcher.handler)

            // attach
            this.imageWriter = writer
        }
    }

    /**
     * Build [Image] from system image by [onBuildImageWrapper].
     *
     * @param systemImage Image from system.
     *
     * @return The wrapped [Image] object.
     */
    @ThreadSafe
    final override fun onBuildImage(systemImage: android.media.Image): Image = this.onBuildImageWrapper(systemImage)

    /**
     * Build image wrapper as [Image].
     *
     * @param systemImage Image from system.
     *
     * @return The wrapped [Image] object.
     */
    @ThreadSafe
    protected open fun onBuildImageWrapper(systemImage: android.media.Image) = RedirectImageWrapper(systemImage, super.onBuildImage(systemImage))

    /**
     * This method is called internally by the camera framework in response
     * to a [Image.onRelease] being called to return an
     * [Image] object to the [ImageReader] queue.
     *
     * @param image The image that was released back to [ImageReader].
     */
    @ThreadSafe
    override fun onImageReleased(image: Image) {
        synchronized(this.lock) {
            // get image wrapper
            var wrapper: RedirectImageWrapper? = image as? RedirectImageWrapper
            if (wrapper == null) {
                var imageWrapper: ImageWrapper? = image as? ImageWrapper
                var wrappedImage: Image? = null
                // Walks down nested wrappers until a RedirectImageWrapper is found; if none is
                // found, wrapper stays null and the image is released normally below.
                while (imageWrapper != null) {
                    wrappedImage = imageWrapper.wrappedImage
                    if (wrappedImage is RedirectImageWrapper)
                        break
                    imageWrapper = wrappedImage as? ImageWrapper
                }
                wrapper = wrappedImage as? RedirectImageWrapper
            }

            // get system image
            val systemImage = wrapper?.systemImage
            if (systemImage != null) {
                // queue image to ImageWriter
                this.workerThread.dispatcher.post {
                    // Runs later on the worker thread, so the lock is taken again; the outer lock
                    // was already released when this block starts.
                    synchronized(this.lock) {
                        val result = runCatching {
                            // Evaluates to false when the writer has not been created yet or has
                            // already been closed; that still counts as success, so the image is
                            // tracked but never queued.
                            this.imageWriter?.run {
                                this@RedirectImageReader.log(Log.ERROR, "onImageReleased() - Queue input image")
                                this.queueInputImage(systemImage)
                                true
                            } ?: false
                        }
                        // Only a successful queue adds to redirectedImages, keeping its length
                        // equal to the number of images the writer still holds.
                        if (result.isSuccess) {
                            // track redirected image
                            this.redirectedImages.add(image)

                            // track image usage
                            if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                                this@RedirectImageReader.log(Log.WARN, "Redirecting ${image.toIdString()} [Q=${this.redirectedImages.size}]")
                        } else {
                            this@RedirectImageReader.log(Log.ERROR, "onImageReleased() - Error when queue input image", result.exceptionOrNull())
                            diagnose(this@RedirectImageReader, TAG) {
                                printSymptom("Fail to queue image to $targetSurface.")
                                describe("  Image reader: ${this@RedirectImageReader.id}")
                                describe("  Image writer: ${this@RedirectImageReader.imageWriter}")
                                describe("  Redirect images queue:")
                                if (this@RedirectImageReader.redirectedImages.isEmpty())
                                    describe("    * (Empty)")
                                else {
                                    for (queuedImage in this@RedirectImageReader.redirectedImages)
                                        describe("    * " + queuedImage.toIdString())
                                }
                                result.exceptionOrNull()?.let { describe(it) }
                            }
                            // On failure the image goes straight back to the base reader, because
                            // the writer will never report it released.
                            super.onImageReleased(image)
                        }   // if (result.isSuccess)
                    }   // synchronized(this.lock)
                }   //this.workerThread.dispatcher.post {
            } else {
                this.log(Log.ERROR, "onImageReleased() - Empty system image")
                super.onImageReleased(image)
            }
        }   // synchronized(this.lock) {
    }

    /**
     * Called when releasing resources.
     */
    @ThreadSafe
    override fun onRelease() {
        synchronized(this.lock) {
            // release ImageWriter
            this.workerThread.dispatcher.post {
                this.imageWriter?.close()
                this.imageWriter = null
            }
            super.onRelease()
        }
    }

    /**
     * Called when system image returned by [ImageWriter].
     */
    @AccessOnWorkerThread
    private fun onSystemImageReleasedByImageWriter(imageWriter: ImageWriter) {
        synchronized(this.lock) {
            // get redirected image
            val image = this.redirectedImages.poll()
            if (image != null) {
                if (FEATURE_TRACK_IMAGE_USAGE.isTrue)
                    this.log(Log.WARN, "${image.toIdString()} completed [Q=${this.redirectedImages.size}]")
                // Images are polled in the order they were queued, which assumes the writer
                // returns buffers first in, first out; only now does the image go back to the base
                // reader's queue.
                super.onImageReleased(image)
            } else {
                // A callback with nothing tracked means the counts have gone out of step, for
                // example after a null-writer "success".
                this.log(Log.ERROR, "onSystemImageReleasedByImageWriter() - Redirected image is empty")
                diagnose(this, TAG) {
                    printSymptom("Unexpected call-back from image writer.")
                    describe("  Image reader: ${this@RedirectImageReader.id}")
                    describe("  Image writer: ${this@RedirectImageReader.imageWriter}")
                }
            }
        }
    }

    // Wrapper for image which might redirect to another surface.
    class RedirectImageWrapper(public val systemImage: android.media.Image?, image: Image) : AbstractImageWrapper(image) {

        /**
         * Called when releasing resources.
         * @param finalizing True if releasing from finalizer.
         */
        override fun onRelease(finalizing: Boolean) {
            super.onRelease(finalizing)
            // Releases the inner image after this wrapper's own cleanup, so the chain is released
            // from the outside in.
            this.wrappedImage.release()
        }
    }
}
