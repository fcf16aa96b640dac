package com.ixlalor.gl

import android.opengl.EGL14
import android.opengl.EGLConfig
import android.opengl.EGLContext
import android.opengl.EGLDisplay
import android.opengl.EGLExt
import android.opengl.EGLSurface
import android.opengl.GLES20
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.threading.WorkerThread
import com.ixlalor.util.Feature

/**
 * Worker thread which owns an EGL context (OpenGL ES 2) and the EGL surfaces to draw into.
 * The thread starts when created; EGL methods must be called on this thread.
 * @param name Thread name.
 */
class GLThread(name: String = "GLThread") : WorkerThread(name) {

    // Companion object.
    companion object {
        /**
         * Number of samples for default EGL config.
         */
        private val FEATURE_DEFAULT_EGL_CONFIG_SAMPLES = Feature.create("GLThread.DefaultEglConfig.Samples")
    }


    // Handle of EGL surface.
    private inner class EglSurfaceHandle(val eglSurface: EGLSurface, val width: Int, val height: Int) : Handle("EglSurface") {
        /**
         * Closing this handle is how callers destroy the surface; from another thread it only
         * logs, and the surface stays.
         */
        override fun onClose(flags: Int) {
            destroyEglSurface(this)
        }
    }


    // Handle to restore previous current EGL surface.
    private inner class CurrentEglSurfaceHandle(val prevSurfaceHandle: EglSurfaceHandle?) : Handle("CurrentEglSurface") {
        /**
         * Closing makes the surface that was current before setCurrentEglSurface() current again,
         * so nested handles should be closed in reverse order of creation.
         */
        override fun onClose(flags: Int) {
            restoreCurrentEglSurface(this)
        }
    }


    // Fields.
    private var currentSurfaceHandle: EglSurfaceHandle? = null
    private var eglConfig: EGLConfig? = null
    private var eglContext: EGLContext = EGL14.EGL_NO_CONTEXT
    private var eglDisplay: EGLDisplay = EGL14.EGL_NO_DISPLAY
    private var pbufferSurface: EGLSurface = EGL14.EGL_NO_SURFACE


    init {
        this.registerInstance(this)
    }


    // Check whether current thread is this thread.
    private fun checkThread(): Boolean {
        // Logs and returns false rather than throwing, so every public method here does nothing
        // when called from another thread.
        if (Thread.currentThread() !== this) {
            Log.e(TAG, "checkThread() - Access from another thread")
            return false
        }
        return true
    }


    /**
     * Create EGL context (with a 1x1 pbuffer surface made current) if not created yet.
     * @return True if EGL context is ready.
     */
    fun createEglContext(): Boolean {
        if (!this.checkThread())
            return false
        // Already created: calling again keeps the existing context.
        if (this.eglContext != EGL14.EGL_NO_CONTEXT)
            return true

        // initialize display
        val display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY)
        // eglInitialize writes the major version to index 0 and the minor version to index 1.
        val version = IntArray(2)
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            Log.e(TAG, "createEglContext() - Fail to initialize EGL display")
            return false
        }

        // choose config, without multisampling if no such config
        val configs = arrayOfNulls<EGLConfig>(1)
        val numConfigs = IntArray(1)
        var config: EGLConfig? = null
        // First tries the sample count from the feature (0 if unset), then 0; with the feature at
        // 0 both passes ask for the same config.
        for (samples in intArrayOf(FEATURE_DEFAULT_EGL_CONFIG_SAMPLES.getInt(0), 0)) {
            // The config must support both window and pbuffer surfaces, since it is reused for the
            // 1x1 pbuffer and for every createEglSurface() call. EGL_RECORDABLE_ANDROID lets
            // window surfaces feed a video encoder's input surface. EGL_SAMPLE_BUFFERS is 1 only
            // when samples are requested.
            val attribs = intArrayOf(
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_DEPTH_SIZE, 16,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_SURFACE_TYPE, EGL14.EGL_WINDOW_BIT or EGL14.EGL_PBUFFER_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_SAMPLE_BUFFERS, if (samples > 0) 1 else 0,
                EGL14.EGL_SAMPLES, samples,
                EGL14.EGL_NONE)
            if (EGL14.eglChooseConfig(display, attribs, 0, configs, 0, 1, numConfigs, 0) && numConfigs[0] > 0) {
                config = configs[0]
                break
            }
            Log.w(TAG, "createEglContext() - No EGL config with $samples samples")
        }
        if (config == null) {
            Log.e(TAG, "createEglContext() - No EGL config")
            return false
        }

        // create context and make it current
        val context = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT, intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE), 0)
        if (context == null || context == EGL14.EGL_NO_CONTEXT) {
            Log.e(TAG, "createEglContext() - Fail to create EGL context, error : ${EGL14.eglGetError()}")
            return false
        }
        // A 1x1 pbuffer lets the context be current with no window surface; makeCurrent(null)
        // returns to it.
        val pbufferSurface = EGL14.eglCreatePbufferSurface(display, config, intArrayOf(EGL14.EGL_WIDTH, 1, EGL14.EGL_HEIGHT, 1, EGL14.EGL_NONE), 0)
        if (!EGL14.eglMakeCurrent(display, pbufferSurface, pbufferSurface, context)) {
            Log.e(TAG, "createEglContext() - Fail to make EGL context current, error : ${EGL14.eglGetError()}")
            // Fields are assigned only after success, so a failed attempt leaves eglContext at
            // EGL_NO_CONTEXT and the next call starts again.
            EGL14.eglDestroySurface(display, pbufferSurface)
            EGL14.eglDestroyContext(display, context)
            return false
        }
        this.eglDisplay = display
        this.eglConfig = config
        this.eglContext = context
        this.pbufferSurface = pbufferSurface
        Log.d(TAG, "createEglContext() - EGL context created, version ${version[0]}.${version[1]}")
        return true
    }


    /**
     * Create EGL window surface to draw into.
     * @param surface Native window ([android.view.Surface], [android.graphics.SurfaceTexture] ...).
     * @param width Width of surface.
     * @param height Height of surface.
     * @return Handle to destroy surface, invalid if it can't be created.
     */
    fun createEglSurface(surface: Any, width: Int, height: Int): Handle {
        if (!this.checkThread() || this.eglContext == EGL14.EGL_NO_CONTEXT) {
            Log.e(TAG, "createEglSurface() - No EGL context")
            return Handle.INVALID
        }
        // Reuses the config from createEglContext(), so the surface is compatible with the
        // context.
        val eglSurface = EGL14.eglCreateWindowSurface(this.eglDisplay, this.eglConfig, surface, intArrayOf(EGL14.EGL_NONE), 0)
        if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
            Log.e(TAG, "createEglSurface() - Fail to create EGL surface, error : ${EGL14.eglGetError()}")
            return Handle.INVALID
        }
        // Width and height are not queried from EGL. makeCurrent() sets the viewport from them, so
        // they must match the native window.
        return EglSurfaceHandle(eglSurface, width, height)
    }


    // Destroy EGL surface.
    private fun destroyEglSurface(handle: EglSurfaceHandle) {
        if (!this.checkThread())
            return
        // Switches to the pbuffer first, so the context is never left current on a destroyed
        // surface.
        if (this.currentSurfaceHandle === handle)
            this.makeCurrent(null)
        EGL14.eglDestroySurface(this.eglDisplay, handle.eglSurface)
    }


    // Make EGL surface current, or the pbuffer surface for null.
    private fun makeCurrent(handle: EglSurfaceHandle?): Boolean {
        // A null handle means the pbuffer surface.
        val eglSurface = handle?.eglSurface ?: this.pbufferSurface
        if (!EGL14.eglMakeCurrent(this.eglDisplay, eglSurface, eglSurface, this.eglContext)) {
            Log.e(TAG, "makeCurrent() - Fail to make EGL surface current, error : ${EGL14.eglGetError()}")
            return false
        }
        // Updated only on success, so a failed switch leaves the previous surface recorded as
        // current.
        this.currentSurfaceHandle = handle
        // The viewport is set only for window surfaces; switching to the pbuffer keeps the last
        // viewport.
        if (handle != null)
            GLES20.glViewport(0, 0, handle.width, handle.height)
        return true
    }


    // Called when thread stopped.
    override fun onStopped() {
        this.releaseEglContext()
        super.onStopped()
    }


    /**
     * Release EGL context and objects created in it on this thread.
     */
    fun releaseEglContext() {
        if (!this.checkThread() || this.eglContext == EGL14.EGL_NO_CONTEXT)
            return
        // Objects are notified while the context is still current. This lets them drop their IDs
        // (Program and TextureFragmentShader reset theirs to 0) and rebuild them in the next
        // context.
        EglObject.notifyEglContextDestroying()
        // Unbinds before destroying, since EGL defers destroying a context or surface that is
        // still current.
        EGL14.eglMakeCurrent(this.eglDisplay, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT)
        EGL14.eglDestroySurface(this.eglDisplay, this.pbufferSurface)
        EGL14.eglDestroyContext(this.eglDisplay, this.eglContext)
        EGL14.eglTerminate(this.eglDisplay)
        // Resetting the fields lets createEglContext() build a new context later.
        this.currentSurfaceHandle = null
        this.pbufferSurface = EGL14.EGL_NO_SURFACE
        this.eglContext = EGL14.EGL_NO_CONTEXT
        this.eglDisplay = EGL14.EGL_NO_DISPLAY
        this.eglConfig = null
    }


    // Restore EGL surface which was current before setCurrentEglSurface().
    private fun restoreCurrentEglSurface(handle: CurrentEglSurfaceHandle) {
        if (!this.checkThread() || this.eglContext == EGL14.EGL_NO_CONTEXT)
            return
        val prevSurfaceHandle = handle.prevSurfaceHandle
        // If the previous surface was closed in the meantime, falls back to the pbuffer.
        this.makeCurrent(if (prevSurfaceHandle != null && !prevSurfaceHandle.isClosed) prevSurfaceHandle else null)
    }


    /**
     * Make given EGL surface current.
     * @param surfaceHandle Handle returned by [createEglSurface].
     * @param flags Flags, not used.
     * @return Handle to restore previous current surface, invalid if surface can't be made current.
     */
    fun setCurrentEglSurface(surfaceHandle: Handle, flags: Int = 0): Handle {
        if (!this.checkThread())
            return Handle.INVALID
        if (surfaceHandle !is EglSurfaceHandle || !surfaceHandle.isValid) {
            Log.e(TAG, "setCurrentEglSurface() - Invalid surface handle : $surfaceHandle")
            return Handle.INVALID
        }
        // Captured before switching so the returned handle can restore it. On failure nothing
        // changes, and no restore handle is returned.
        val prevSurfaceHandle = this.currentSurfaceHandle
        if (!this.makeCurrent(surfaceHandle))
            return Handle.INVALID
        return CurrentEglSurfaceHandle(prevSurfaceHandle)
    }


    /**
     * Post drawn frame of EGL surface.
     * @param surfaceHandle Handle returned by [createEglSurface].
     * @param timestamp Presentation time of frame in nanoseconds.
     * @return True if frame posted.
     */
    fun swapBuffers(surfaceHandle: Handle, timestamp: Long): Boolean {
        if (!this.checkThread())
            return false
        if (surfaceHandle !is EglSurfaceHandle || !surfaceHandle.isValid) {
            Log.e(TAG, "swapBuffers() - Invalid surface handle : $surfaceHandle")
            return false
        }
        // Set before eglSwapBuffers, because it applies to the frame queued by the next swap.
        EGLExt.eglPresentationTimeANDROID(this.eglDisplay, surfaceHandle.eglSurface, timestamp)
        if (!EGL14.eglSwapBuffers(this.eglDisplay, surfaceHandle.eglSurface)) {
            Log.e(TAG, "swapBuffers() - Fail to swap buffers, error : ${EGL14.eglGetError()}")
            return false
        }
        return true
    }
}
