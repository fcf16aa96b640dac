package com.ixlalor.camera

import android.os.Bundle
import android.os.Message
import android.os.Messenger
import android.os.Process
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device
import com.ixlalor.base.GlobalContextComponentOwnerActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.isRunning
import com.ixlalor.camera.display.DisplayEffectManager
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.util.Feature

open class CameraActivity : GlobalContextComponentOwnerActivity(), OnePlusCamera {
	// Class for disabling capture UI.
	private inner class CaptureUIDisablingHandle(reason: String, val flags: Int) : InternalHandle("DisableCaptureUI: $reason (${SystemClock.elapsedRealtime()})") {
		override fun onClose(flags: Int) {
			enableCaptureUI(this)
		}
	}

	// Handle for enabling gyroscope.
	private inner class GyroscopeHandle(val callback: (FloatArray, Long) -> Unit) : InternalHandle("Gyroscope") {
		override fun onClose(flags: Int) {
			disableGyroscope(this)
		}
	}

	// Constant.
	companion object {
		private val FEATURE_TRACK_CAPTURE_UI_DISABLING = Feature("Track capture UI disabling", false)
		private val FEATURE_TRACK_TOUCH_EVENTS = Feature("Track touch events", false)
		private val UI_UPDATE_FLAG_GYROSCOPE = nextUpdateFlag()
	}

	// Private fields.
	private val attachedCameras = HashSet<Camera>()
	private val captureUIDisablingHandles = HashSet<CaptureUIDisablingHandle>()
	private lateinit var cameraPreviewReceivingStateChangedCallback: PropertyChangedCallback<Boolean>
	private lateinit var cameraPreviewStateChangedCallback: PropertyChangedCallback<OperationState>
	private lateinit var cameraStateChangedCallback: PropertyChangedCallback<Camera.State>
	private var cameraServiceMessenger: Messenger? = null
	private lateinit var cameraServiceCallbackMessenger: Messenger
	private var latestMotionEvent: MotionEvent? = null
	private var isDispatchingTouchEvent = false
	private var isDroppingTouchEvents = false
	private var isHandlingTouchEventRequested = false
	private var isTouchDownEventHandled = false
	private val gyroscopeEnablingHandles = ArrayList<GyroscopeHandle>()
	private lateinit var id: String

	// Detach from camera.
	private fun detachFromCamera(camera: Camera) {
		// Callbacks are removed only for cameras that are still attached, so a second detach does
		// nothing.
		if (!this.attachedCameras.remove(camera)) {
			return
		}
		Log.w(TAG, "detachFromCamera() - Detach from $camera")
		camera.removeCallback(Camera.PROP_IS_PREVIEW_RECEIVED, this.cameraPreviewReceivingStateChangedCallback)
		camera.removeCallback(Camera.PROP_PREVIEW_STATE, this.cameraPreviewStateChangedCallback)
		camera.removeCallback(Camera.PROP_STATE, this.cameraStateChangedCallback)
	}

	// Dispatch key event.
	@AccessOnDependencyThread
    override fun dispatchKeyEvent(event: KeyEvent?): Boolean {
		// update idle timer
		this.resetIdleTimer()

		// check key
		if (event?.keyCode == KeyEvent.KEYCODE_ENTER) {
			// ENTER moves focus to the content view before normal dispatch, so the key reaches it
			// even when no view had focus.
			Log.d(TAG, "dispatchKeyEvent() - Focus to content view")
			get(PROP_CONTENT_VIEW)?.requestFocus()
		}

		// log
		Log.d(TAG, "dispatchKeyEvent() - Key: ${event?.keyCode}, action: ${event?.action}")

		// call super
		return super.dispatchKeyEvent(event)
	}

	// Dispatch touch event.
	@AccessOnDependencyThread
    override fun dispatchTouchEvent(ev: MotionEvent?): Boolean {
		// check state
		if (ev == null)
			return false

		// update idle timer
		this.resetIdleTimer()

		// start handling
		this.isDispatchingTouchEvent = true
		// Reset per event; handlers set this during super.dispatchTouchEvent() to ask that the
		// activity also see an event already consumed by a view.
		this.isHandlingTouchEventRequested = false
		try {
			// check action
			val action = ev.action
			if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
				Log.t(TAG, "dispatchTouchEvent() - Action: $action, position: (${ev.x}, ${ev.y}) [start]")

			// check state
			if (action == MotionEvent.ACTION_DOWN) {
				// check navigation bar clicking for full screen gesture
				val screenSize = get(PROP_SCREEN_SIZE)
				val navBarHeight = if (Device.isSupportedOS1()) 0 else screenSize.navigationBarSize
				// Touches that start inside the bottom navigation-bar strip under full-screen
				// gestures are dropped until the next DOWN; on OS1 devices the strip height counts
				// as 0, so nothing is dropped by position.
				this.isDroppingTouchEvents = get(PROP_IS_FULL_SCREEN_GESTURE_ENABLED) && ev.y >= screenSize.height - navBarHeight
				if (this.isDroppingTouchEvents)
					Log.w(TAG, "dispatchTouchEvent() - Touch on navigation bar when using full screen gesture")
				else
					setReadOnly(PROP_IS_TOUCHING_ON_SCREEN, true)
			}
			if (this.isDroppingTouchEvents) {
				// drop event
				if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
					Log.t(TAG, "dispatchTouchEvent() - Drop event")
				return false
			}

			// handle event
			this.latestMotionEvent?.recycle()
			// Keep a private copy because the framework may reuse the incoming event;
			// dropTouchEvents() later turns this copy into a synthetic CANCEL. The previous copy
			// is recycled first so only one is held.
			this.latestMotionEvent = MotionEvent.obtain(ev)
			var handled = false
			try {
				// A throw from view dispatch is swallowed so the UP/CANCEL bookkeeping below still
				// runs and the touching state can't stay stuck at true.
				handled = super.dispatchTouchEvent(ev)
			} catch (_: Throwable) {}
			val isUpOrCancel = (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)

			// raise callback if needed
			if (handled) {
				// Once the activity has handled the DOWN, it must also get the matching UP/CANCEL,
				// even when a view consumed it, to close its own gesture state.
				if (isUpOrCancel && this.isTouchDownEventHandled) {
					if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
						Log.t(TAG, "dispatchTouchEvent() - Force handling UP/CANCEL event")
					onTouchEvent(ev)
				} else if (this.isHandlingTouchEventRequested) {
					if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
						Log.t(TAG, "dispatchTouchEvent() - Event has been handled, but requested to be handled by activity also")
					onTouchEvent(ev)
				} else if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
					Log.t(TAG, "dispatchTouchEvent() - Event has been handled")
			}
			if (isUpOrCancel)
				setReadOnly(PROP_IS_TOUCHING_ON_SCREEN, false)
			if (FEATURE_TRACK_TOUCH_EVENTS.isTrue)
				Log.t(TAG, "dispatchTouchEvent() - Action: $action, position: (${ev.x}, ${ev.y}) [end]")
			return handled
		} catch (ex: Throwable) {
			Log.e(TAG, "dispatchTouchEvent() - Unhandled error occurred", ex)
			return false
		} finally {
			// Cleared on every exit path, including the early drop return and the error return.
			this.isDispatchingTouchEvent = false
		}
	}

	// Disable capture UI.
	@AccessOnDependencyThread
	override fun disableCaptureUI(reason: CharSequence, flags: Int): Handle {
		this.verifyAccess()
		// A handle meant to close on pause is useless while not running:
		// enableCaptureUIAfterPausing() would never run for it, so an INVALID handle is returned
		// and capture UI stays as it is.
		if (flags and OnePlusCamera.FLAG_CLOSE_WHEN_PAUSED != 0 && !get(PROP_IS_RUNNING)) {
			Log.w(TAG, "disableCaptureUI() - No need to disable because activity is not running")
			if (FEATURE_TRACK_CAPTURE_UI_DISABLING.isTrue)
				Log.printShortStackTrace(TAG)
			return Handle.INVALID
		}
		val handle = CaptureUIDisablingHandle(reason.toString(), flags)
		this.captureUIDisablingHandles += handle
		Log.w(TAG, "disableCaptureUI() - Handle: $handle, count: ${this.captureUIDisablingHandles.size}")
		if (FEATURE_TRACK_CAPTURE_UI_DISABLING.isTrue)
			Log.printShortStackTrace(TAG)
		// Only the first of several overlapping disable requests flips the property;
		// enableCaptureUI() restores it when the last handle is removed.
		if (this.captureUIDisablingHandles.size == 1)
			setReadOnly(PROP_IS_CAPTURE_UI_ENABLED, false)
		return handle
	}

	// Disable display effect.
	@AccessOnDependencyThread
	private fun disableDisplayEffect() {
		// With no service connection nothing is sent, and no log is written.
		val messenger = this.cameraServiceMessenger ?: return
		Log.v(TAG, "disableDisplayEffect()")
		val pid = Process.myPid()
		var msg: Message? = null
		val self = this
		val appInfo = self.applicationInfo
		val msgData = Bundle()
		msgData.putParcelable("ApplicationInfo", appInfo)

		// assertive display
		msg = Message.obtain(null, -1260200, 0, pid, msgData)
		msg.replyTo = this.cameraServiceCallbackMessenger
		try {
			messenger.send(msg)
		} catch (_: Throwable) {}

		// On OS1 devices auto brightness goes through DisplayEffectManager directly, not through
		// the service message.
		if (Device.isSupportedOS1()) {
			DisplayEffectManager.setOplusAutoBrightnessAdjustment(false, this);
		} else {
			// auto brightness adjustment
			val msgDataAutoBrightness = Bundle()
			// OwnerId lets the service match this release to the request made with the same id
			// when enabling.
			msgDataAutoBrightness.putString("OwnerId", this.id)
			msgDataAutoBrightness.putParcelable("ApplicationInfo", appInfo)
			msg = Message.obtain(null, -1260300, 0, pid, msgDataAutoBrightness)
			msg.replyTo = this.cameraServiceCallbackMessenger
			try {
				messenger.send(msg)
			} catch (_: Throwable) {}
		}
		if (Device.isHbmSupported()) {
			// HBM
			val msgDataHbm = Bundle()
			msgDataHbm.putString("OwnerId", this.id)
			msgDataHbm.putParcelable("ApplicationInfo", appInfo)
			msg = Message.obtain(null, -1260400, 0, pid, msgDataHbm)
			msg.replyTo = this.cameraServiceCallbackMessenger
			try {
				messenger.send(msg)
			} catch (_: Throwable) {}
		}
	}

	// Disable gyroscope.
	@AccessOnDependencyThread
	private fun disableGyroscope(handle: GyroscopeHandle) {
		this.verifyAccess()
		// The UI update runs only when the last handle goes away; a repeat close is ignored
		// because remove() returns false.
		if (this.gyroscopeEnablingHandles.remove(handle) && this.gyroscopeEnablingHandles.isEmpty()) {
			this.scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE)
		}
	}

	// Drop touch events.
	@AccessOnDependencyThread
	final override fun dropTouchEvents() {
		this.verifyAccess()
		val isTouchingOnScreen = get(PROP_IS_TOUCHING_ON_SCREEN)
		// Without an active touch there is no gesture to cancel, and isDroppingTouchEvents is left
		// as it is.
		if (!isTouchingOnScreen)
			return
		Log.w(TAG, "dropTouchEvents()")
		// Stays set until the next ACTION_DOWN recomputes it, so the rest of the current gesture
		// is ignored.
		this.isDroppingTouchEvents = true
		val motionEvent = this.latestMotionEvent
		if (motionEvent != null) {
			val converted = MotionEvent.obtain(motionEvent)
			// Views get a CANCEL copy of the last event at the same position, so they drop any
			// gesture in progress. The copy is always recycled; latestMotionEvent stays owned by
			// dispatchTouchEvent().
			converted.action = MotionEvent.ACTION_CANCEL
			try {
				super.dispatchTouchEvent(converted)
			} catch (_: Throwable) {} finally {
				converted.recycle()
			}
		} else {
			Log.e(TAG, "dropTouchEvents() - No latest motion event to dispatch")
		}
		setReadOnly(PROP_IS_TOUCHING_ON_SCREEN, false)
	}

	// Enable capture UI.
	@AccessOnDependencyThread
	private fun enableCaptureUI(handle: CaptureUIDisablingHandle) {
		this.verifyAccess()
		// Closing a handle twice, or an unknown one, must not change the count or enable the UI
		// early.
		if (!this.captureUIDisablingHandles.remove(handle))
			return
		Log.w(TAG, "enableCaptureUI() - Handle: $handle, remaining count: ${this.captureUIDisablingHandles.size}")
		if (FEATURE_TRACK_CAPTURE_UI_DISABLING.isTrue)
			Log.printShortStackTrace(TAG)
		if (this.captureUIDisablingHandles.isEmpty())
			setReadOnly(PROP_IS_CAPTURE_UI_ENABLED, true)
	}

	// Enable capture UI after pausing activity.
	@AccessOnDependencyThread
	private fun enableCaptureUIAfterPausing() {
		// Iterate over a snapshot because closing a handle removes it from the set through
		// enableCaptureUI().
		for (handle in this.captureUIDisablingHandles.toTypedArray()) {
			if (handle.flags and OnePlusCamera.FLAG_CLOSE_WHEN_PAUSED != 0)
				Handle.close(handle)
		}
	}

	// Enable display effect.
	@AccessOnDependencyThread
	private fun enableDisplayEffect() {
		val messenger = this.cameraServiceMessenger
		if (messenger == null) {
			Log.w(TAG, "enableDisplayEffect() - No service connection")
			return
		} else if (!isRunning) {
			Log.w(TAG, "enableDisplayEffect() - Activity is not running")
			return
		}
		Log.v(TAG, "enableDisplayEffect()")
		val pid = Process.myPid()
		val self = this
		val appInfo = self.applicationInfo
		val msgData = Bundle()
		msgData.putParcelable("ApplicationInfo", appInfo)

		// assertive display
		var msg: Message? = Message.obtain(null, -1260200, 1, pid, msgData)
		msg!!.replyTo = this.cameraServiceCallbackMessenger
		try {
			messenger.send(msg)
		} catch (ex: Throwable) {
			Log.w(TAG, "enableDisplayEffect() - Failed to enable assertive display", ex)
		}

		if (Device.isSupportedOS1()) {
			DisplayEffectManager.setOplusAutoBrightnessAdjustment(true, this);
		} else {
			// auto brightness adjustment
			val msgDataAutoBrightness = Bundle()
			msgDataAutoBrightness.putString("OwnerId", this.id)
			msgDataAutoBrightness.putParcelable("ApplicationInfo", appInfo)
			msg = Message.obtain(null, -1260300, 1, pid, msgDataAutoBrightness)
			msg.replyTo = this.cameraServiceCallbackMessenger
			try {
				messenger.send(msg)
			} catch (ex: Throwable) {
				Log.w(TAG, "enableDisplayEffect() - Failed to enable auto brightness adjustment", ex)
			}
		}
		if (Device.isHbmSupported()) {
			// HBM
			val msgDataHbm = Bundle()
			msgDataHbm.putString("OwnerId", this.id)
			msgDataHbm.putParcelable("ApplicationInfo", appInfo)
			msg = Message.obtain(null, -1260400, 1, pid, msgDataHbm)
			msg.replyTo = this.cameraServiceCallbackMessenger
			try {
				messenger.send(msg)
			} catch (ex: Throwable) {
				Log.w(TAG, "enableDisplayEffect() - Failed to enable HBM", ex)
			}
		}
	}

	// Enable gyroscope.
	@AccessOnDependencyThread
	override fun enableGyroscope(callback: (FloatArray, Long) -> Unit, flags: Int): Handle {
		// check state
		this.verifyAccess()

		// create handle
		val handle = GyroscopeHandle(callback)
		this.gyroscopeEnablingHandles += handle

		// schedule updating UI
		if (this.gyroscopeEnablingHandles.size == 1)
			this.scheduleUpdateUI(UI_UPDATE_FLAG_GYROSCOPE)

		return handle
	}

	// Finish.
	@AccessOnDependencyThread
	override fun finish() {
		// finish task if needed
		if (isSecureMode)
			// In secure mode the task is also taken out of recents when finishing.
			super.finishAndRemoveTask()
		else
			super.finish()
	}

}
