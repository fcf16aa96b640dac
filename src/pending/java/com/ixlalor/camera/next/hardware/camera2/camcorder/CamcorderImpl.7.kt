package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.media.MediaRecorder
import android.opengl.GLES20
import android.os.SystemClock
import android.util.Size
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.GLVideoFilter
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.getCamcorderState
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.gl.DrawingContext
import com.ixlalor.gl.EglObject
import com.ixlalor.gl.ExternalOESTexture
import com.ixlalor.gl.GLThread
import com.ixlalor.gl.Rectangle
import com.ixlalor.gl.Texture2D
import com.ixlalor.gl.TextureFragmentShader
import com.ixlalor.gl.release
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.ArrayList

open class CamcorderImpl
/**
 * Construct Camcorder instance.
 */
(
        core: Camera2
) : AbstractCamera2Wrapper(core), Camcorder, CaptureHandler, GLPreviewFilter, StreamConfigSelector, PictureSizesSelector<Camera2>, PreviewCaptureHandler, PreviewStateReceiver<Camera2> {
    companion object {
        private val FEATURE_PREPARATION_FAILURE_SIMULATION_PROBABILITY = Feature.create("Simulation.Probability.Camcorder.PreparationFailure")
        internal val FEATURE_SLOW_PREPARATION_SIMULATION_DELAY = Feature.create("Simulation.Delay.Camcorder.SlowPreparation")
        private val FEATURE_TIMEOUT_PREPARE_RECORDER = Feature.create("Camcorder.TimeoutPrepareRecorder")
    }

    private var durationStartTime: Long = 0
    internal var externalOESTexture: ExternalOESTexture? = null
    internal var externalOESTextureShader: TextureFragmentShader? = null
    internal var glDrawingContext: DrawingContext? = null
    internal var glFilterBufferTexture0: Texture2D? = null
    internal var glFilterBufferTexture1: Texture2D? = null

    private var glFilterTextureShader: TextureFragmentShader? = null
    private var glOutputLogTime: Long = 0
    @Volatile
    internal var glRecordOperation: UniqueDispatcherOperation? = null
    internal var glRecordRectangle: Rectangle? = null
    @Volatile
    internal var glVideoFrameDelayTime: Long = 0

    private var isDurationTimerStarted: Boolean = false

    /**
     * Whether application can prepare [MediaRecorder] with recording surface first, then
     * create recording session.
     */
    protected open var prepareRecorderSurfaceFirst: Boolean = false
    private var prepareRecorderTimeoutOperation: UniqueDispatcherOperation? = null
    internal var prepareStartingPreviewHandle: Handle? = null
    private var recorder: MediaRecorder? = null
    internal var recorderSurface: Surface? = null
    internal var scheduledPauseOperationId: Long = 0

    internal var streamSurface: Surface? = null

    /**
     * Get current recording parameters.
     * @return Recording parameters.
     */
    private var internalRecordingParams: InternalRecordingParams? = null
    /**
     * Get token of underlying [MediaRecorder].
     * @return Token of underlying [MediaRecorder].
     */
    internal var recorderToken: Any = Any()

    internal val activeGLVideoFilters = ArrayList<GLVideoFilter<*>>()
    internal var currentEglSurfaceHandle = Handle.INVALID
    internal var eglSurfaceHandle = Handle.INVALID
    protected open val reusingRecorderSurface: Boolean = false

    /**
     * Draw current video frame with OpenGL and output it to recorder.
     * @param glThread GL thread.
     */
    @AccessOnWorkerThread
    internal fun outputGLVideo(glThread: GLThread) {
        val externalOESTexture = this.externalOESTexture
        if (externalOESTexture == null) {
            Log.w(TAG, "outputGLVideo() - External OES Texture does not exist")
            return
        }
        val glDrawingContext = this.glDrawingContext
        if (glDrawingContext == null) {
            Log.w(TAG, "outputGLVideo() - Drawing context does not exist")
            return
        }
        val glRecordRectangle = this.glRecordRectangle
        if (glRecordRectangle == null) {
            Log.w(TAG, "outputGLVideo() - Preview rectangle does not exist")
            return
        }
        val isTracing = Camcorder.FEATURE_TRACE_GL_VIDEO_OUTPUT.isTrue()
        val startTime = if (isTracing) SystemClock.elapsedRealtime() else 0L

        // clear buffer
        GLES20.glDepthMask(true)
        GLES20.glClearColor(0f, 0f, 0f, 1f)
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT or GLES20.GL_DEPTH_BUFFER_BIT)

        // refresh texture
        externalOESTexture.refresh()
        val refreshTime = if (startTime > 0) SystemClock.elapsedRealtime() - startTime else 0L

        // apply filters
        if (this.activeGLVideoFilters.isNotEmpty()) {
            // Filters need both ping-pong buffers; if either is missing the frame is dropped
            // entirely, without drawing or swapping buffers.
            var srcTexture = this.glFilterBufferTexture0 ?: return
            var dstTexture = this.glFilterBufferTexture1 ?: return
            // The OES frame is copied into a regular 2D texture, rotated by the sensor
            // orientation, because the filters work on Texture2D inputs.
            externalOESTexture.copyTo(srcTexture, this.sensorOrientation)
            for (filter in this.activeGLVideoFilters) {
                // After a SUCCEEDED filter the two buffer textures swap roles, so srcTexture
                // always holds the latest result; a NONE result leaves both in place and the next
                // filter reads the same source. Failed filters are logged and skipped, not
                // aborted.
                when (filter.onFilter(srcTexture, dstTexture)) {
                    OperationResult.SUCCEEDED -> {
                        // filtered result becomes source of next filter
                        val texture = dstTexture
                        dstTexture = srcTexture
                        srcTexture = texture
                    }
                    OperationResult.NONE -> {
                    }
                    else -> Log.e(TAG, "outputGLPreview() - Filter $filter process error")
                }
            }
            var glFilterTextureShader = this.glFilterTextureShader
            // The shader is bound to one texture, and which buffer ends up as the final source
            // depends on how many filters succeeded, so it is rebuilt whenever the final source
            // differs from the texture it was built for.
            if (glFilterTextureShader == null || glFilterTextureShader.texture !== srcTexture) {
                this.glFilterTextureShader = EglObject.release(this.glFilterTextureShader)
                glFilterTextureShader = TextureFragmentShader(srcTexture, false)
                this.glFilterTextureShader = glFilterTextureShader
            }
            glRecordRectangle.fragmentShader = glFilterTextureShader
        } else {
            glRecordRectangle.fragmentShader = this.externalOESTextureShader
        }

        // draw
        glDrawingContext.draw(glRecordRectangle)
        glDrawingContext.commit()

        // output frame with delayed timestamp
        val swapStartTime = if (startTime > 0) SystemClock.elapsedRealtime() else 0L
        // The frame is stamped with the OES texture timestamp minus glVideoFrameDelayTime, so
        // every recorded frame is shifted earlier by that delay; the value is volatile because it
        // can be set from another thread while frames are being drawn.
        glThread.swapBuffers(this.eglSurfaceHandle, externalOESTexture.timestamp - this.glVideoFrameDelayTime)
        val swapTime = if (swapStartTime > 0) SystemClock.elapsedRealtime() - swapStartTime else 0L

        if (isTracing) {
            val currentTime = SystemClock.elapsedRealtime()
            val drawingTime = currentTime - startTime
            // A frame slower than 16 ms is logged with its breakdown; the summary drawing time is
            // logged at most once every 3000 ms.
            if (drawingTime >= 16) {
                Log.p(TAG, "outputGLVideo() - Take long time to output: $drawingTime ms, refresh OES texture: $refreshTime ms, swap buffers: $swapTime ms")
            }
            if (currentTime - this.glOutputLogTime > 3000) {
                Log.d(TAG, "outputGLVideo() - Drawing time: $drawingTime ms")
                this.glOutputLogTime = currentTime
            }
        }
    }

    /**
     * Pause recording session.
     * @return Whether recorder pausing operation can be performed or not.
     */
    @AccessOnDependencyThread
    override fun pause(): Boolean {
        verifyAccess()
        Log.d(TAG, "pause()")
        return this.pauseRecorder(this.recorderToken, this.internalRecordingParams)
    }

    /**
     * Pause recording session.
     * @param recorderToken Recorder token.
     * @param params Recording params.
     * @return Whether recorder pausing operation can be performed or not.
     */
    @AccessOnDependencyThread
    private fun pauseRecorder(recorderToken: Any, params: InternalRecordingParams?): Boolean {
        // The token identifies the current recorder; a call carrying an older token belongs to a
        // recorder that has since been replaced and is rejected.
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "pauseRecorder() - Different recorder token: $recorderToken")
            return false
        }
        val prevState = getCamcorderState(this)
        when (prevState) {
            Camcorder.State.STARTING, Camcorder.State.RESUMING, Camcorder.State.RECORDING ->
                this.updateState(Camcorder.State.PAUSING)
            else -> {
                Log.w(TAG, "pauseRecorder() - Invalid state : $prevState")
                return false
            }
        }

        // From STARTING or RESUMING the state is already PAUSING, but the recorder is not paused
        // here; only a RECORDING state pauses the recorder immediately.
        when (prevState) {
            Camcorder.State.STARTING, Camcorder.State.RESUMING ->
                // pause later
                Log.w(TAG, "pauseRecorder() - Pause later")
            else -> // Pause recording
                this.onPauseRecorder(recorderToken, params)
        }
        return true
    }

    /**
     * Peak available video sizes on current camera hardware.
     * @param targetFrameRate Frame rate returned size need to support. Available video sizes
     * will be returned if this value is NAN.
     * @return A set of available size.
     */
    @AccessOnDependencyThread
    override fun peekVideoSizes(targetFrameRate: Double): Set<Size> {
        // Sizes are only reported for frame rates below 60 or for NaN; higher rates always yield
        // an empty set.
        if (java.lang.Double.isNaN(targetFrameRate) || targetFrameRate < 60) {
            return this.core.streamConfigurationMap.getOutputSizes(MediaRecorder::class.java)?.toSet() ?: emptySet()
        }
        return emptySet()
    }

    /**
     * Prestart recording.
     * @return Whether recorder prestarting operation can be performed or not.
     */
    @AccessOnDependencyThread
    override fun prestart(params: Camcorder.RecordingParams): Boolean {
        verifyAccess()
        Log.d(TAG, "prestart()")
        return this.prestartRecorder(this.recorderToken, params)
    }

    /**
     * Prestart recording.
     * @param recorderToken Recorder token.
     * @param params Recording parameters.
     * @return Whether recorder prestarting operation can be performed or not.
     */
    @AccessOnDependencyThread
    private fun prestartRecorder(recorderToken: Any, params: Camcorder.RecordingParams): Boolean {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "prestartRecorder() - Different recorder token: $recorderToken")
            return false
        }
        when (getCamcorderState(this)) {
            Camcorder.State.READY -> {
                Log.d(TAG, "prestartRecorder()")
                this.updateState(Camcorder.State.PRESTARTING)
                val internalParams = InternalRecordingParams(this, params)
                this.internalRecordingParams = internalParams
                this.onPrestartRecorder(recorderToken, internalParams)
                return true
            }
            else -> {
                Log.e(TAG, "prestartRecorder() - Invalid state : " + getCamcorderState(this))
                return false
            }
        }
    }

    /**
     * Call to initialize recorder.
     * @param flags Flags.
     * @return Whether preparation can be started or not.
     */
    @AccessOnDependencyThread
    override fun prepare(flags: Int): Boolean {
        verifyAccess()
        // check already enabled
        if (this.isEnabled) {
            Log.v(TAG, "prepare() - No need to prepare when enabled")
            return false
        }
        // check prepared
        if (this.streamSurface != null) {
            Log.v(TAG, "prepare() - Already preparing or prepared")
            return true
        }

        Log.w(TAG, "prepare()")

        // create & initialize recorder
        this.initializingRecorder(this.recorderToken)

        return true
    }

    /**
     * Prepare MediaRecorder.
     * @param mediaRecorder MediaRecorder to prepare.
     * @param surface Input surface.
     * @param params Recording parameters.
     * @return Whether MediaRecorder prepared successfully or not.
     */
    @AccessOnWorkerThread
    internal fun prepareMediaRecorder(mediaRecorder: MediaRecorder, surface: Surface?, params: InternalRecordingParams): Boolean {
        Log.d(TAG, "prepareMediaRecorder()")
        try {
            // prepare
            this.onPrepareMediaRecorder(mediaRecorder, params)
            mediaRecorder.setInputSurface(surface)
            if (this.prepareRecorderTimeoutOperation == null) {
                this.prepareRecorderTimeoutOperation = UniqueDispatcherOperation(this.dispatcher, {
                    // This compares the current token with itself, so the timeout always reports
                    // PREPARE_ERROR and the else branch is never taken.
                    if (this@CamcorderImpl.recorderToken === this@CamcorderImpl.recorderToken)
                        this@CamcorderImpl.onError(this@CamcorderImpl.recorderToken, params, Camcorder.Error.PREPARE_ERROR, "MediaRecorder prepare timeout")
                    else
                        Log.w(TAG, "prepareMediaRecorder() - Different recorder token: " + this@CamcorderImpl.recorderToken)
                })
            }
            // The timeout is rescheduled on every preparation, so its delay counts from this call,
            // with the length taken from FEATURE_TIMEOUT_PREPARE_RECORDER.
            this.prepareRecorderTimeoutOperation?.reschedule(Companion.FEATURE_TIMEOUT_PREPARE_RECORDER.getLong())
            val simulateFailureProb = Companion.FEATURE_PREPARATION_FAILURE_SIMULATION_PROBABILITY.getDouble()
            if (simulateFailureProb > 0 && Math.random() <= simulateFailureProb) {
                Log.w(TAG, "prepareMediaRecorder() - Simulate preparation failure")
                throw RuntimeException("Simulate preparation failure")
            }
            val simulateTime = Companion.FEATURE_SLOW_PREPARATION_SIMULATION_DELAY.getLong()
            if (simulateTime > 0) {
                Log.w(TAG, "prepareMediaRecorder() - Simulate slow preparation with $simulateTime ms")
                Thread.sleep(simulateTime)
                // When the simulated delay exceeds the timeout, the timeout action is run directly
                // and preparation reports failure without calling prepare().
                if (simulateTime > Companion.FEATURE_TIMEOUT_PREPARE_RECORDER.getLong()) {
                    this.prepareRecorderTimeoutOperation?.invoke()
                    return false
                }
            }
            mediaRecorder.prepare()
            // The timeout is cancelled on both success and failure, so PREPARE_ERROR is only
            // raised if prepare() itself does not return in time.
            this.prepareRecorderTimeoutOperation?.cancel()
        } catch (e: Throwable) {
            Log.e(TAG, "prepareMediaRecorder() - Fail to prepare MediaRecorder", e)
            this.prepareRecorderTimeoutOperation?.cancel()
            return false
        }

        return true
    }

    /**
     * Prepare to output video frames with OpenGL.
     * @param handle Handle of asynchronous operation.
     * @param params Recording parameters.
     * @return Whether GL video output is preparing or not.
     */
    @AccessOnDependencyThread
    internal fun prepareGLVideoOutput(handle: Handle, params: InternalRecordingParams): Boolean {
        // Only the handle of the current preview-start attempt may continue; a stale handle from
        // an earlier attempt is rejected.
        if (handle !== this.prepareStartingPreviewHandle) {
            Log.e(TAG, "prepareGLVideoOutput() - Handle is not match")
            return false
        }
        val surface = this.recorderSurface
        if (surface != null) {
            Log.d(TAG, "prepareGLVideoOutput() - Recorder surface : $surface")
            // GL objects must be created on the GL preview thread, so preparation is posted there
            // with the recorder surface as the EGL target.
            return this.core.runOnGLPreviewThread(Handle.INVALID, GLVideoOutputPreparer(this, params, handle, surface))
        } else {
            Log.e(TAG, "prepareGLVideoOutput() - Can not find recorder surface")
            return false
        }
    }

    /**
     * Release recorder.
     */
    @AccessOnDependencyThread
    private fun releaseRecorder() {
        // Release is idempotent: repeated calls while releasing or after becoming unavailable do
        // nothing.
        when (getCamcorderState(this)) {
            Camcorder.State.RELEASING, Camcorder.State.UNAVAILABLE -> return
            else -> {
            }
        }
        Log.d(TAG, "releaseRecorder()")
        this.updateState(Camcorder.State.RELEASING)
        this.onReleaseRecorder(this.recorderToken, this.internalRecordingParams)
    }

    /**
     * Release all GL objects.
     */
    @AccessOnWorkerThread
    private fun releaseGLVideoOutput() {
        Log.d(TAG, "releaseGLVideoOutput()")

        // stop GL filters
        for (filter in this.activeGLVideoFilters)
            when (filter.onStopFilter()) {
                OperationResult.SUCCEEDED, OperationResult.NONE -> {
                }
                else -> Log.e(TAG, "releaseGLVideoOutput() - Failed to stop filter $filter")
            }
        this.activeGLVideoFilters.clear()

        // release operations
        this.glRecordOperation?.cancel()

        // release GL objects
        this.glDrawingContext = release(this.glDrawingContext)
        this.glRecordRectangle = release(this.glRecordRectangle)
        this.externalOESTextureShader = release(this.externalOESTextureShader)
        this.glFilterBufferTexture0 = release(this.glFilterBufferTexture0)
        this.glFilterBufferTexture1 = release(this.glFilterBufferTexture1)
        this.glFilterTextureShader = release(this.glFilterTextureShader)

        // release EGL surface
        this.currentEglSurfaceHandle = close(this.currentEglSurfaceHandle)
        this.eglSurfaceHandle = close(this.eglSurfaceHandle)
    }

    /**
     * Resume paused recording.
     * @return Whether recorder resuming operation can be performed or not.
     */
    @AccessOnDependencyThread
    override fun resume(): Boolean {
        verifyAccess()
        Log.d(TAG, "resume()")
        return this.resumeRecorder(this.recorderToken, this.internalRecordingParams)
    }

    /**
     * Resume paused recording.
     * @param recorderToken Recorder token
     * @param params Recording parameters.
     * @return Whether recorder resuming operation can be performed or not.
     */
    @AccessOnDependencyThread
    private fun resumeRecorder(recorderToken: Any, params: InternalRecordingParams?): Boolean {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "resumeRecorder() - Different recorder token: $recorderToken")
            return false
        }
        var removePauseLater = false
        val prevState = getCamcorderState(this)
        when (prevState) {
            Camcorder.State.PAUSED -> {
            }
            Camcorder.State.PAUSING -> {
                // If the scheduled pause can no longer be cancelled it is already running, so the
                // actual resume is left to run after that pause completes; if it was cancelled,
                // the recorder was never paused and resumes directly.
                removePauseLater = !this.recordDispatcher.cancel(this.scheduledPauseOperationId)
                this.scheduledPauseOperationId = 0
            }
            else -> {
                Log.w(TAG, "resumeRecorder() - Invalid state : $prevState")
                return false
            }
        }
        this.updateState(Camcorder.State.RESUMING)

        // resume recording or resume later
        if (prevState == Camcorder.State.PAUSING && removePauseLater) {
            Log.d(TAG, "resumeRecorder() - Resume later")
            return true
        }
        this.onResumeRecorder(recorderToken, params)
        return true
    }

    /**
     * Resume paused recording.
     * @param recorderToken Recorder token
     * @param params Recording parameters.
     */
    @AccessOnDependencyThread
    private fun onResumeRecorder(recorderToken: Any, params: InternalRecordingParams?) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "onResumeRecorder() - Different recorder token: $recorderToken")
            return
        }
        val prevState = getCamcorderState(this)
        // This method may run later than resumeRecorder; if the state has moved on, for example to
        // PAUSING again, the resume is dropped.
        if (prevState != Camcorder.State.RESUMING)
            return
        val recorder = this.recorder
        if (recorder == null) {
            Log.e(TAG, "onResumeRecorder() - Can not find recorder")
            return
        }
        Log.d(TAG, "onResumeRecorder()")
        // The duration timer restarts here on the calling thread, before the recorder itself is
        // resumed on the record dispatcher.
        this.durationStartTime = SystemClock.elapsedRealtime()
        this.isDurationTimerStarted = true
        this.recordDispatcher.post(ResumeRecorderAction(recorder, recorderToken, params))
    }

}
