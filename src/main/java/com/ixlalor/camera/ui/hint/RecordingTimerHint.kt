/*
 * Shows a top-most hours:minutes:seconds timer while video is starting or recording. Each change
 * of the capture duration from the video capture controller first rechecks visibility from the
 * capture state and duration, then replaces the text. A second callback on the manual-control flag
 * chooses between the formatted timer and a fixed slow-motion text, held in customRecordingText,
 * which takes priority on the next duration change. onRelease removes both callbacks before the
 * base release.
 */
package com.ixlalor.camera.ui.hint

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.R
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.captureState

import java.util.Locale

/**
 * Hint for recording timer
 */
class RecordingTimerHint(onePlusCamera: OnePlusCamera) : DefaultHint(onePlusCamera, Hint.Role.TOP_MOST) {

	// Private fields.
	private var customRecordingText: String? = null

	// Called when capture duration changed
	private val captureDurationChangedCB = object : PropertyChangedCallback<Long> {
		// Visibility is decided before the text changes, so a close for an ended recording still
		// happens even though the text is then set.
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Long>, args: PropertyChangeEventArgs<Long>) {
			updateHintVisibility()
			// customRecordingText, when not null, replaces the timer; otherwise the new duration
			// is formatted.
			text = this@RecordingTimerHint.customRecordingText ?: formatDurationToString(args.newValue)
		}
	}

	private val isManualControlChangedCB = object : PropertyChangedCallback<Boolean> {
		override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
			// True sets the field to null so the timer shows; false stores the slow-motion text.
			// It takes effect only at the next duration change.
			customRecordingText = if (args.newValue) null else onePlusCamera.context.getString(R.string.slow_motion_recording_text)
		}
	}

	init {
		this.onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_DURATION, this.captureDurationChangedCB)
		this.onePlusCamera.videoCaptureController.addCallback(VideoCaptureController.PROP_IS_MANUAL_CONTROL, this.isManualControlChangedCB)
		// The background is assigned only when the drawable loads; a null result leaves the base
		// background unchanged.
		this.onePlusCamera.context.getDrawable(R.drawable.recording_timer_hint_background)?.let { backgroundDrawable = it }
	}

	/**
	 * Format duration to string
	 * @param duration Video capture duration.
	 * @return String for duration. (xx:xx:xx)
	 */
	@AccessOnDependencyThread
	private fun formatDurationToString(duration: Long): String {
		// Duration is treated as seconds: 3725 gives 1 hour, 125 left, 2 minutes, then 5 seconds,
		// formatted as "01:02:05".
		val hours = duration / 3600
		var duration = duration - 3600 * hours
		val minutes = duration / 60
		duration -= 60 * minutes
		val seconds = duration
		// Locale.US keeps ASCII digits, and %02d pads each part to two digits; hours of 100 or
		// more print in full.
		return String.format(Locale.US, "%02d:%02d:%02d", hours, minutes, seconds)
	}

	/**
	 * Called when releasing the hint.
	 */
	@AccessOnDependencyThread
	override fun onRelease() {
		this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_DURATION, this.captureDurationChangedCB)
		this.onePlusCamera.videoCaptureController.removeCallback(VideoCaptureController.PROP_IS_MANUAL_CONTROL, this.isManualControlChangedCB)
		super.onRelease()
	}

	// Update hint visibility
	@AccessOnDependencyThread
	private fun updateHintVisibility() {
		// STARTING counts too, so the timer can appear before the state reaches RECORDING.
		val isRecording = this.onePlusCamera.videoCaptureController.captureState == VideoCaptureController.CaptureState.RECORDING || this.onePlusCamera.videoCaptureController.captureState == VideoCaptureController.CaptureState.STARTING
		// A negative duration closes the hint even while recording; zero is accepted.
		val isDurationValid = this.onePlusCamera.videoCaptureController.get(VideoCaptureController.PROP_CAPTURE_DURATION) >= 0L
		if (isRecording && isDurationValid) {
			open()
		} else {
			close()
		}
	}
}
