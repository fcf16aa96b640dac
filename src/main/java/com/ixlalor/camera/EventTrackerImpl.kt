/*
 * Sends analytics events to one of two backends, chosen by Device.isSupportedOS1(). When that
 * check is false, events go through a device-manager tracker found by reflection: its
 * preserveAppData method receives the action, the bundle values as strings and a fixed appid map.
 * When it is true, events go to OplusTrack.onCommon under a fixed project ID. Each backend is set
 * up lazily on the first logEvent, and boolean flags keep the result. oneTrace writes Int or
 * String values into system settings, first moving itself onto a lazily started handler thread.
 */
package com.ixlalor.camera

import android.content.Context
import android.os.Bundle
import com.heytap.providers.HeytapSettings
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.GlobalContextComponent
import com.ixlalor.base.component.GlobalContextComponentBuilder
import com.oplus.statistics.OTrackConfig
import com.oplus.statistics.OplusTrack
import java.lang.reflect.Method
import java.util.HashMap

/**
 * Implementation of [EventTracker].
 */
class EventTrackerImpl private constructor(owner: GlobalContext) : GlobalContextComponent("Event tracker", owner), EventTracker {

	/**
	 * Builder for [EventTrackerImpl].
	 */
	class Builder : GlobalContextComponentBuilder<EventTrackerImpl>(ComponentCreationPriority.ON_DEMAND, EventTrackerImpl::class.java) {
		/**
		 * The private constructor is reachable only here, so the Builder is the only way to obtain
		 * an instance.
		 */
		override fun create(owner: GlobalContext): EventTrackerImpl = EventTrackerImpl(owner)
	}


	companion object {

		private const val CAMERA_APPID = "YOUR_APP_ID"

		private const val ONEPLUS_ODM_APP_TRACKER = "net.oneplus.odm.insight.tracker.AppTracker"
		private const val ONEPLUS_ODM_APP_TRACKER_ANDROIDQ = "net.oneplus.odm.OpDeviceManagerInjector"
		private const val ONEPLUS_ODM_APP_TRACKER_GET_INSTANCE_METHOD = "getInstance"
		private const val ONEPLUS_ODM_APP_TRACKER_PRESERVE_APPDATA_METHOD = "preserveAppData"
		private const val ONEPLUS_ODM_APP_TRACKER_ONEVENT_METHOD = "onEvent"
		/**
		 * This is the key of the only entry in mdmExtraData, which is passed unchanged as the
		 * fourth argument of every preserveAppData call.
		 */
		private const val ONEPLUS_ODM_APP_TRACKER_EXTRA_APPID = "appid"

		// Project ID
		private const val ONEPLUS_DCS_PROJECT_ID = "30411_9"
	}


	// Private variables.
	private var isDcsInitialized = false
	/**
	 * This flag is set as soon as the first attempt starts and is never reset, so the reflection
	 * runs at most once. After that, a non-null mdmTracker is what signals success.
	 */
	private var isMdmInitialized = false
	/**
	 * This holds preserveAppData(Context, String, Map, Map) looked up on the tracker's runtime
	 * class. It stays null if the tracker is null or the lookup throws.
	 */
	private var mdmTrackPreserveAppData: Method? = null
	private var mdmTrackOnEvent: Method? = null
	/**
	 * This is the object returned by the static getInstance call and is the receiver for
	 * preserveAppData. It is null until setup succeeds.
	 */
	private var mdmTracker: Any? = null

	// MDM extra data.
	private val mdmExtraData = hashMapOf(ONEPLUS_ODM_APP_TRACKER_EXTRA_APPID to CAMERA_APPID)

	// MDM tracker data.
	private val mdmTrackerData = HashMap<String, String>()

	/**
	 * Initialize DCS
	 */
	@AccessOnDependencyThread
	private fun initializeDcs(): Boolean {
		// Unlike the MDM path, a failed DCS setup leaves the flag false, so every later logEvent
		// tries OplusTrack.init again.
		if (this.isDcsInitialized)
			return true
		Log.v(TAG, "initializeDcs()")
		try {
			OplusTrack.init(CameraApp.current().applicationContext, OTrackConfig.Builder().build())
			this.isDcsInitialized = true
		}catch (e: Throwable) {
			Log.e(TAG, "initializeDcs() - Failed", e)
			this.isDcsInitialized = false
			return false
		}
		return true
	}

	/**
	 * Initialize MDM.
	 */
	@AccessOnDependencyThread
	private fun initializeMdm(): Boolean {
		// validate state
		if (this.isMdmInitialized){
			// Repeat calls only report whether the single earlier attempt produced a tracker.
			return (this.mdmTracker != null)
		}

		Log.v(TAG, "initializeMdm()")
		// mark as initialized before trying, so a failed attempt is not repeated
		this.isMdmInitialized = true
		// initialize
		try {
			// get tracker instance
			val getInstanceMethod = Class.forName(ONEPLUS_ODM_APP_TRACKER_ANDROIDQ)
				.getDeclaredMethod(ONEPLUS_ODM_APP_TRACKER_GET_INSTANCE_METHOD)
			// getDeclaredMethod can return a non-public method, so access must be enabled before
			// invoke.
			getInstanceMethod.isAccessible = true
			// static method, so no receiver
			this.mdmTracker = getInstanceMethod.invoke(null)
			// get methods
			this.mdmTrackPreserveAppData = this.mdmTracker?.let{ it.javaClass.getDeclaredMethod(
					ONEPLUS_ODM_APP_TRACKER_PRESERVE_APPDATA_METHOD, Context::class.java, String::class.java, Map::class.java, Map::class.java)
			}
			this.mdmTrackPreserveAppData?.isAccessible = true
		}catch(e:Throwable) {
			Log.e(TAG, "initializeMdm() - Failed", e)
			// Clearing every handle here makes all later calls return false through the
			// isMdmInitialized check.
			this.mdmTracker = null
			this.mdmTrackPreserveAppData = null
			this.mdmTrackOnEvent = null
			return false
		}
		return true
	}


	/**
	 * Add event
	 *
	 * @param action Action name.
	 * @param params Parameters for tracking.
	 */
	@AccessOnDependencyThread
	override fun logEvent(action: String, params: Bundle) {
		Log.v(TAG, "logEvent() - action:$action params:$params")
		// check OS
		if (!Device.isSupportedOS1()) {
			// initialize
			if (!initializeMdm()){
				Log.e(TAG, "logEvent() - Failed to initialize MDM")
				return
			}

			// record data

			for (key in params.keySet()) {
				// Null bundle values are skipped and the rest are stored via toString, so an Int 3
				// becomes "3".
				val value = params[key]
				value?.let{
					this.mdmTrackerData[key] = it.toString()
				}
			}

			// track
			try {
				this.mdmTrackPreserveAppData?.let {
					// If the preserveAppData lookup yielded null, the event is dropped without any
					// log.
					it.invoke(this.mdmTracker, CameraApp.current().applicationContext, action, this.mdmTrackerData, this.mdmExtraData)
				}
			}catch(e: Throwable) {
				// mdmTrackerData is a shared field, so the finally block clears it even when the
				// call fails. This keeps one event's keys from leaking into the next.
				Log.e(TAG, "logEvent() - Failed", e)
			}finally{
				// clear
				this.mdmTrackerData.clear()
			}
		} else {
			// initialize
			if (!initializeDcs()) {
				Log.e(TAG, "logEvent() - Failed to initialize DCS")
				return
			}
			// record data
			val keys = params.keySet()
			// Unlike the MDM path, this map is created fresh for each call.
			val map = HashMap<String, String>()
			for (key in keys) {
				val value = params[key]
				value?.let{
					map[key] = it.toString()
				}
			}
			OplusTrack.onCommon(CameraApp.current().applicationContext, ONEPLUS_DCS_PROJECT_ID, action, map)
			map.clear()
		}
	}

	// Handler thread for tracing.
	private val oneTraceThread: HandlerThread by lazy { HandlerThread.createAndStart("One trace thread") }

	@ThreadSafe
	override fun oneTrace(key: String, value: Any) {
		// On other OS versions nothing is written and no trace thread is started.
		if(!Device.isSupportedOS1())
			return
		// check thread
		if (Thread.currentThread() != this.oneTraceThread) {
			// re-run on the trace thread
			this.oneTraceThread.dispatcher.post(key, value, this::oneTrace)
		} else {
			Log.v(TAG, "oneTrace() - key:$key value:$value")
			// runCatching swallows any failure from the settings writes. Values that are neither
			// Int nor String are ignored.
			runCatching {
				when(value) {
					is Int -> {
						HeytapSettings.System.putInt(CameraApp.current().applicationContext.contentResolver, key, value)
					}
					is String -> {
						HeytapSettings.System.putString(CameraApp.current().applicationContext.contentResolver, key, value)
					}
					else -> {}
				}
			}
		}
	}
}
