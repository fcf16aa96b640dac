package com.ixlalor.camera.location

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.location.Location
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.AccessOnWorkerThread
import com.ixlalor.base.BaseActivity.State
import com.ixlalor.base.Device
import com.ixlalor.base.EventHandler
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.HandlerThread
import com.ixlalor.base.Log
import com.ixlalor.base.PermissionEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Rotation
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.isRunning
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraActivityComponent
import com.ixlalor.camera.CameraActivityComponentBuilder
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.OnePlusCameraApp
import com.ixlalor.camera.R
import com.ixlalor.camera.isServiceMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.location.cloneOrNull
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature
import java.util.HashMap

/**
 * Default location manager.
 */
/** @suppress */
class LocationManagerImpl private constructor(cameraActivity: CameraActivity) : CameraActivityComponent("Location manager", cameraActivity), LocationManager {

    /**
     * Builder class.
     */
    class Builder : CameraActivityComponentBuilder(ComponentCreationPriority.HIGH, LocationManagerImpl::class) {

        override fun create(cameraActivity: CameraActivity): Component =
            LocationManagerImpl(cameraActivity)
    }


    /**
     * Location update listener.
     */
    private class LocationListener(@Volatile var locationManager: LocationManagerImpl?, val provider: String) : android.location.LocationListener {

        override fun onLocationChanged(location: Location) {
            locationManager?.let {
                // The fix arrives on the location update thread, so it is forwarded to the
                // component's dispatcher before state is touched.
                it.dispatcher.post { it.onLocationUpdated(provider, location) }
            }
        }

        override fun onProviderDisabled(provider: String) {}

        override fun onProviderEnabled(provider: String) {}

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle?) {}
    }


    /**
     * Constants, features and shared thread.
     */
    companion object {
        /** @suppress */
        private const val INTERVAL_LOCATION_UPDATE_SIMULATION = 3000L// 3 seconds
        /** @suppress */
        private const val PI: Double = 3.1415926535897932384626

        /**
         * Feature switch for dumping location.
         */
        private val FEATURE_DUMP_LOCATION = Feature.create("Dump.LocationManager.Location")
        /**
         * Feature control for whether check GCJ02 or not.
         * location needed to be converted from WGS84 to GCJ02,
         * if user is located in China.
         */
        private val FEATURE_LOCATION_GCJ02 = Feature.create("LocationManager.CheckGcj02IsUsed")
        /**
         * Feature control for maximum valid location accuracy.
         */
        private val FEATURE_MAX_LOCATION_ACCURACY = Feature.create("LocationManager.MaxLocationAccuracy")
        /**
         * Feature control for maximum valid location time interval.
         */
        private val FEATURE_MAX_LOCATION_TIME_INTERVAL = Feature.create("LocationManager.MaxLocationTimeInterval")
        /**
         * Feature switch for simulating location update.
         */
        private val FEATURE_SIMULATE_LOCATION_UPDATE = Feature.create("Simulation.LocationManager.LocationUpdate")
        /** @suppress */
        private const val SIMULATION_PROVIDER = "simulation"

        /**
         * Thread for receiving location update.
         */
        private val locationUpdateThread : HandlerThread by lazy { HandlerThread("Location update thread").apply { start() } }

        /**
         * Pre-defined location permissions.
         */
        private val LOCATION_PERMISSIONS = setOf(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
    }


    // Private fields.
    @AccessOnWorkerThread
    private var currentLocation: Location? = null
    private var isBroadcastRegistered = false
    private var isLocationUpdateStarted = false
    private var systemLocationManager: android.location.LocationManager? = null
    private val systemSettingsChangedReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            when (intent.action) {
                android.location.LocationManager.MODE_CHANGED_ACTION ->
                    dispatcher.post { this@LocationManagerImpl.onSystemLocationModeChanged() }
            }
        }
    }


    // Private variables.
    private var locationSettingsKey = ""


    // Constructor.
    init {
        enablePropertyLogs(LocationManager.PROP_IS_ENABLED, 1)
        enablePropertyLogs(LocationManager.PROP_IS_LOCATION_PERMISSION_GRANTED, 1)
        enablePropertyLogs(LocationManager.PROP_IS_SYSTEM_LOCATION_SETTINGS_ON, 1)
    }


    // Check location permission.
    @AccessOnDependencyThread
    private fun checkLocationPermissions() {
        // check permissions
        val locationGranted = if (cameraActivity.checkSelfPermission(Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)
            // Only the coarse permission is checked. Fine location is covered through the
            // permission events, which watch both permissions.
            true
        else {
            Log.w(TAG, "checkLocationPermissions() - Location Permission is not granted")
            false
        }

        // update state
        setReadOnly(LocationManager.PROP_IS_LOCATION_PERMISSION_GRANTED, locationGranted)
    }


    // Check settings.
    @AccessOnDependencyThread
    private fun checkSettings() {
        // check flags
        var isEnabled = false
        // In the China region, location is allowed only after the app-specific permission has been
        // granted. Service mode always disables location.
        if ((!Device.isChinaRegion()
            || application.get(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED) == true)
            && !onePlusCamera.isServiceMode) {
            val savingLocationOn = isSavingLocationOn
            if (savingLocationOn == null) // not set by user
                isEnabled = if (!LocationManager.FEATURE_ENABLE_BY_DEFAULT.isTrue) // not enable by default
                    // When the user has not chosen and location is not enabled by default, the
                    // feature stays off regardless of the system settings.
                    setReadOnly(LocationManager.PROP_IS_ENABLED, false)
                else if (isSystemLocationSettingsOn) // enabled by default
                    true
                else {
                    Log.w(TAG, "checkSettings() - Disable because system settings is OFF")
                    false
                }
            else if (savingLocationOn == true) // set as on by user
                isEnabled = if (isSystemLocationSettingsOn)
                    true
                else {
                    Log.w(TAG, "checkSettings() - Disable because system settings is OFF")
                    false
                }
            else // set as off by user
                isEnabled = false
        }

        // update state
        if (setReadOnlyAndCheckFinalValue(LocationManager.PROP_IS_ENABLED, isEnabled)) {
            if (isEnabled)
                startLocationUpdate()
            else
                stopLocationUpdate()
        }
    }


    // Check system location settings.
    @AccessOnDependencyThread
    private fun checkSystemSettings() {
        var isSystemServiceOn = false
        val locationManager = systemLocationManager
        if (locationManager != null) {
            // Either provider being on counts as the system location setting being on.
            if (locationManager.isProviderEnabled(android.location.LocationManager.NETWORK_PROVIDER)) {
                Log.v(TAG, "checkSystemSettings() - Network provider is ON")
                isSystemServiceOn = true
            } else
                Log.w(TAG, "checkSystemSettings() - Network provider is OFF")
            if (locationManager.isProviderEnabled(android.location.LocationManager.GPS_PROVIDER)) {
                Log.v(TAG, "checkSystemSettings() - GPS provider is ON")
                isSystemServiceOn = true
            } else
                Log.w(TAG, "checkSystemSettings() - GPS provider is OFF")
        } else
            Log.e(TAG, "checkSystemSettings() - No system location manager")

        // update state
        setReadOnly(LocationManager.PROP_IS_SYSTEM_LOCATION_SETTINGS_ON, isSystemServiceOn)
    }


    /**
     * Get property value.
     * @return Property value.
     */
    @AccessOnDependencyThread
    override fun <TValue> get(key: PropertyKey<TValue>): TValue? {
        when (key) {
            LocationManager.PROP_LOCATION -> {
                var outputLocation: Location? = null
                currentLocation?.let {
                    outputLocation = it.cloneOrNull()
                    outputLocation?.let {
                        // Only the clone is restamped, so every caller sees the fix as current.
                        // The stored location keeps the time it was accepted.
                        it.time = System.currentTimeMillis()
                        it.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()
                    }
                }
                // The result is null when no fix is held or cloning fails; TValue is nullable, so
                // the cast is allowed.
                @Suppress("UNCHECKED_CAST")
                return outputLocation as TValue
            }
            else -> return super.get(key)
        }
    }


    /**
     * Whether saving location is on in settings or not, or Null if it is not chosen by user yet.
     * Setting it saves whether location tags is needed to be saved in image or not.
     */
    @AccessOnDependencyThread
    override var isSavingLocationOn: Boolean? = null
        get() {
            // check state
            if (locationSettingsKey.isEmpty())
                // Before onInitialize the key is empty, so the setting reads as not chosen.
                return null

            // check settings
            val settings = settings
            if (settings.contains(locationSettingsKey))
                // The default is used only if the key exists, so in practice this returns the
                // stored choice.
                return settings.getBoolean(locationSettingsKey, LocationManager.FEATURE_ENABLE_BY_DEFAULT.isTrue)

            // nothing chosen by user
            return null
        }
        set(value) {
            // check state
            verifyAccess()

            // save settings
            locationSettingsKey.let {
                // Writes made before onInitialize are silently ignored, because no key exists yet.
                if (it.isNotEmpty()) {
                    field = value
                    settings[it] = value
                }
            }
        }


    /// PropertyChanged callbacks.
    ///


    /**
     * Prepare callback for camera change.
     */
    @AccessOnDependencyThread
    override fun onPrepareCameraChangedCallback(): PropertyChangedCallback<Camera>? = null


    /**
     * Prepare callback for rotation change.
     */
    @AccessOnDependencyThread
    override fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? = null


    /// Others.
    ///


    // Called when activity state changes.
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: State, newState: State) {
        super.onActivityStateChanged(prevState, newState)

        // register or unregister broadcast receiver
        when (newState) {
            State.RESUMING -> {
                // Cancelling the opposite operation means a quick pause followed by a resume
                // leaves only the latest register or unregister pending.
                unregisterBroadcastReceiverOperation.cancel()
                registerBroadcastReceiverOperation.schedule()
                // System settings are refreshed before checkSettings, so that it sees the provider
                // state that was just read.
                checkLocationPermissions()
                checkSystemSettings()
                checkSettings()
            }
            State.PAUSING -> {
                registerBroadcastReceiverOperation.cancel()
                unregisterBroadcastReceiverOperation.schedule()
                // Updates stop on every pause; the next resume decides again whether to restart
                // them.
                stopLocationUpdate()
            }
            else -> {}
        }
    }


    // Called when de-initializing.
    @AccessOnDependencyThread
    override fun onDeinitialize() {
        val app = CameraApp.current()

        // unregister callbacks
        app.removeCallback(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED, hydrogenSpecificPermissionGrantedCB)

        // unregister event handlers
        app.removeHandler(GlobalContext.EVENT_PERMISSION_DENIED, permissionDeniedHandler)
        app.removeHandler(GlobalContext.EVENT_PERMISSION_GRANTED, permissionGrantedHandler)

        // stop location update
        stopLocationUpdate()
        // With no system manager, any later start or stop call posts nothing.
        systemLocationManager = null

        // unregister broadcast
        registerBroadcastReceiverOperation.cancel()
        // Reschedule rather than schedule, so unregistration is still queued while the component
        // is torn down.
        unregisterBroadcastReceiverOperation.reschedule()

        super.onDeinitialize()
    }


    /**
     * Callback when a property value of application has been changed.
     */
    private val hydrogenSpecificPermissionGrantedCB = PropertyChangedCallback<Boolean> { _, _, _ -> checkSettings() }


    // Called when initializing.
    @AccessOnDependencyThread
    override fun onInitialize() {
        super.onInitialize()
        locationSettingsKey = getString(R.string.settings_key_save_location)

        val app = CameraApp.current()

        // register callbacks
        if (Device.isChinaRegion() && app.get(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED) != true)
            app.addCallback(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED, hydrogenSpecificPermissionGrantedCB)

        // register event handlers
        app.addHandler(GlobalContext.EVENT_PERMISSION_DENIED, permissionDeniedHandler)
        app.addHandler(GlobalContext.EVENT_PERMISSION_GRANTED, permissionGrantedHandler)

        // hook up with system service
        systemLocationManager = CameraApp.current().getSystemService(Context.LOCATION_SERVICE) as android.location.LocationManager

        // check service state
        checkLocationPermissions()
        // This uses the same order as on resume: permissions, then system settings, then user
        // settings.
        checkSystemSettings()
        checkSettings()

        // register broadcast
        unregisterBroadcastReceiverOperation.cancel()
        // Registration runs asynchronously on the location thread; a pending unregistration is
        // cancelled first.
        registerBroadcastReceiverOperation.reschedule()
    }


    /**
     * Permission event handler.
     */
    private val permissionDeniedHandler = EventHandler<PermissionEventArgs> { _, _, args ->
        if (LOCATION_PERMISSIONS.contains(args.permission))
          // Only changes to the two location permissions trigger a new check.
          checkLocationPermissions()
    }


    /**
     * Get notified for the change of location permissions
     */
    private val permissionGrantedHandler = EventHandler<PermissionEventArgs> { _, _, args ->
        if (LOCATION_PERMISSIONS.contains(args.permission))
            checkLocationPermissions()
    }


    // Location listeners.
    @AccessOnWorkerThread
    private val locationUpdateListeners = HashMap<String, LocationListener>()


    // Called when new location is available.
    @AccessOnDependencyThread
    private fun onLocationUpdated(provider: String, location: Location) {
        // check state
        if (!isRunningOrInitializing)
            return
        if (!cameraActivity.isRunning)
            return

        // check location
        if (!location.hasAccuracy()) {
            Log.w(TAG, "onLocationUpdated() - Drop location from $provider without accuracy")
            return
        }
        // The limit comes from a feature value in meters. Fixes without an accuracy value are
        // rejected above, because they cannot be compared.
        if (location.accuracy > FEATURE_MAX_LOCATION_ACCURACY.getDouble()) {
            Log.w(TAG, "onLocationUpdated() - Drop location from $provider with less accuracy")
            return
        }

        // start location simulation
        if (FEATURE_SIMULATE_LOCATION_UPDATE.isTrue && isLocationUpdateStarted) // start/reschedule simulation
            simulateLocationUpdateOperation.schedule(INTERVAL_LOCATION_UPDATE_SIMULATION)
        else // stop simulation
            simulateLocationUpdateOperation.cancel()

        // check current location
        currentLocation?.let {
            // A larger accuracy value means a wider error radius. A new fix is kept only if it is
            // no worse than the stored one, or the stored one is older than the maximum interval;
            // for example, a recent stored 15 m fix beats a new 40 m fix.
            // The stored fix is cleared on stop, so the first fix after a restart is always
            // accepted.
            if (it.hasAccuracy() && it.accuracy < location.accuracy
                && android.os.SystemClock.elapsedRealtimeNanos() - it.elapsedRealtimeNanos <= FEATURE_MAX_LOCATION_TIME_INTERVAL.getLong()) {
                Log.w(TAG, "onLocationUpdated() - Drop location from $provider with less accuracy")
                return
            }
        }

        // update time
        location.time = System.currentTimeMillis()
        location.elapsedRealtimeNanos = android.os.SystemClock.elapsedRealtimeNanos()

        // wgs84 to gcj02
        if (Device.isChinaRegion() && FEATURE_LOCATION_GCJ02.getBoolean(true)) {
            // The dump logs the raw WGS84 coordinates before conversion; the dump after the
            // conversion shows the stored result.
            if (FEATURE_DUMP_LOCATION.isTrue) {
                Log.d(TAG, "onLocationUpdated() - Convert location from $provider with $location")
            }
            // Returns [latitude, longitude]. The conversion is applied only in the China region,
            // and only while the feature is not switched off (it defaults to true).
            val gcj02Location = wgs2gcj(location.latitude, location.longitude)
            location.latitude = gcj02Location[0]
            location.longitude = gcj02Location[1]
        }

        // dump location
        if (FEATURE_DUMP_LOCATION.isTrue)
            Log.w(TAG, "onLocationUpdated() - [$provider] $location")

        // update current location
        val previousLocation = currentLocation
        currentLocation = location

        // notify update of current location
        notifyPropertyChanged(LocationManager.PROP_LOCATION, previousLocation?.cloneOrNull(), currentLocation?.cloneOrNull())
    }


    // Called when system location settings changed.
    @AccessOnDependencyThread
    private fun onSystemLocationModeChanged() {
        checkLocationPermissions()
        checkSystemSettings()
        // Provider state can change with the mode, so all three checks run again and updates may
        // start or stop.
        checkSettings()
    }


    // Convert location from WGS84 to GCJ02.
    private fun wgs2gcj(lat: Double, lon: Double): Array<Double> {
        // The offsets are taken relative to a fixed reference point before the latitude and
        // longitude transforms.
        val x = lon - 105.0
        val y = lat - 35.0
        val dLat = transformLat(x, y)
        val dLon = transformLon(x, y)
        val radLat = lat / 180.0 * PI
        var magic = Math.sin(radLat)
        magic = 1 - 0.006693421622965943 * magic * magic
        val sqrtMagic = Math.sqrt(magic)
        return arrayOf(lat + dLat * 180.0 / (6378245.0 * (1 - 0.006693421622965943) / (magic * sqrtMagic) * PI),
            lon + dLon * 180.0 / (6378245.0 / sqrtMagic * Math.cos(radLat) * PI))
    }


    // Transform latitude.
    private fun transformLat(x: Double, y: Double): Double {
        var ret = -100.0 + 2 * x + 3.0 * y + 0.2 * y * y + 0.1 * x * y + 0.2 * Math.sqrt(Math.abs(x))
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * Math.sin(y * PI) + 40.0 * Math.sin(y / 3.0 * PI)) * 2.0 / 3.0
        ret += (160.0 * Math.sin(y / 12.0 * PI) + 320 * Math.sin(y * PI / 30.0)) * 2.0 / 3.0
        return ret
    }


    // Transform longitude.
    private fun transformLon(x: Double, y: Double): Double {
        var ret = 300.0 + x + 2.0 * y + 0.1 * x * x + 0.1 * x * y + 0.1 * Math.sqrt(Math.abs(x))
        ret += (20.0 * Math.sin(6.0 * x * PI) + 20.0 * Math.sin(2.0 * x * PI)) * 2.0 / 3.0
        ret += (20.0 * Math.sin(x * PI) + 40.0 * Math.sin(x / 3.0 * PI)) * 2.0 / 3.0
        ret += (150.0 * Math.sin(x / 12.0 * PI) + 300.0 * Math.sin(x / 30.0 * PI)) * 2.0 / 3.0
        return ret
    }


    // Register system settings change receiver.
    @AccessOnWorkerThread
    private fun registerBroadcast() {
        if (isBroadcastRegistered) // already registered
            Log.w(TAG, "registerBroadcast() - Broadcast already registered")
        else  {
            // register receiver
            val intentFilter = IntentFilter(android.location.LocationManager.MODE_CHANGED_ACTION)
            try {
                // The receiver runs on the location thread and only posts back to the component
                // dispatcher.
                cameraActivity.registerReceiver(systemSettingsChangedReceiver, intentFilter, null, locationUpdateThread.dispatcher.handler, Context.RECEIVER_EXPORTED)
            } catch (ex: Throwable) {
                Log.e(TAG, "registerBroadcast() - Fail to register receiver", ex)
                // The flag stays false on failure, so a later registration attempt will try again.
                return
            }
            isBroadcastRegistered = true
        }
    }


    /**
     * Operation for location update simulation.
     */
    private val simulateLocationUpdateOperation = UniqueDispatcherOperation(this, ::simulateLocationUpdate)


    /**
     * Operation for broadcast registration.
     */
    private val registerBroadcastReceiverOperation = UniqueDispatcherOperation(locationUpdateThread, ::registerBroadcast)


    /**
     * Operation for broadcast unregistration.
     */
    private val unregisterBroadcastReceiverOperation = UniqueDispatcherOperation(locationUpdateThread, ::unregisterBroadcast)


    // Called to simulate location update.
    @AccessOnDependencyThread
    private fun simulateLocationUpdate() {
        // prepare location
        val location = Location(SIMULATION_PROVIDER)
        val currentLocation = this.location
        if (currentLocation != null) {
            location.accuracy = currentLocation.accuracy
            location.latitude = currentLocation.latitude
            location.longitude = currentLocation.longitude
        }
        else {
            // This fixed fallback is used only when no real or simulated fix exists yet.
            location.accuracy = 30.0f
            location.latitude = 34.0207305
            location.longitude = -118.6919234
        }
        // Jitter of up to ±0.001 degrees on each axis, so the simulated position keeps changing.
        location.latitude += (0.002 * Math.random() - 0.001)
        location.longitude += (0.002 * Math.random() - 0.001)
        // Latitude is clamped at the poles, while longitude wraps around. For example, 179.9995 +
        // 0.001 = 180.0005 becomes -179.9995.
        if (location.latitude > 90)
            location.latitude = 90.0
        else if (location.latitude < -90)
            location.latitude = -90.0
        if (location.longitude > 180)
            location.longitude -= 360
        else if (location.longitude < -180)
            location.longitude += 360

        // simulate location update
        onLocationUpdated(SIMULATION_PROVIDER, location)
    }


    // Start location update.
    @AccessOnDependencyThread
    private fun startLocationUpdate() {
        // start location update
        systemLocationManager?.let {
            // System location calls and listener registration happen on the shared location
            // thread, whose looper also delivers the callbacks.
            locationUpdateThread.dispatcher.post(it, ::startLocationUpdate)
        }

        // start location update simulation
        if (FEATURE_SIMULATE_LOCATION_UPDATE.isTrue)
            simulateLocationUpdateOperation.reschedule(INTERVAL_LOCATION_UPDATE_SIMULATION)
    }


    /// Check and start location update in system settings.
    @AccessOnWorkerThread
    private fun startLocationUpdate(systemLocationManager: android.location.LocationManager) {
        // check state
        if (isLocationUpdateStarted)
            return
        isLocationUpdateStarted = true

        Log.v(TAG, "startLocationUpdate()")

        // start location update from available providers
        val providers = systemLocationManager.getProviders(true)
        for (provider in providers) {
            // get interval
            val interval: Long? = when (provider) {
                android.location.LocationManager.GPS_PROVIDER -> 10000L
                android.location.LocationManager.NETWORK_PROVIDER -> 10000L
                else -> null
            }
            if (interval == null)
                continue

            // add listener
            var listener = locationUpdateListeners[provider]
            if (listener == null) {
                listener = LocationListener(this, provider)
                locationUpdateListeners[provider] = listener
            }
            Log.d(TAG, "startLocationUpdate() - Use $provider")

            // register listener
            try {
                systemLocationManager.requestLocationUpdates(provider, interval, 0f, listener, locationUpdateThread.dispatcher.looper)
            }
            catch (ex: Throwable) {
                // A failure for one provider is logged and the loop goes on. That provider's last
                // known location is still used below.
                Log.e(TAG, "startLocationUpdate() - Failed to register listener for $provider", ex)
            }

            //  update first fix
            systemLocationManager.getLastKnownLocation(provider)?.let {
                // The fix is handed back to the component thread, where onLocationUpdated does its
                // state and accuracy checks.
                dispatcher.post { onLocationUpdated(provider, it) }
            }
        }
    }


    // Stop location update.
    @AccessOnDependencyThread
    private fun stopLocationUpdate() {
        // stop location update
        systemLocationManager?.let {
            // Stop runs on the location thread in posting order, after any pending start, so a
            // start followed quickly by a stop leaves nothing registered.
            locationUpdateThread.dispatcher.post(it, ::stopLocationUpdate)
        }

        // stop location update simulation
        simulateLocationUpdateOperation.cancel()

        // clear current location
        currentLocation = null
    }


    /// Stop location update in system settings.
    @AccessOnWorkerThread
    private fun stopLocationUpdate(systemLocationManager: android.location.LocationManager) {
        // check state
        if (!isLocationUpdateStarted)
            return
        isLocationUpdateStarted = false

        Log.v(TAG, "stopLocationUpdate()")

        // remove listeners
        for (listener in locationUpdateListeners.values) {
            systemLocationManager.removeUpdates(listener)
            // Detach the listener so that a callback the system has already queued cannot post
            // into this component after updates stop. The field is volatile because it is written
            // here and read in onLocationChanged on the listener's thread.
            listener.locationManager = null
        }
        // Detached listeners are never reused. The next start builds a fresh listener for each
        // provider, with a live back reference.
        locationUpdateListeners.clear()
    }


    // Unregister system settings change receiver.
    @AccessOnWorkerThread
    private fun unregisterBroadcast() {
        if (!isBroadcastRegistered)
            return
        try {
            cameraActivity.unregisterReceiver(systemSettingsChangedReceiver)
        } catch (ex: Throwable) {
            Log.e(TAG, "unregisterBroadcast() - Fail to unregister receiver", ex)
            // The flag stays true on failure, so a later unregistration attempt will try again.
            return
        }
        isBroadcastRegistered = false
    }
}
