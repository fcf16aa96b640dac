/*
 * Supplies a current time in milliseconds that starts as the system clock and switches to time
 * from NtpTrustedTime once its cache is ready. initialize stores the context, starts a
 * HandlerThread and either attempts the switch at once when connected or registers a default
 * network callback. changeToNtpTime runs on that thread through the scheduler: it either switches,
 * notifies callbacks and unregisters the network callback, or refreshes and schedules another
 * attempt. getCurrentTimeMillis reads the result and falls back to the system clock if NTP time
 * disappears. Shared state is guarded by lock, and volatile flags allow unlocked first checks.
 */
package com.ixlalor.util

import android.annotation.SuppressLint
import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Handler
import android.os.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadMonitor
import com.ixlalor.base.UniqueCallbackScheduler

class TrustedTime private constructor() {
	// Callback.
	interface Callback {
		/**
		 * difference is NTP time minus system time, e.g. 1000500 - 1000000 = 500; it is called
		 * while lock is held.
		 */
		fun onNtpTimeReady(currentTime: Long, difference: Long)
	}
	
	
	// Companion objects.
	companion object {
		// Constants.
		private var changeToNtpTimeDelay = 3000L
		/**
		 * Retry delays: 3000 ms while a connected network exists, 60000 ms otherwise.
		 */
		private var changeToNtpTimeDelayNoNetwork = 60000L
		
		
		// Private fields.
		private val callbackList = mutableListOf<Callback>()
		@SuppressLint("StaticFieldLeak")
		private var context: Context? = null
		/**
		 * The lazy value is resolved on first use and throws if context is still null, so
		 * initialize sets context before any use of it.
		 */
		private val connectivityManager by lazy {
			val context = this.context ?: throw RuntimeException("No context")
			context.getSystemService(Context.CONNECTIVITY_SERVICE) as? ConnectivityManager
		}
		/**
		 * These volatile flags are read outside lock for fast paths and read again under lock
		 * before acting.
		 */
		@Volatile
		private var hasNetworkCallback = false
		@Volatile
		private var isInitialized = false
		@Volatile
		private var isUsingNtpTime = false
		private val lock = Any()
		@Volatile
		private var ntpTrustedTime: NtpTrustedTime? = null
		private var TAG = TrustedTime::class.java.simpleName
		@Volatile
		private var timeThread: HandlerThread? = null
		@Volatile
		private var timeThreadHandler: Handler? = null
		/**
		 * Every scheduled run calls changeToNtpTime with isInitializing false, so it refreshes
		 * when the cache is not ready.
		 */
		private val changeToNtpTimeScheduler = UniqueCallbackScheduler(Runnable { changeToNtpTime() })
		
		
		// Network callback.
		private val networkCallback = object: ConnectivityManager.NetworkCallback() {
			
			override fun onAvailable(network: Network) = onNetworkAvailable(network)
		}
		
		
		// Add callback.
		@JvmStatic
		fun addCallback(callback: Callback) = synchronized(lock) { callbackList += callback }
		
		
		// Change to NTP time.
		private fun changeToNtpTime(isInitializing: Boolean = false) {
			if (isUsingNtpTime) {
				return
			}
			synchronized(lock) {
				// A second check under lock, since another thread may have switched between the
				// first check and acquiring it.
				if (this.isUsingNtpTime) {
					return
				}
				// update as NTP time if needed
				if (isNtpTimeReady()) {
					val ntpTime = getNtpTime()
					val systemTime = System.currentTimeMillis()
					// getNtpTime returns 0 when there is no instance or reading fails, so 0 counts
					// as unavailable.
					if (ntpTime > 0) {
						setUsingNtpTime(true)
						val difference = ntpTime - systemTime
						Log.w(TAG, "changeToNtpTime() - NTP time is $ntpTime, difference is $difference")
						for (callback in callbackList) {
							callback.onNtpTimeReady(ntpTime, difference)
						}
						// After switching, network events are no longer needed to trigger
						// attempts.
						unregisterNetworkCallback()
						return
					}
				}
				// refresh
				if (!isInitializing) {
					try {
						this.ntpTrustedTime?.refresh()
					}
					catch (ex: Throwable) {
						Log.e(TAG, "changeToNtpTime() - Failed to refresh NTP time", ex)
					}
				}
			}
			// schedule next change
			if (this.connectivityManager?.activeNetworkInfo?.isAvailable == true
				&& this.connectivityManager?.activeNetworkInfo?.isConnected == true) {
				this.changeToNtpTimeScheduler.schedule(this.timeThreadHandler, changeToNtpTimeDelay)
			}
			else {
				this.changeToNtpTimeScheduler.schedule(this.timeThreadHandler, changeToNtpTimeDelayNoNetwork)
			}
		}
		
		
		// Get current time.
		@JvmStatic
		fun getCurrentTimeMillis(): Long {
			// Before initialize completes, this returns the system clock without taking lock.
			if (!isInitialized) {
				return System.currentTimeMillis()
			}
			synchronized(lock) {
				if (isUsingNtpTime) {
					val ntpTime = getNtpTime()
					if (ntpTime > 0) {
						return ntpTime
					}
					Log.e(TAG, "NTP time is unavailable unexpectedly")
					// Drops back to the system clock; the branches below then arrange the next
					// switch attempt.
					setUsingNtpTime(false)
				}
				if (isNtpTimeReady()) {
					// With the cache already ready, the attempt is rescheduled so the switch can
					// happen on the time thread.
					this.changeToNtpTimeScheduler.reschedule(this.timeThreadHandler)
				}
				else if (this.connectivityManager?.activeNetworkInfo?.isAvailable == true
					&& this.connectivityManager?.activeNetworkInfo?.isConnected == true) {
					this.changeToNtpTimeScheduler.schedule(this.timeThreadHandler, changeToNtpTimeDelay)
					return System.currentTimeMillis()
				}
				else {
					this.changeToNtpTimeScheduler.schedule(this.timeThreadHandler, changeToNtpTimeDelayNoNetwork)
				}
			}
			return System.currentTimeMillis()
		}
		
		
		// Initialize
		@JvmStatic
		fun initialize(context: Context) {
			if (isInitialized) {
				return
			}
			synchronized(lock) {
				if (isInitialized) {
					return
				}
				Log.w(TAG, "initialize()")
				// Kept in a static field for the process lifetime, which is why the lint warning
				// is suppressed.
				this.context = context
				try {
					this.ntpTrustedTime = NtpTrustedTime.getInstance()
				}
				catch (ex: Throwable) {
					Log.e(TAG, "initialize() - Failed to setup NtpTrustedTime", ex)
				}
				this.timeThread = HandlerThread("Trusted time thread").also {
					it.start()
				}
				this.timeThreadHandler = timeThread?.run {
					Handler(looper ?: throw RuntimeException())
				}?.also {
					it.post {
						// The monitor is prepared on the time thread itself, as the first posted
						// task.
						ThreadMonitor.prepare()
						ThreadMonitor.startMonitorCurrentThread()
					}
				}
				// Only the connected state is checked here, unlike the scheduling code, which also
				// requires availability.
				if (this.connectivityManager?.activeNetworkInfo?.isConnected == true) {
					changeToNtpTime(true)
				}
				else {
					Log.d(TAG, "initialize() - Wait for connectivity available")
					registerNetworkCallback()
				}
				// Set last, so unlocked callers keep getting system time until setup is complete.
				isInitialized = true
			}
		}
		
		
		// Check whether NTP time is ready or not.
		private fun isNtpTimeReady(): Boolean {
			// Any exception from the cache check counts as not ready.
			return try {
				this.ntpTrustedTime?.isCacheReady ?: false
			}
			catch (ex: Throwable) {
				false
			}
		}
		
		
		// Set using NTP time or not.
		private fun setUsingNtpTime(value: Boolean) {
			this.isUsingNtpTime = value
		}
		
		
		// Check whether using NTP time or not.
		fun isUsingNtpTime() = this.isUsingNtpTime
		
		
		// Get NTP time.
		private fun getNtpTime() = try {
			this.ntpTrustedTime?.currentTimeMillis ?: 0L
		}
		catch (ex: Throwable) {
			0L
		}
		
		
		// Notify network is available.
		fun onNetworkAvailable(network: Network) {
			// If the cache is ready, switching is left to getCurrentTimeMillis or the scheduler.
			if (isNtpTimeReady()) {
				return
			}
			Log.d(TAG, "onNetworkAvailable() - Ntp time is not ready, refresh")
			changeToNtpTime()
		}
		
		
		// Register network callback.
		@Synchronized
		private fun registerNetworkCallback() {
			// The flag prevents registering the same callback twice; this method synchronizes on
			// the companion, not on lock.
			if (this.hasNetworkCallback) {
				return
			}
			try {
				Log.d(TAG, "registerNetworkCallback()")
				(context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
					.registerDefaultNetworkCallback(this.networkCallback)
				this.hasNetworkCallback = true
			}
			catch (ex: Throwable) {
				Log.e(TAG, "registerNetworkCallback() - Fail to register network callback", ex)
			}
		}
		
		
		// Remove callback.
		@JvmStatic
		fun removeCallback(callback: Callback?) {
			if (callback == null) {
				return
			}
			synchronized(lock) { callbackList -= callback }
		}
		
		
		// Unregister network callback.
		@Synchronized
		private fun unregisterNetworkCallback() {
			if (!this.hasNetworkCallback) {
				return
			}
			try {
				Log.d(TAG, "unregisterNetworkCallback()")
				((context?.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager)
					.unregisterNetworkCallback(this.networkCallback))
				// Errors are ignored, and the flag stays true if unregistering throws.
				this.hasNetworkCallback = false
			}
			catch (ex: Throwable) {
			}
		}
	}
}
