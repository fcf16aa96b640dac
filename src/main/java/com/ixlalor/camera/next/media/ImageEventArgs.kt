package com.ixlalor.camera.next.media

import com.ixlalor.base.EventArgs
import com.ixlalor.base.RecyclableObject

import java.util.ArrayDeque

/**
 * [EventArgs] with image.
 */
class ImageEventArgs private constructor() : EventArgs(), RecyclableObject {

    companion object {

        /**
         * Capacity of global object pool.
         */
        private const val POOL_CAPACITY = 32


        // Private static fields.
        private val POOL = ArrayDeque<ImageEventArgs>()


        /**
         * Get [ImageEventArgs] from global object pool.
         * @param image Image data.
         */
        @JvmStatic
        fun obtain(image: Image): ImageEventArgs {
            // The pool is shared across threads, so take and create run under its lock; the image
            // is set outside the lock because the instance is no longer reachable from the pool.
            val args = synchronized(POOL) {
                if (POOL.isNotEmpty())
                    POOL.removeFirst()
                else
                    ImageEventArgs()
            }
            args.internalImage = image
            return args
        }
    }


    // Private fields.
    @Volatile
    private var internalImage: Image? = null


    /**
     * Get image.
     */
    val image: Image
        get() = this.internalImage ?: throw RuntimeException("No image")


    // Return this instance to pool.
    override fun recycle() {
        synchronized(POOL) {
            // A null image marks an instance already recycled, so a second recycle call cannot add
            // it to the pool twice.
            if (this.internalImage != null) {
                this.internalImage = null
                // Once the pool holds POOL_CAPACITY instances, further recycled objects are
                // dropped and left to GC.
                if (POOL.size < POOL_CAPACITY)
                    POOL.addLast(this)
            }
        }
    }
}
