package com.ixlalor.camera.next.hardware

import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.isReleased
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.LinkedList

/**
 * Camera access manager.
 */
class CameraAccessManager private constructor() {

	/**
	 * Handle for camera access token.
	 */
	private class CameraAccessTokenHandle(camera : Camera, callback : (Handle, String, Boolean)->Unit) : Handle("CameraAccessToken") {
		/** Unique operation to delay token acquiring. */
		var delayAcquiringOperation : UniqueDispatcherOperation? = null
		/** Is access token active or not. */
		var isActive = false
		/** Call-back for access token acquring. */
		val callback = callback
		/** ID of camera. */
		val cameraId = camera.id
		/** Dispatcher of camera. */
		val dispatcher = camera.dispatcher
		/** Hardware count of camera. */
		val hardwareCount = camera.hardwareCount
		/** Unique operation to handle timeout of this handle. */
		val timeoutOperation = UniqueDispatcherOperation(camera.dispatcher, { onCameraAccessTokenTimeout(this) });

		/** Complete all pending works. */
		fun complete() {
			// Closing goes through onClose, so the token is released unless it was already removed
			// from the handle list.
			this.closeDirectly()
		}
		/** Called when closing handle. */
		override fun onClose(flags : Int) {
			// get slow token releasing delay
			val slowTokenReleasingDelay = FEATURE_SLOW_TOKEN_RELEASING_DELAY.getLong(0L)
			// Zero or a negative feature value means the token is released right away, in the
			// caller's thread.
			if (slowTokenReleasingDelay <= 0) { // fast token releasing
				releaseCameraAccessToken(this)
			} else { // slow token releasing
				Log.w(TAG, "onClose() - Simulate slow releasing: $slowTokenReleasingDelay ms")
				// Release runs later on the camera dispatcher, so the slot stays taken until then
				// and no pending handle can start before it.
				this.dispatcher.post(slowTokenReleasingDelay) { releaseCameraAccessToken(this) }
			}
		}
		/** Get string representation. */
		override fun toString() = "{$cameraId@${hashCode()}}"
	}


	/**
	 * All state here is shared by every camera; the public entry points and the release path are
	 * synchronized on the companion object.
	 */
	companion object {

		/** Maximum camera hardware count. */
		private const val MAX_CAMERA_HW_COUNT = 1
		/** Logging tag. */
		private const val TAG = "CameraAccessManager"
		/** Active camera hardware count. */
		@Volatile
		private var activeCameraHardwareCount = 0
		/** Feature for slow token acquiring. */
		private val FEATURE_SLOW_TOKEN_ACQUIRING_DELAY = Feature.create("Simulation.Delay.CameraAccessManager.SlowTokenAcquiring")
		/** Feature for slow token releasing. */
		private val FEATURE_SLOW_TOKEN_RELEASING_DELAY = Feature.create("Simulation.Delay.CameraAccessManager.SlowTokenReleasing")

		/** Active camera ID set. */
		private val activeCameraIds = HashSet<String>()
		/** Camera access token handle list. */
		private val cameraAccessTokenHandles= LinkedList<CameraAccessTokenHandle>()


		/**
		 * Acquire access token to camera.
		 * @param camera Camera to access.
		 * @param timeoutMillis Timeout value in millisecond.
		 * @param callback Call-back to notify token acquiring result.
		 *					Handle is the handle of access token.
		 * @return Handle for access token, or null if camera has been released. Handle will be closed by system if timeout, or user requests.
		 */
		@Synchronized
		fun acquireCameraAccessToken(camera : Camera, timeoutMillis : Long, callback : (Handle?, String, Boolean)->Unit) : Handle? {
			// check parameter
			if (camera.isReleased) {
				Log.e(TAG, "acquireCameraAccessToken() - Camera $camera has been released")
				return null
			}

			// create handle
			val handle = CameraAccessTokenHandle(camera, callback)
			// Adding the handle before activation lets the search below pick it up in the same
			// call; the list keeps creation order, so the oldest waiting handle wins.
			this.cameraAccessTokenHandles.add(handle)
			Log.v(TAG, "acquireCameraAccessToken() - Create handle $handle, active HW count : $activeCameraHardwareCount")

			// activate next handle
			this.activateNextHandle(camera.id)
			// A handle that was not activated at once waits for a release; a negative timeout
			// means it waits with no time limit.
			if (!handle.isActive) {
				Log.v(TAG, "acquireCameraAccessToken() - Handle $handle is not activated yet, timeout : $timeoutMillis")
				if (timeoutMillis >= 0) {
					handle.timeoutOperation.schedule(DispatcherPriority.DEFAULT, timeoutMillis)
				}
			}

			// complete
			return handle
		}

		/** Activate next camera handle. */
		@Synchronized
		private fun activateNextHandle(activeCameraId : String?) : Boolean {
			// check whether camera is already active
			if (activeCameraId != null && this.activeCameraIds.contains(activeCameraId))
				// A camera that already holds a token blocks a second token for the same ID until
				// the first is released.
				return false

			// find next handle to activate
			var nextHandle : CameraAccessTokenHandle? = null
			// A handle is skipped if it is already active, belongs to another camera when an ID is
			// given, would push the hardware count past MAX_CAMERA_HW_COUNT, or its camera is
			// already active. With a limit of 1, a camera with hardware count 1 can only start
			// when the count is 0.
			this.cameraAccessTokenHandles.forEach { handle ->
				// find by ID
				if (handle.isActive
					|| (activeCameraId != null && handle.cameraId != activeCameraId)
					|| activeCameraHardwareCount + handle.hardwareCount > MAX_CAMERA_HW_COUNT
					|| this.activeCameraIds.contains(handle.cameraId)) {
					return@forEach
				}
				// find by creating time
				if (nextHandle == null)
					nextHandle = handle
			}

			// activate handle
			val nextHandle_ = nextHandle
			if (nextHandle_ != null) {
				// update state
				this.activeCameraIds.add(nextHandle_.cameraId)
				// State is updated here, inside the lock, before the call-back runs, so a second
				// call cannot give the same slot to another handle.
				activeCameraHardwareCount += nextHandle_.hardwareCount
				Log.v(TAG, "activateNextHandle() - Activate handle : ${nextHandle_}, active HW count : $activeCameraHardwareCount")
				nextHandle_.isActive = true
				// Once active, a handle can no longer time out.
				nextHandle_.timeoutOperation.cancel()

				// call-back
				val callbackOperation = { ->
					if (nextHandle_.isActive) {
						Log.v(TAG, "activateNextHandle() - Call-back for ${nextHandle_}")
						// The call-back is posted, so it runs on the camera's own dispatcher
						// rather than inside this lock; isActive is checked again because the
						// handle may be released before the post runs.
						nextHandle_.callback(nextHandle_, nextHandle_.cameraId, true)
					} else
						Log.w(TAG, "activateNextHandle() - Handle $nextHandle_ has been released, no need to call-back")
				}

				// get slow token acquiring delay
				val slowTokenAcquiringDelay = FEATURE_SLOW_TOKEN_ACQUIRING_DELAY.getLong(0L)
				if (slowTokenAcquiringDelay <= 0) { // fast token acquiring
					nextHandle_.dispatcher.post(DispatcherPriority.SEND, callbackOperation)
				} else { // slow token acquiring
					Log.w(TAG, "activateNextHandle() - Simulate delay acquiring: $slowTokenAcquiringDelay ms")
					// This is kept on the handle so a timeout can cancel the delayed call-back.
					nextHandle_.delayAcquiringOperation = UniqueDispatcherOperation(nextHandle_.dispatcher, callbackOperation)
					nextHandle_.delayAcquiringOperation?.schedule(DispatcherPriority.SEND, slowTokenAcquiringDelay)
				}
				// True means one handle was activated; each call activates at most one.
				return true
			}
			Log.v(TAG, "activateNextHandle() - No next handle to activate")
			return false
		}

		/**
		 * Check the state of access token.
		 * @param handle Handle returned from [acquireCameraAccessToken].
		 * @return True if access token is acquired, false otherwise.
		 */
		@Synchronized
		fun isAccessTokenAcquired(handle : Handle?) : Boolean {
			return when (handle) {
				is CameraAccessTokenHandle -> handle.isActive
				else -> false
			}
		}

		/** Called when camera access token times out. */
		private fun onCameraAccessTokenTimeout(handle : CameraAccessTokenHandle) {
			// check state
			if (!synchronized(this) { !handle.isActive && this.cameraAccessTokenHandles.remove(handle) })
				// If the handle is active or no longer in the list, it was already activated, released
				// or timed out, so nothing is done.
				return
			Log.w(TAG, "onCameraAccessTokenTimeout() - Handle : $handle")

			// cancel delay acquiring operation
			handle.delayAcquiringOperation?.cancel()

			// call-back
			handle.callback(handle, handle.cameraId, false)

			// complete
			handle.complete()
		}

		/** Called when releasing camera access token. */
		@Synchronized
		private fun releaseCameraAccessToken(handle : CameraAccessTokenHandle) {
			// remove handle
			if (!this.cameraAccessTokenHandles.remove(handle))
				// Removing the handle first makes release run only once when close, timeout and a
				// delayed post all reach it.
				return
			handle.timeoutOperation.cancel()

			if (handle.isActive) {
				handle.isActive = false
				// Count and ID are given back only for an active handle, since only activation
				// took them.
				activeCameraHardwareCount -= handle.hardwareCount
				this.activeCameraIds.remove(handle.cameraId)
				Log.v(TAG, "releaseCameraAccessToken() - Handle : $handle (Active), active HW count : $activeCameraHardwareCount")
				// active next pending handle
				this.activateNextHandle(null)
			} else
				Log.v(TAG, "releaseCameraAccessToken() - Handle : $handle, active HW count : $activeCameraHardwareCount")
		}
	}
}
