package com.ixlalor.camera.next.media

import android.hardware.HardwareBuffer
import com.ixlalor.diagnostics.Debug

/**
 * Abstract implementation of [Image].
 *
 * @property format Format.
 * @property width Width.
 * @property height Height.
 * @property timestamp Timestamp.
 * @property planes Planes.
 */
abstract class AbstractImage protected constructor(override val format: Int, override val width: Int, override val height: Int, override val timestamp: Long, override val planes: List<ImagePlane>) : Image {

    // Companion objects.
    companion object {
        // Empty stack trace.
        private val EMPTY_STACK_TRACE = emptyList<StackTraceElement>()
    }


    // Public fields.
    /**
     * Check whether this image is included by Java heap or not.
     */
    override val isIncludedInJavaHeap: Boolean
        get() = !isNative


    // Private fields.
    @Volatile
    private var _isReleased = false
    @Volatile
    private var isReleasingSuppressed = false
    @Volatile
    private var _releasingStackTrace = EMPTY_STACK_TRACE


    /**
     * Creation time in milliseconds.
     */
    final override val creationTime = System.currentTimeMillis()


    init {
        if (Image.FEATURE_TRACE_INSTANCES.isTrue)
            this.printTraceLog("Create")
    }


    /**
     * Get stack trace during creation.
     */
    final override val creationStackTrace: List<StackTraceElement> =
        if (Image.FEATURE_TRACE_RELEASING_BY_GC.isTrue)
            /**
             * Captured at construction only when GC tracing is on, so a leaked image can report
             * where it was made.
             */
            Debug.getStackTrace().toList()
        else
            EMPTY_STACK_TRACE


    /**
     * Get hardware buffer.
     */
    override val hardwareBuffer: HardwareBuffer?
        get() = null


    /**
     * Check whether this image has been released or not.
     */
    override val isReleased: Boolean
        get() = _isReleased


    /**
     * Release this image.
     */
    final override fun release() {
        this.release(false)
    }


    /**
     * Release this image.
     */
    private fun release(calledByGC: Boolean) {
        // check state
        if (this._isReleased)
            return
        // Double-checked under the lock so concurrent release calls and the finalizer run
        // onRelease at most once; the unlocked check above only skips taking the lock.
        synchronized(this) {
            if (this._isReleased)
                return
            this._isReleased = true
        }

        // release memory
        if (!this.isReleasingSuppressed)
            // Release is still marked done when suppressed, so a later release or finalize never
            // frees the memory either.
            this.onRelease(calledByGC)

        // print log
        if (Image.FEATURE_TRACE_INSTANCES.isTrue)
            this.printTraceLog("Release")

        // get stack trace
        if (!calledByGC && Image.FEATURE_TRACE_RELEASING.isTrue)
            // Captured after release finishes and only for explicit calls, so a GC release keeps
            // the empty trace.
            this._releasingStackTrace = Debug.getStackTrace().toList()
    }


    /**
     * Get the stack trace of last releasing operation
     */
    override val releasingStackTrace: List<StackTraceElement>
        get() = this._releasingStackTrace


    /**
     * Suppress releasing operation of this image.
     */
    protected fun suppressReleasing() {
        this.isReleasingSuppressed = true
    }


    /**
     * Release memory.
     *
     * @param calledByGC True if this method is being called by GC.
     */
    protected abstract fun onRelease(calledByGC: Boolean)


    /**
     * Finalize.
     */
    protected fun finalize() {
        // Runs only for images nobody released; suppressed images are left alone because their
        // memory belongs elsewhere.
        if (!this._isReleased && !this.isReleasingSuppressed) {
            if (Image.FEATURE_TRACE_RELEASING_BY_GC.isTrue)
                this.diagnoseReleasingByGC()
            // When GC release is not allowed this throws before release(true), so the leaked image
            // stays unreleased.
            if (Image.FEATURE_ALLOW_RELEASING_BY_GC.isFalse)
                this.throwExceptionForReleasingByGC()
            this.release(true)
        }
    }
}
