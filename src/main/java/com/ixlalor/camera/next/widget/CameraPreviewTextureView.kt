/*
 * Hosts a camera preview in a TextureView and tells registered callbacks when its SurfaceTexture
 * is created, updated or destroyed, and when it becomes ready or not ready. The view counts as
 * ready only when a SurfaceTexture exists, the preview size is set, and that size equals the
 * recorded surface size. The framework listener forwards each event to an overridable on* method.
 * Those methods record the texture and its size, apply the preview size as the default buffer
 * size, and re-evaluate readiness. Two operations run deferred work on the dispatcher captured at
 * construction: one replays the applied buffer size as a size change, and one commits a switch to
 * ready, while a switch to not ready is reported at once.
 */
package com.ixlalor.camera.next.widget

import android.content.Context
import android.graphics.SurfaceTexture
import android.util.AttributeSet
import android.view.TextureView
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.Dispatcher
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.MutableSize

/**
 * Widget which supports displaying camera preview.
 */
open class CameraPreviewTextureView : TextureView {


    // Constant
    companion object {
        /**
         * Log tag
         */
        const val TAG = "CameraPreviewTextureView"
    }


    // Private members
    private var _surfaceTexture: SurfaceTexture? = null
    /**
     * Commits a pending switch to ready later; it is cancelled whenever the preview size changes
     * or the texture is destroyed.
     */
    private val checkSurfaceTextureReadyStateOperation: UniqueDispatcherOperation // Operation to check surface-texture state
    private val checkSurfaceTextureSizeOperation: UniqueDispatcherOperation // Operation to check surface-texture size
    private val previewSize = MutableSize() // Preview size
    private val surfaceTextureCallbacks = ArrayList<SurfaceTextureCallback>() // List of callbacks for surface-texture events
    private val surfaceTextureSize = MutableSize() // Surface texture size
    /**
     * Buffer size last passed to setDefaultBufferSize; it is reset to 0x0 on destroy, and an empty
     * value means none has been applied to the current texture.
     */
    private val surfaceTextureSizeSet = MutableSize() // the surface-texture size that set
    // Properties
    val isSurfaceTextureCreated // Check whether surface texture is created or not
            get() = _surfaceTexture != null
    /**
     * Changed only in checkSurfaceTextureReadyState, and callbacks are notified only when it
     * flips.
     */
    var isSurfaceTextureReady = false // Check whether surface is ready or not
        private set

    // Constructor
    constructor(context: Context, attrs: AttributeSet? = null) : super(context, attrs) {
        // create operations
        checkSurfaceTextureReadyStateOperation = UniqueDispatcherOperation(Dispatcher.current, { checkSurfaceTextureReadyState(false) })
        // Both operations capture Dispatcher.current at construction; the ready-state one passes
        // false so that it is allowed to commit a switch to ready.
        checkSurfaceTextureSizeOperation = UniqueDispatcherOperation(Dispatcher.current, this::checkSurfaceTextureSize)
        // setup listener
        surfaceTextureListener = object : SurfaceTextureListener {
            // Each listener method only forwards to the matching protected method, so subclasses
            // change the handling by overriding those.
            override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) {
                this@CameraPreviewTextureView.onSurfaceTextureAvailable(surface, width, height)
            }

            override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean {
                return this@CameraPreviewTextureView.onSurfaceTextureDestroyed(surface)
            }

            override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {
                this@CameraPreviewTextureView.onSurfaceTextureSizeChanged(surface, width, height)
            }

            override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
                this@CameraPreviewTextureView.onSurfaceTextureUpdated(surface)
            }
        }
    }

    /**
     * ArrayList.add always returns true, so a callback added twice is notified twice.
     */
    fun addSurfaceTextureCallback(callback: SurfaceTextureCallback): Boolean {
        return surfaceTextureCallbacks.add(callback)
    }

    // Check surface ready state
    private fun checkSurfaceTextureReadyState(notReadyOnly: Boolean = true): Boolean {
        // Example: a 1920x1080 preview with a 1920x1080 surface and a texture present gives true;
        // a 1080x1440 surface gives false.
        val readyState = isSurfaceTextureCreated && isPreviewSizeSet && previewSize == surfaceTextureSize
        // check whether state changes or not
        if (this.isSurfaceTextureReady != readyState) {
            if (readyState) {
                // With notReadyOnly, a switch to ready is only reported as true and left
                // uncommitted, so the caller can schedule the operation that later calls this with
                // false; a switch to not ready is committed immediately.
                if (notReadyOnly) {
                    return true
                }
                Log.v("CameraPreviewSurfaceView", "checkSurfaceTextureReadyState() - Surface is ready")
            } else {
                Log.v("CameraPreviewSurfaceView", "checkSurfaceTextureReadyState() - Surface is not ready")
            }
            this.isSurfaceTextureReady = readyState
            // notify callbacks
            for (cb in surfaceTextureCallbacks) {
                // Unqualified surfaceTexture here is the TextureView property, not the
                // _surfaceTexture field.
                cb.onSurfaceTextureReadyStateChanged(this, surfaceTexture, isSurfaceTextureReady)
            }
        }
        // Also returns true when the view is already ready, so a caller may schedule a check that
        // then finds no change.
        return readyState
    }

    @AccessOnDependencyThread
    private fun checkSurfaceTextureSize() {
        // If the recorded surface size still differs from the applied buffer size, the applied
        // size is fed through onSurfaceTextureSizeChanged so that surfaceTextureSize matches it
        // and the ready check can pass.
        if (!surfaceTextureSizeSet.isEmpty() && surfaceTextureSizeSet != surfaceTextureSize) {
            // The texture was destroyed after scheduling, so there is nothing to apply.
            val sf = _surfaceTexture ?: return
            Log.d(TAG, "checkSurfaceTextureSize() - Size applied")
            onSurfaceTextureSizeChanged(sf, surfaceTextureSizeSet.width, surfaceTextureSizeSet.height)
        }
    }

    val isPreviewSizeSet: Boolean // Check whether preview size is set or not
        get() = !previewSize.isEmpty()

    protected open fun onSurfaceTextureAvailable(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        Log.d(TAG, "onSurfaceTextureAvailable() - ${width}x$height")
        // update surface texture
        _surfaceTexture = surfaceTexture
        // Recorded before callbacks and the ready check run, because both read it.
        surfaceTextureSize.set(width, height)
        // notify callbacks
        for (cb in surfaceTextureCallbacks) {
            cb.onSurfaceTextureCreated(this, surfaceTexture)
        }
        // check state
        if (checkSurfaceTextureReadyState()) {
            // Ready right away: the switch is committed later through the deferred check.
            checkSurfaceTextureReadyStateOperation.schedule()
        } else if (this.isPreviewSizeSet && width != 0 && height != 0) {
            // Example: a 1920x1080 preview on a 1080x1440 surface sets the buffer to 1920x1080,
            // the size check replays 1920x1080, and readiness then becomes true.
            val sf = _surfaceTexture ?: return
            // set surface size
            Log.v(TAG, "onSurfaceTextureAvailable() - Set surface texture size to $previewSize")
            sf.setDefaultBufferSize(previewSize.width, previewSize.height)
            surfaceTextureSizeSet.set(previewSize)
            checkSurfaceTextureSizeOperation.schedule()
        }

    }

    /**
     * All size state is cleared and both operations are cancelled before the ready check, so the
     * view turns not ready at once and no deferred work runs against the destroyed texture.
     */
    protected open fun onSurfaceTextureDestroyed(surfaceTexture: SurfaceTexture): Boolean {
        Log.d(TAG, "onSurfaceTextureDestroyed()")
        // clear surface texture
        _surfaceTexture = null
        surfaceTextureSize.set(0, 0)
        surfaceTextureSizeSet.set(0, 0)
        checkSurfaceTextureSizeOperation.cancel()
        // check state
        checkSurfaceTextureReadyStateOperation.cancel()
        checkSurfaceTextureReadyState()
        // notify callbacks
        for (cb in surfaceTextureCallbacks) {
            cb.onSurfaceTextureDestroyed(this)
        }
        // Returning false tells TextureView not to release the SurfaceTexture itself.
        return false
    }

    protected open fun onSurfaceTextureSizeChanged(surfaceTexture: SurfaceTexture, width: Int, height: Int) {
        Log.d(TAG, "onSurfaceTextureSizeChanged() - ${width}x$height")
        // check surface holder size
        if (this.isPreviewSizeSet) {
            // The buffer size is applied only once per texture; when this is called from
            // checkSurfaceTextureSize the applied size is non-empty, so only the recorded size is
            // updated.
            if (surfaceTextureSizeSet.isEmpty()) {
                val sf = _surfaceTexture
                if (sf != null) {
                    Log.v(TAG, "onSurfaceTextureSizeChanged() - Set surface texture size to $previewSize")
                    sf.setDefaultBufferSize(previewSize.width, previewSize.height)
                    surfaceTextureSizeSet.set(previewSize)
                    checkSurfaceTextureSizeOperation.schedule()
                }
            }
        }
        surfaceTextureSize.set(width, height)
        // check state
        if (checkSurfaceTextureReadyState()) {
            checkSurfaceTextureReadyStateOperation.schedule()
        }
    }

    /**
     * Only forwarded; readiness is not re-checked on frame updates.
     */
    protected open fun onSurfaceTextureUpdated(surfaceTexture: SurfaceTexture) {
        // notify callbacks
        for (cb in surfaceTextureCallbacks) {
            cb.onSurfaceTextureUpdated(this, surfaceTexture)
        }
    }

    /**
     * Removes the first matching entry and returns false if the callback was not registered.
     */
    fun removeSurfaceTextureCallback(callback: SurfaceTextureCallback): Boolean {
        return surfaceTextureCallbacks.remove(callback)
    }

    /**
     * Set preview size.
     */
    fun setPreviewSize(width: Int, height: Int): OperationResult {
        // An unchanged size causes no state change and no callbacks.
        if (previewSize.width == width && previewSize.height == height) {
            return OperationResult.NONE
        }
        Log.d(TAG, "setPreviewSize() - ${width}x$height")
        // set preview size
        previewSize.set(width, height)
        // check state
        checkSurfaceTextureReadyStateOperation.cancel()
        // Cancelling first drops a pending switch to ready made for the old size; this call
        // reports a switch to not ready at once but leaves a switch to ready uncommitted.
        checkSurfaceTextureReadyState()
        // check surface holder size
        if (this.isPreviewSizeSet) {
            // Without a texture, the size is applied later in onSurfaceTextureAvailable.
            val sf = _surfaceTexture ?: return OperationResult.SUCCEEDED
            // set surface size
            Log.v(TAG, "setPreviewSize() - Set surface texture size")
            sf.setDefaultBufferSize(width, height)
            surfaceTextureSizeSet.set(width, height)
            // The size check then replays the new size, which leads to the deferred ready check.
            checkSurfaceTextureSizeOperation.schedule()
        }

        return OperationResult.SUCCEEDED
    }

    /**
     * Callback for surface-texture state change.
     */
    abstract class SurfaceTextureCallback {
        /**
         * Called when surface-texture ready state changes.
         */
        open fun onSurfaceTextureReadyStateChanged(view: CameraPreviewTextureView, surfaceTexture: SurfaceTexture?, isReady: Boolean) {}

        /**
         * Called before readiness is evaluated for the new texture.
         */
        open fun onSurfaceTextureCreated(view: CameraPreviewTextureView, surfaceTexture: SurfaceTexture) {}

        /**
         * Called after any not-ready notification caused by the destroy.
         */
        open fun onSurfaceTextureDestroyed(view: CameraPreviewTextureView) {}

        open fun onSurfaceTextureUpdated(view: CameraPreviewTextureView, surfaceTexture: SurfaceTexture) {}
    }
}
