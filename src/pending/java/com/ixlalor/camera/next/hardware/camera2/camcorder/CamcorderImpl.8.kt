package com.ixlalor.camera.next.hardware.camera2.camcorder

import android.media.MediaRecorder
import android.util.Size
import android.view.Surface
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.next.hardware.Camcorder
import com.ixlalor.camera.next.hardware.GLPreviewFilter
import com.ixlalor.camera.next.hardware.GLVideoFilter
import com.ixlalor.camera.next.hardware.PreviewFilter
import com.ixlalor.camera.next.hardware.VideoFilter
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.Camera2Core
import com.ixlalor.camera.next.hardware.camera2.wrappers.AbstractCamera2Wrapper
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.StreamConfigSelector
import com.ixlalor.camera.next.hardware.camcorderState
import com.ixlalor.camera.next.hardware.captureRate
import com.ixlalor.camera.next.hardware.isChangingFilterAvailable
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.maxDuration
import com.ixlalor.camera.next.hardware.videoFrameRate
import com.ixlalor.camera.next.hardware.videoSize
import com.ixlalor.camera.next.hardware.wrappers.PictureSizesSelector
import com.ixlalor.camera.next.hardware.wrappers.PreviewStateReceiver
import com.ixlalor.threading.Dispatcher

open class CamcorderImpl : AbstractCamera2Wrapper(), Camcorder, CaptureHandler, GLPreviewFilter, StreamConfigSelector, PictureSizesSelector<Camera2>, PreviewCaptureHandler, PreviewStateReceiver<Camera2> {

    internal val recordDispatcher: Dispatcher get() = recordDispatcherDelegate.value
    internal var recorderToken: Any? = null
    internal var recorderSurface: Surface? = null
    internal var isStoppingPrepared: Boolean = false
    internal var stoppingPreparationHandle: Handle = Handle.INVALID

    private val videoFilterHandles: MutableList<VideoFilterHandle> = ArrayList()
    private var isPreviewFrameCallbackSupported = false
    @ThreadSafe
    protected open var useOpenGLPreviewOutput: Boolean = false
    @ThreadSafe
    protected open var videoFrameDelayTime: Long = 0

    @AccessOnDependencyThread
    override fun registerFilter(filter: VideoFilter<*>): Handle {
        this.verifyAccess()
        if (!isChangingFilterAvailable) {
            Log.e(TAG, "registerFilter() - RECORDING state " + get(Camcorder.PROP_CAMCORDER_STATE) + " is not available")
            return Handle.INVALID
        }
        //GLVideoFilter
        if (filter is GLVideoFilter) {
            // The recorder surface is dropped when the first GL filter arrives, so the next
            // recording builds its output around the filter chain; the release runs on the record
            // dispatcher rather than this thread.
            if (videoFilterHandles.isEmpty()) {
                val surface = recorderSurface
                if (surface != null) {
                    recordDispatcher.post { surface.release() }
                    recorderSurface = null
                }
            }
            val handle = VideoFilterHandle(filter)
            videoFilterHandles.add(handle)
            return handle
        }
        Log.e(TAG, "registerFilter() - Filter " + filter + " is not available")
        return Handle.INVALID
    }

    @AccessOnDependencyThread
    protected fun selectProfile(): Camcorder.Profile? {
        // Returns null and logs when size, capture rate or frame rate is missing;
        // onSelectProfile() only runs when all three are set.
        val size = get(Camcorder.PROP_VIDEO_SIZE)
        if (size == null) {
            Log.e(TAG, "selectProfile() - No video size")
            return null
        }
        val captureRate = get(Camcorder.PROP_CAPTURE_RATE)
        if (captureRate == null) {
            Log.e(TAG, "selectProfile() - No capture rate")
            return null
        }
        val frameRate = get(Camcorder.PROP_VIDEO_FRAME_RATE)
        if (frameRate != null) {
            return onSelectProfile(size, captureRate, frameRate)
        }
        Log.e(TAG, "selectProfile() - No frame rate")
        return null
    }

    @AccessOnDependencyThread
    override fun <TValue> set(key: PropertyKey<TValue>, value: TValue): Boolean {
        // Video size, capture rate and frame rate may only change while the camcorder is
        // UNAVAILABLE, ERROR or RELEASING; any other state throws instead of returning false.
        if (key == Camcorder.PROP_CAPTURE_RATE || key == Camcorder.PROP_VIDEO_FRAME_RATE || key == Camcorder.PROP_VIDEO_SIZE) {
            when (get(Camcorder.PROP_CAMCORDER_STATE)) {
                Camcorder.State.UNAVAILABLE,
                Camcorder.State.ERROR,
                Camcorder.State.RELEASING -> {
                    if (super.set(key, value)) {
                        // Picture sizes depend on the video size, so they are recomputed after it
                        // changes.
                        if (key == Camcorder.PROP_VIDEO_SIZE) {
                            getCore().invalidatePictureSizes()
                        }
                        return true
                    }
                    return false
                }
            }
            throw RuntimeException("Set " + key + " is not available on " + get(Camcorder.PROP_CAMCORDER_STATE))
        } else if (key == Camcorder.PROP_IS_CAMCORDER_ENABLED) {
            when (get(Camcorder.PROP_CAMCORDER_STATE)) {
                Camcorder.State.UNAVAILABLE,
                Camcorder.State.ERROR,
                Camcorder.State.RELEASING -> {
                    if (super.set(key, value)) {
                        // Enabling takes the handles that block multi-picture capture, preview
                        // frame callbacks (when unsupported) and, when requested, attaches this
                        // object as the GL preview filter; each is taken once, as guarded by
                        // isInvalid().
                        if (value as Boolean) {
                            if (isInvalid(multiPictureCaptureDisablingHandle)) {
                                multiPictureCaptureDisablingHandle = (getCore() as Camera2Core).disableMultiPictureCapture()
                            }
                            if (!isPreviewFrameCallbackSupported && isInvalid(disablePreviewFrameHandle)) {
                                disablePreviewFrameHandle = getCore().disablePreviewFrameCallback()
                            }
                            if (useOpenGLPreviewOutput && isInvalid(glPreviewFilterHandle)) {
                                glPreviewFilterHandle = getCore().requestPreviewFilter(this as PreviewFilter)
                            }
                        } else {
                            // close() returns the value to store, so each handle field is reset
                            // after it is released.
                            multiPictureCaptureDisablingHandle = close(multiPictureCaptureDisablingHandle)
                            disablePreviewFrameHandle = close(disablePreviewFrameHandle)
                            glPreviewFilterHandle = close(glPreviewFilterHandle)
                        }
                        // Both preview and picture sizes are recomputed whether the camcorder was
                        // enabled or disabled.
                        getCore().invalidatePreviewSizes()
                        getCore().invalidatePictureSizes()
                        return true
                    }
                    return false
                }
            }
            throw RuntimeException("Set " + key + " is not available on " + get(Camcorder.PROP_CAMCORDER_STATE))
        }
        return super.set(key, value)
    }

    @AccessOnDependencyThread
    override fun start(params: Camcorder.RecordingParams): Boolean {
        this.verifyAccess()
        Log.d(TAG, "start()")
        return startRecorder(recorderToken, params)
    }

    @AccessOnDependencyThread
    private fun startRecorder(recorderToken: Any?, params: Camcorder.RecordingParams): Boolean {
        // Stale calls are dropped: only a token identical (by reference) to the current
        // recorderToken may start recording, so a request made for an earlier recorder does
        // nothing.
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "startRecorder() - Different recorder token: " + recorderToken)
            return false
        }
        val currentState = camcorderState
        when (currentState) {
            Camcorder.State.PRESTARTED,
            Camcorder.State.PRESTARTING,
            Camcorder.State.READY -> {
                // State moves to STARTING before the branch, so a PRESTARTING camcorder is already
                // marked STARTING when the prestart finishes and the deferred start takes over.
                updateState(Camcorder.State.STARTING)
                when (currentState) {
                    Camcorder.State.PRESTARTING -> {
                        Log.d(TAG, "startRecorder() - Start later")
                        return true
                    }
                    else -> {
                        val recordingParams1 = InternalRecordingParams(this, params)
                        // Parameters given at prestart must match the ones given now; with no
                        // prestart, the new parameters become the active ones and are used by
                        // stop().
                        if (prestartRecordingParams == null) {
                            internalRecordingParams = recordingParams1
                        } else if (recordingParams1 != prestartRecordingParams) {
                            Log.w(TAG, "startRecorder() - RECORDING params are not the same: " + recordingParams1 + ", " + prestartRecordingParams)
                            return false
                        }
                        // Clears per-session stopping state so a stop preparation left from the
                        // previous recording does not carry into this one.
                        prestartRecordingParams = null
                        isStoppingPrepared = false
                        stoppingPreparationHandle = Handle.INVALID
                        onStartRecorder(recorderToken, recordingParams1)
                        return true
                    }
                }
            }
            else -> {
                Log.e(TAG, "startRecorder() - Invalid state : " + currentState)
                return false
            }
        }
    }

    @AccessOnDependencyThread
    override fun stop() {
        this.verifyAccess()
        // A disabled camcorder ignores stop() without logging or touching state.
        if (isDisabled) {
            return
        }
        Log.d(TAG, "stop()")
        stopRecorder(recorderToken, internalRecordingParams)
    }

    @AccessOnDependencyThread
    private fun stopRecorder(recorderToken: Any?, params: InternalRecordingParams?) {
        if (recorderToken !== this.recorderToken) {
            Log.w(TAG, "stopRecorder() - Different recorder token: " + recorderToken)
            return
        }
        // true when the scheduled pause could not be cancelled any more
        var recordCancel = false
        val currentState = camcorderState
        when (currentState) {
            Camcorder.State.PRESTARTING,
            Camcorder.State.STARTING,
            Camcorder.State.RESUMING,
            Camcorder.State.PRESTARTED -> {
            }
            Camcorder.State.PAUSING -> {
                // cancel() returning false means the scheduled pause already ran or is running on
                // the record dispatcher, so the stop must wait for it.
                recordCancel = !recordDispatcher.cancel(scheduledPauseOperationId)
                scheduledPauseOperationId = 0
            }
            Camcorder.State.PAUSED,
            Camcorder.State.RECORDING -> {
            }
            else -> {
                Log.d(TAG, "stopRecorder() - Ignore state : " + currentState)
                return
            }
        }
        // STOPPING is set and the waiting flag raised even when the actual stop is deferred, so
        // the code finishing the pause or start sees that a stop was requested.
        updateState(Camcorder.State.STOPPING)
        synchronized(this.waitForStoppingLock) {
            isWaitingForRecorderStopping = true
        }
        if (recordCancel) {
            Log.w(TAG, "stopRecorder() - Stop later for pause")
            return
        }
        // In PRESTARTING, STARTING or RESUMING the recorder is still in transition, so
        // onStopRecorder() is left to whoever completes that step; PRESTARTED, PAUSED, RECORDING
        // and a cancelled pause stop right away.
        if (!recordCancel &&
                (currentState == Camcorder.State.PRESTARTING ||
                        currentState == Camcorder.State.STARTING ||
                        currentState == Camcorder.State.RESUMING)) {
            Log.w(TAG, "stopRecorder() - Stop later")
            return
        }
        this.onStopRecorder(recorderToken, params)
    }

    @AccessOnDependencyThread
    private fun updateState(state: Camcorder.State): Boolean {
        // The state is written with the read-only setter and checked against its final value, so a
        // listener that changes it again counts as failure.
        if (!this.setReadOnlyAndCheckFinalValue(Camcorder.PROP_CAMCORDER_STATE, state)) {
            Log.e(TAG, "updateState() - Fail to update state " + this.camcorderState + " to " + state)
            return false
        }
        // Reaching READY clears any earlier error.
        if (state === Camcorder.State.READY) {
            this.setReadOnly(Camcorder.PROP_ERROR, Camcorder.Error.NONE)
        }
        return true
    }

    @AccessOnDependencyThread
    private fun unregisterFilter(handle: VideoFilterHandle) {
        this.verifyAccess()
        if (!this.isChangingFilterAvailable) {
            // Unlike registerFilter(), which logs and returns INVALID, closing a filter handle in
            // a state that forbids filter changes throws.
            throw RuntimeException("unregisterFilter() - RECORDING state " + this.get(Camcorder.PROP_CAMCORDER_STATE) + " is not available")
        } else if (this.videoFilterHandles.remove(handle)) {
            // Mirror of registerFilter(): once the last filter goes, the filtered surface is
            // released so recording can go back to the plain recorder surface.
            if (this.videoFilterHandles.isEmpty()) {
                val surface = this.recorderSurface
                if (surface != null) {
                    this.recordDispatcher.post { surface.release() }
                    this.recorderSurface = null
                }
            }
        } else {
            Log.d(TAG, "unregisterFilter() - Can not find Handle in list")
        }
    }

    /**
     * Callback to select video source.
     *
     * @return Video source type, can be [MediaRecorder.VideoSource.DEFAULT], [MediaRecorder.VideoSource.SURFACE]
     * or [MediaRecorder.VideoSource.CAMERA].
     */
    @AccessOnDependencyThread
    protected open fun onSelectVideoSource(): Int {
        // Surface input is the default; subclasses may choose the camera or default source
        // instead.
        return MediaRecorder.VideoSource.SURFACE
    }

    internal var scheduledPauseOperationId: Long = 0
    /**
     * Read outside the lock as well, so it is volatile; writes go through waitForStoppingLock.
     */
    @Volatile
    private var isWaitingForRecorderStopping = false
    private val waitForStoppingLock = Any()
    private lateinit var recordDispatcherDelegate: Lazy<Dispatcher>

    private var multiPictureCaptureDisablingHandle: Handle? = null
    private var disablePreviewFrameHandle: Handle? = null
    private var glPreviewFilterHandle: Handle? = null

    // Internal recording parameters.
    private var internalRecordingParams: InternalRecordingParams? = null
    private var prestartRecordingParams: Camcorder.RecordingParams? = null

    /**
     * Closing the handle removes its filter through unregisterFilter(), so the dependency-thread
     * and state rules apply on close.
     */
    private inner class VideoFilterHandle(val filter: VideoFilter<*>) : Handle("VideoFilter") {
        override fun onClose(flags: Int) {
            this@CamcorderImpl.unregisterFilter(this)
        }
    }

    private enum class InternalState {
        DATA_SOURCE_CONFIGURED,
        ERROR,
        INITIAL,
        INITIALIZED,
        PREPARED,
        RECORDING,
        RELEASED
    }

    // Internal parameters for recording.
    class InternalRecordingParams(recorder: Camcorder, params: Camcorder.RecordingParams) : Camcorder.RecordingParams(params) {
        val captureRate: Double?
        val filterList: ArrayList<VideoFilter<*>>
        val frameRate: Double?
        val frameSize: Size?
        val maxDuration: Int
        /**
         * Written from other threads while preparing, hence volatile.
         */
        @Volatile
        var isRecorderPreparingReady: Boolean = false
        @Volatile
        var isGLPreparingReady: Boolean = false
        @Volatile
        var profile: Camcorder.Profile? = null

        init {
            this.captureRate = recorder.captureRate
            this.frameRate = recorder.videoFrameRate
            this.frameSize = recorder.videoSize
            this.maxDuration = recorder.maxDuration
            this.filterList = ArrayList<VideoFilter<*>>()
        }
    }

    companion object {
        /**
         * One recorder thread is shared by all instances and started lazily on first use.
         */
        private val recorderThreadDelegate = lazy { HandlerThread("Camcorder recorder").apply { start() } }
        val recorderThread: HandlerThread get() {
            return recorderThreadDelegate.value
        }
    }
}
