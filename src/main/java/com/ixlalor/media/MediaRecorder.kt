package com.ixlalor.media

import com.ixlalor.base.Log
import com.ixlalor.util.Feature
import java.io.IOException

/**
 * [MediaRecorder] provides additional state checking, state changed event and some kind of tracing.
 */
class MediaRecorder : android.media.MediaRecorder() {

    /**
     * States of [MediaRecorder].
     */
    enum class State {
        /**
         * Initial or final state after calling [MediaRecorder.reset].
         */
        INITIAL,

        /**
         * State after calling [setAudioSource] or [setVideoSource].
         */
        INITIALIZED,

        /**
         * State after calling [setOutputFormat].
         */
        DATA_SOURCE_CONFIGURED,

        /**
         * Prepared state after calling [prepare].
         */
        PREPARED,

        /**
         * Recording state after calling [start] or [resume].
         */
        RECORDING,

        /**
         * Paused state after calling [pause].
         */
        PAUSED,

        /**
         * State for recorder which has been released.
         */
        RELEASED,

        /**
         * Error state.
         */
        ERROR
    }


    /**
     * Listener for [MediaRecorder] state changed event.
     */
    interface OnStateChangedListener {
        /**
         * Called when state of [MediaRecorder] changed.
         */
        fun onStateChanged(oldState: State, newState: State)
    }


    companion object {
        /**
         * Enable/disable tracing for state changed event.
         */
        private val FEATURE_TRACING_STATE = Feature.create("Tracing.MediaRecorder.State")

        /**
         * Category name for logging.
         */
        private const val TAG = "MediaRecorder"
    }


    /**
     * Get current state.
     */
    var state = State.INITIAL
        get
        private set

    // Private fields.
    private var stateChangedListener: OnStateChangedListener? = null

    /**
     * Written from the platform error callback thread and read there, so the volatile keeps the
     * callback from using a stale listener.
     */
    @Volatile
    private var errorListener: OnErrorListener? = null


    /**
     * The platform listener is installed once here and never replaced; setOnErrorListener below
     * only swaps the forwarded listener, so an error always moves state to ERROR before the caller
     * hears of it.
     */
    init {
        // Add error listener
        super.setOnErrorListener(object : OnErrorListener {
            // Runs on whatever thread the platform delivers errors on, so the state change and
            // listener call below may race with calls on the recording thread.
            override fun onError(mr: android.media.MediaRecorder?, what: Int, extra: Int) {
                // Print log
                if (MediaRecorder.FEATURE_TRACING_STATE.isTrue) {
                    Log.w(TAG, "[Tracing] error() - What : $what, extra : $extra")
                }

                // Update state
                setState(MediaRecorder.State.ERROR)

                // Call extern error listener
                errorListener?.onError(mr, what, extra)
            }
        })
    }


    /**
     * Check state for calling [MediaRecorder.pause].
     */
    val isAbleToPause: Boolean
        get() = state == State.RECORDING


    /**
     * Check state for calling [MediaRecorder.prepare].
     */
    val isAbleToPrepare: Boolean
        get() = state == State.DATA_SOURCE_CONFIGURED


    /**
     * Check state for calling [MediaRecorder.release].
     */
    val isAbleToRelease: Boolean
        get() = state != State.RELEASED


    /**
     * Check state for calling [MediaRecorder.reset].
     */
    val isAbleToReset: Boolean
        get() = state != State.RELEASED


    /**
     * Check state for calling [MediaRecorder.resume].
     */
    val isAbleToResume: Boolean
        get() = state == State.PAUSED


    /**
     * Check state for calling [MediaRecorder.setOutputFormat].
     */
    val isAbleToSetOutputFormat: Boolean
        get() = state == State.INITIALIZED


    /**
     * Check state for calling [MediaRecorder.setAudioSource] or [MediaRecorder.setVideoSource].
     */
    val isAbleToSetSource: Boolean
        get() = when (state) {
            // A second source may be set while INITIALIZED, so audio and video can both be
            // configured before setOutputFormat.
            MediaRecorder.State.INITIAL, MediaRecorder.State.INITIALIZED -> true
            else -> false
        }


    /**
     * Check state for calling [MediaRecorder.start].
     */
    val isAbleToStart: Boolean
        get() = state == State.PREPARED


    /**
     * Check state for calling [MediaRecorder.stop].
     */
    val isAbleToStop: Boolean
        get() = when (state) {
            // stop is allowed from PAUSED as well as RECORDING, so a paused recording can be
            // finished without resuming.
            MediaRecorder.State.RECORDING, MediaRecorder.State.PAUSED -> true
            else -> false
        }


    /**
     * Check state for not calling [MediaRecorder.pause].
     */
    val isUnableToPause: Boolean
        get() = !this.isAbleToPause


    /**
     * Check state for not calling [MediaRecorder.prepare].
     */
    val isUnableToPrepare: Boolean
        get() = !this.isAbleToPrepare


    /**
     * Check state for not calling [MediaRecorder.release].
     */
    private val isUnableToRelease: Boolean
        get() = !this.isAbleToRelease


    /**
     * Check state for not calling [MediaRecorder.reset].
     */
    val isUnableToReset: Boolean
        get() = !this.isAbleToReset


    /**
     * Check state for not calling [MediaRecorder.resume].
     */
    val isUnableToResume: Boolean
        get() = !this.isAbleToResume


    /**
     * Check state for not calling [MediaRecorder.setOutputFormat].
     */
    val isUnableToSetOutputFormat: Boolean
        get() = !this.isAbleToSetOutputFormat


    /**
     * Check state for not calling [MediaRecorder.setAudioSource] or [MediaRecorder.setVideoSource].
     */
    val isUnableToSetSource: Boolean
        get() = !this.isAbleToSetSource


    /**
     * Check state for not calling [MediaRecorder.start].
     */
    val isUnableToStart: Boolean
        get() = !this.isAbleToStart


    /**
     * Check state for not calling [MediaRecorder.stop].
     */
    val isUnableToStop: Boolean
        get() = !this.isAbleToStop


    // Pause recording.
    override fun pause() {
        // Check state
        if (this.isUnableToPause) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] pause() - Unable to pause, state : ${this.state}")
            }
            // An out-of-state call returns silently instead of letting the platform throw
            // IllegalStateException; callers that need to know must check the isAbleTo properties
            // first.
            return
        }

        // Pause recording
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] pause() - Start")
        }
        // If the platform call throws, setState below is skipped, so state stays at its old value
        // rather than moving on.
        super.pause()
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] pause() - End")
        }

        // Update state
        this.setState(State.PAUSED)
    }


    // Prepare recording.
    @Throws(IOException::class)
    override fun prepare() {
        // Check state
        if (this.isUnableToPrepare) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] prepare() - Unable to prepare, state : ${this.state}")
            }
            return
        }

        // Prepare recording
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] prepare() - Start")
        }
        // An IOException from the platform propagates to the caller and leaves state at
        // DATA_SOURCE_CONFIGURED.
        super.prepare()
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] prepare() - End")
        }

        // Update state
        this.setState(State.PREPARED)
    }


    // Release recorder.
    override fun release() {
        // Check state
        if (this.isUnableToRelease) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] release() - Unable to release, state : ${this.state}")
            }
            // Release is refused only once the recorder has already been released.
            return
        }

        // Release recorder
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] release() - Start")
        }
        super.release()
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] release() - End")
        }

        // Update state
        this.setState(State.RELEASED)
    }


    // Reset recorder.
    override fun reset() {
        // Check state
        if (this.isUnableToReset) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] reset() - Unable to reset, state : ${this.state}")
            }
            // Only RELEASED blocks reset, so reset is the way out of ERROR and every other state
            // back to INITIAL.
            return
        }

        // Reset recorder
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] reset() - Start")
        }
        super.reset()
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] reset() - End")
        }

        // Update state
        this.setState(State.INITIAL)
    }


    // Resume recording.
    override fun resume() {
        // Check state
        if (this.isUnableToResume) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] resume() - Unable to resume, state : ${this.state}")
            }
            return
        }

        // Resume recording
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] resume() - Start")
        }
        super.resume()
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] resume() - End")
        }

        // Update state
        this.setState(State.RECORDING)
    }


    // Set audio source.
    override fun setAudioSource(audioSource: Int) {
        // Check state
        if (this.isUnableToSetSource) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] setAudioSource() - Unable to set audio source, state : ${this.state}")
            }
            return
        }

        // Set audio source
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] setAudioSource() - Start")
        }
        // State becomes INITIALIZED even if it already was, which setState ignores as no change.
        super.setAudioSource(audioSource)
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] setAudioSource() - End")
        }

        // Update state
        this.setState(State.INITIALIZED)
    }


    // Set error listener.
    override fun setOnErrorListener(listener: android.media.MediaRecorder.OnErrorListener?) {
        // Stores the listener for forwarding from the listener installed in init; calling the
        // platform setter here would drop the ERROR state tracking.
        this.errorListener = listener
    }


    /**
     * Set listener for state changed event.
     */
    fun setOnStateChangedListener(listener: OnStateChangedListener) {
        // Replaces any earlier listener; only one is kept.
        this.stateChangedListener = listener
    }


    // Set output format.
    override fun setOutputFormat(outputFormat: Int) {
        // Check state
        if (this.isUnableToSetOutputFormat) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] setOutputFormat() - Unable to set output format, state : ${this.state}")
            }
            return
        }

        // Set output format
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] setOutputFormat() - Start")
        }
        super.setOutputFormat(outputFormat)
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] setOutputFormat() - End")
        }

        // Update state
        this.setState(State.DATA_SOURCE_CONFIGURED)
    }


    // Set video source.
    override fun setVideoSource(videoSource: Int) {
        // Check state
        if (this.isUnableToSetSource) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] setVideoSource() - Unable to set video source, state : ${this.state}")
            }
            return
        }

        // Set video source
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] setVideoSource() - Start")
        }
        super.setVideoSource(videoSource)
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] setVideoSource() - End")
        }

        // Update state
        this.setState(State.INITIALIZED)
    }


    // Start recording.
    override fun start() {
        // Check state
        if (this.isUnableToStart) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] start() - Unable to start, state : ${this.state}")
            }
            return
        }

        // Start recording
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] start() - Start")
        }
        super.start()
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] start() - End")
        }

        // Update state
        this.setState(State.RECORDING)
    }


    // Set state.
    private fun setState(value: State) {
        // Check state
        val oldState = this.state
        // Repeated transitions to the same state, such as a second source call, produce no log and
        // no callback.
        if (oldState == value) {
            return
        }

        // Set value
        this.state = value

        // Notify
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] state : $oldState -> $value")
        }
        // The listener sees the new state already stored, so reading state inside the callback
        // gives the new value.
        this.stateChangedListener?.onStateChanged(oldState, value)
    }


    // Stop recording.
    override fun stop() {
        // Check state
        if (this.isUnableToStop) {
            if (FEATURE_TRACING_STATE.isTrue) {
                Log.w(TAG, "[Tracing] stop() - Unable to stop, state : ${this.state}")
            }
            return
        }

        // Stop recording
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] stop() - Start")
        }
        super.stop()
        if (FEATURE_TRACING_STATE.isTrue) {
            Log.w(TAG, "[Tracing] stop() - End")
        }

        // Update state
        this.setState(State.INITIAL)
    }
}
