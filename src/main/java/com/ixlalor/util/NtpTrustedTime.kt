/*
 * Keeps a process-wide cache of time fetched over SNTP and works out the current time from it with
 * the device's elapsed-realtime clock. refresh passes a request to the scheduler, which runs
 * forceRefreshInternal on the dedicated handler thread. That method checks a system property and
 * connectivity, then queries the O2 list before the H2 list. A successful query stores the server
 * time, the elapsed-realtime reading it matches, and half the round trip, and marks the cache
 * ready. currentTimeMillis and cacheAge read those fields, so currentTimeMillis throws until some
 * query has succeeded.
 */
package com.ixlalor.util

import android.net.ConnectivityManager
import android.os.Looper
import android.os.SystemClock
import android.utils.SntpClient
import com.ixlalor.base.BaseApplication
import com.ixlalor.base.Device
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.HandlerUtils
import com.ixlalor.base.Log
import com.ixlalor.base.ParameterizedRunnable
import com.ixlalor.base.UniqueCallbackScheduler

/**
 * A singleton wrapper class to support get tiem from ntp server.
 */
class NtpTrustedTime private constructor() {

    /**
     * To identify the server type.
     */
    enum class ServerType {
        O2,
        H2
    }

    // Constant.
    private val TIMEOUT_CONNECT_SERVER = 10000L
    private var cachedNtpCertainty = 0L
    /**
     * This is the elapsed-realtime reading taken at the moment cachedNtpTime was valid. cacheAge
     * subtracts it from SystemClock.elapsedRealtime, so both values must come from that same
     * clock.
     */
    private var cachedNtpElapsedRealtime = 0L
    private var cachedNtpTime = 0L
    private val forceRefreshScheduler: UniqueCallbackScheduler
    private val networkHandler: HandlerThread// Fields

    // Properties.
    var isCacheReady = false
        /**
         * Only a successful server query sets this, and this class never sets it back to false.
         * Once it is true, refresh without force returns at once.
         */
        private set

    init {
        // Create thread
        this.networkHandler = HandlerThread("Ntp Trusted Time", false)
        this.networkHandler.start()
        // The scheduler's argument is cast to Boolean, so every call to schedule must pass a
        // Boolean.
        this.forceRefreshScheduler = UniqueCallbackScheduler(ParameterizedRunnable<Any?> { arg -> this.forceRefreshInternal(arg as Boolean) })
    }

    private fun forceRefreshInternal(force: Boolean) {
        // check flag
        if (isCacheReady && !force) {
            return
        }

        // check device
        val forceServerType = Device.getSystemProperty("persist.sys.force_ntp_server")
        // A property value of "NotGet" stops all fetching. Any other value, including an empty
        // one, lets the refresh go on.
        if (forceServerType == "NotGet") {
            return
        }

        // check connectivity manager
        val connectivityManager = BaseApplication.current().getSystemService(ConnectivityManager::class.java)
        if (connectivityManager == null) {
            Log.w(TAG, "forceRefreshInternal() - Connectivity manager is empty")
            return
        }

        // check network.
        val activeNetwork = connectivityManager.getActiveNetworkInfo()
        val isConnected = activeNetwork != null && activeNetwork!!.isConnected()
        if (!isConnected) {
            Log.d(TAG, "forceRefreshInternal() - No network connected")
            return
        }
        // The O2 list is tried first unless the property equals "CN". The H2 list is tried only
        // when O2 is skipped or fails.
        if ("CN" != forceServerType && this.getTimeFromServer(ServerType.O2)) {
            return
        }

        // get time from H2 server.
        if (!this.getTimeFromServer(ServerType.H2)) {
            Log.w(TAG, "forceRefreshInternal() - Cannot get time from all servers")
        }
    }

    /**
     * Calculate cache age.
     */
    val cacheAge: Long
        get() = if (this.isCacheReady) SystemClock.elapsedRealtime() - this.cachedNtpElapsedRealtime else Long.MAX_VALUE

    /**
     * Get certainty of cache time in ms.
     */
    fun getCachedNtpCertainty() = this.cachedNtpCertainty

    /**
     * Get cached time.
     */
    fun getCachedNtpTime() = this.cachedNtpTime

    /**
     * Get current time in ms.
     */
    val currentTimeMillis: Long
        get() {
            if (!this.isCacheReady) {
                throw IllegalStateException("Missing authoritative time source")
            }
            // For example, a cachedNtpTime of 1,000,000 with a reference of 5,000 and an
            // elapsedRealtime of 8,000 gives an age of 3,000 and a result of 1,003,000.
            return this.cachedNtpTime + this.cacheAge
        }

    /**
     * Refresh current time. This would force refresh if time has expired.
     */
    fun refresh(force: Boolean = false): Boolean {
        if (this.isCacheReady && !force) {
            return true
        }
        // If the cache is missing or the refresh is forced, the result is the scheduler's return
        // value. The fetch itself runs later on networkHandler.
        return this.forceRefreshScheduler.schedule(this.networkHandler, force)
    }

    /**
     * When forceUpdate is false, the loop stops at the first server that answers. When it is true,
     * every server is queried and each later success overwrites the cache. The method returns true
     * if any server answered.
     */
    private fun getTimeFromServer(serverType: ServerType, forceUpdate: Boolean = false): Boolean {
        return when (serverType) {
            NtpTrustedTime.ServerType.O2 -> {
                val ntpO2Client = SntpClient()
                var result = false
                var timeServerAddr: String
                val servers = NTP_SERVER_O2
                val serverCount = servers.size
                for (index in 0..serverCount - 1) {
                    timeServerAddr = servers[index]
                    // Math.toIntExact would throw ArithmeticException if the timeout ever went
                    // beyond the Int range.
                    if (ntpO2Client.requestTime(timeServerAddr, Math.toIntExact(this.TIMEOUT_CONNECT_SERVER))) {
                        this.isCacheReady = true
                        this.cachedNtpTime = ntpO2Client.getNtpTime()
                        this.cachedNtpElapsedRealtime = ntpO2Client.getNtpTimeReference()
                        // The certainty is half the round trip, so a round trip of 120 ms gives 60
                        // ms.
                        this.cachedNtpCertainty = ntpO2Client.getRoundTripTime() / 2L
                        // Reading currentTimeMillis here cannot throw, because isCacheReady was
                        // set just above.
                        Log.d(TAG, "getTimeFromServer() - Success to get time from O2 server : " + timeServerAddr + ", current time : " + this.currentTimeMillis + ", cached ntp time : " + this.cachedNtpTime + ", cached ntp elapsed real time : " + this.cachedNtpElapsedRealtime + ", cached ntp certainty : " + this.cachedNtpCertainty)
                        result = true
                        if (!forceUpdate) {
                            return result
                        }
                    } else {
                        Log.d(TAG, "getTimeFromServer() - Fail to get time from O2 server : " + timeServerAddr)
                    }
                }
                return result

            }
            // This branch takes the same steps as O2. NTP_SERVER_H2 has no entries, so the loop
            // never runs and the branch returns false. forceRefreshInternal therefore logs its
            // warning whenever O2 fails.
            NtpTrustedTime.ServerType.H2 -> {
                val ntpH2Client = SntpClient()
                var result = false
                var timeServerAddr: String
                val servers = NTP_SERVER_H2
                val serverCount = servers.size
                for (index in 0..serverCount - 1) {
                    timeServerAddr = servers[index]
                    if (ntpH2Client.requestTime(timeServerAddr, Math.toIntExact(this.TIMEOUT_CONNECT_SERVER))) {
                        this.isCacheReady = true
                        this.cachedNtpTime = ntpH2Client.getNtpTime()
                        this.cachedNtpElapsedRealtime = ntpH2Client.getNtpTimeReference()
                        this.cachedNtpCertainty = ntpH2Client.getRoundTripTime() / 2L
                        Log.d(TAG, "getTimeFromServer() - Success to get time from H2 server : " + timeServerAddr + ", current time : " + this.currentTimeMillis + ", cached ntp time : " + this.cachedNtpTime + ", cached ntp elapsed real time : " + this.cachedNtpElapsedRealtime + ", cached ntp certainty : " + this.cachedNtpCertainty)
                        result = true
                        if (!forceUpdate) {
                            return result
                        }
                    } else {
                        Log.d(TAG, "getTimeFromServer() - Fail to get time from H2 server : " + timeServerAddr)
                    }
                }
                return result

            }
        }
    }

    /**
     * Off the main thread, it queries both lists directly with forceUpdate true, so every server
     * is contacted and the cache is updated. It does not go through the scheduler. On the main
     * thread, it reposts itself to networkHandler instead.
     */
    fun testAllServers() {
        if (Thread.currentThread() != Looper.getMainLooper().getThread()) {
            this.getTimeFromServer(ServerType.O2, true)
            this.getTimeFromServer(ServerType.H2, true)
        } else {
            HandlerUtils.post(this.networkHandler, object : Runnable {

                /**
                 * Execute runnable.
                 */
                override fun run() {
                    testAllServers()
                }
            })
        }
    }

    companion object {

        // Static fields.
        private val TAG = NtpTrustedTime::class.java.getSimpleName()
        private var singleton: NtpTrustedTime? = null
        private val NTP_SERVER_H2 = arrayOf<String>()
        private val NTP_SERVER_O2 = arrayOf("time.android.com")

        /**
         * The class lock makes sure concurrent first calls create just one instance, and so start
         * just one handler thread.
         */
        fun getInstance(): NtpTrustedTime {
            synchronized(NtpTrustedTime::class.java) {
                var instance = singleton
                if (instance == null) {
                    instance = NtpTrustedTime()
                    singleton = instance
                }
                return instance
            }
        }
    }
}
