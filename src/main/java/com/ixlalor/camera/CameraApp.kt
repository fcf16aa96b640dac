package com.ixlalor.camera

import android.Manifest
import android.content.ComponentCallbacks2
import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.os.Process
import android.os.SystemClock
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Device
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.MemoryMonitor
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentManager
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.base.verifyAccess
import com.ixlalor.camera.OnePlusCameraApp.Companion.FEATURE_PROFILE_LAUNCH_PERFORMANCE
import com.ixlalor.camera.diagnostics.diagnoseMemoryUsage
import com.ixlalor.camera.features.initializeAndroidPlatformFeatures
import com.ixlalor.camera.features.initializeBaseFeatures
import com.ixlalor.camera.features.initializeDebugFeatures
import com.ixlalor.camera.features.initializeHardwarePlatformFeatures
import com.ixlalor.camera.features.initializeOPlusFeatures
import com.ixlalor.camera.features.initializeProjectFeatures
import com.ixlalor.camera.features.initializeSupportedOSFeatures
import com.ixlalor.camera.io.FileManagerImpl
import com.ixlalor.camera.media.SoundPoolImpl
import com.ixlalor.camera.plugin.Plugin
import com.ixlalor.camera.plugin.PluginManager
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.diagnostics.diagnose
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

class CameraApp(context: Context) : GlobalContext(context), OnePlusCameraApp {

    /**
     * Represents an animation lock handle.
     */
    private inner class AnimationLockHandle(val animationName: String, val hint: AnimationHint, timeoutMillis: Long)
        : Handle("AnimationLock-$animationName") {

        // Timeout operation
        val timeoutOperation = if (timeoutMillis >= 0) UniqueDispatcherOperation(this@CameraApp) { close() } else null

        // Called when closing.
        override fun onClose(flags: Int) {
            // The timeout is cancelled first so that an explicit close does not leave a pending
            // operation that would close the handle again.
            timeoutOperation?.cancel()
            releaseAnimationLock(this)
        }
    }


    companion object {

        // Constants
        const val SDK_VERSION = 20190510
        private const val COMMAND_DISABLE_FEATURE = "disable_feature"
        private const val COMMAND_ENABLE_FEATURE = "enable_feature"
        private val FEATURE_MEMORY_MONITOR_DANGEROUS_THRESHOLD = Feature.create("MemoryMonitor.Threshold.Dangerous")
        private val FEATURE_MEMORY_MONITOR_HIGH_RISK_THRESHOLD = Feature.create("MemoryMonitor.Threshold.HighRisk")
        private val FEATURE_MEMORY_MONITOR_WARN_THRESHOLD = Feature.create("MemoryMonitor.Threshold.Warn")
        private const val PARAM_NAME = "name"
        private const val SETTINGS_KEY_IS_BASIC_FUNCTION_PERMISSION_GRANTED = "IsBasicFunctionPermissionsGranted"
        private const val SETTINGS_KEY_IS_HYDROGEN_PERMISSION_GRANTED = "IsH2PermissionsRequested"


        /**
         * Get current instance.
         * This method can be called from any thread.
         * @return Application instance.
         */
        @ThreadSafe
        fun current() = GlobalContext.current(CameraApp::class.java)
    }


    // Private fields
    private val animationLockHandles = HashMap<AnimationHint, HashSet<AnimationLockHandle>>()
    /**
     * Returns the instance itself as the context.
     */
    private val appContext: GlobalContext = this
    private var internalCreationTime: Long = 0
    private var savedFeaturesPreferences: SharedPreferences? = null
    private var settings: CameraSettings? = null
    private val updateAnimationHintOperation = UniqueDispatcherOperation(dispatcher, ::updateAnimationHint)
    private val debugBuildFlag by lazy {
        // A package info without application info counts as a non-debug build. The value is
        // computed once, lazily.
        packageManager.getPackageInfo(packageName, 0)?.let {
            (it.applicationInfo?.flags ?: 0) and ApplicationInfo.FLAG_DEBUGGABLE != 0
        } ?: false
    }


    /**
     * Initialize [CameraApp] instance.
     */
    init {
        // setup component builders
        this.addComponentBuilders(*arrayOf(
                EventTrackerImpl.Builder(),
                FileManagerImpl.Builder(),
                PluginManager.Builder(),
                SoundPoolImpl.Builder()))

        // enable property logs
        this.enablePropertyLogs(OnePlusCameraApp.PROP_ANIMATION_HINT, 1)
        this.enablePropertyLogs(OnePlusCameraApp.PROP_IS_CAMERA_PERMISSION_GRANTED, 1)
        this.enablePropertyLogs(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED, 1)
    }


    /**
     * Acquire lock for animation.
     * This method must be called on dependency thread of [CameraApp].
     * @param name Name of animation for diagnostics.
     * @param hint Animation hint.
     * @param timeoutMillis Timeout in milliseconds.
     * @param flags Flags.
     * @return Lock handle.
     */
    @AccessOnDependencyThread
    override fun acquireAnimationLock(name: String, hint: AnimationHint, timeoutMillis: Long, flags: Int): Handle {
        verifyAccess()

        // check animation hint
        if (hint == AnimationHint.NORMAL)
            // NORMAL is the default hint and never needs a lock. Callers get an invalid handle,
            // and nothing is stored or scheduled.
            return Handle.INVALID

        // create handle
        val handle = AnimationLockHandle(name, hint, timeoutMillis)
        Log.d(TAG, "acquireAnimationLock() - [$hint] $name, $timeoutMillis ms")

        // store handle
        @Suppress("NAME_SHADOWING")
        animationLockHandles[hint]?.also {
            it.add(handle)
        } ?: HashSet<AnimationLockHandle>().also {
            it.add(handle)
            animationLockHandles[hint] = it
        }

        // start timeout
        handle.timeoutOperation?.schedule(timeoutMillis)

        // update animation hint
        if (animationHint < hint) {
            updateAnimationHintOperation.cancel()
            this.setReadOnly(OnePlusCameraApp.PROP_ANIMATION_HINT, hint)
        }

        // complete
        return handle
    }


    /**
     * Get application context.
     * @return Context.
     */
    override val context get() = appContext


    /**
     * Get time when this instance was creation.
     * @return Application creation time.
     */
    override val creationTime get() = internalCreationTime


    /**
     * Force clearing all saved features.
     */
    @AccessOnDependencyThread
    fun clearSavedFeatures() {
        verifyAccess()
        // Does nothing before onLoadFeatures sets the preferences.
        this.savedFeaturesPreferences?.edit()?.clear()?.apply()
    }


    /**
     * Force flushing saved overridden features.
     */
    @AccessOnDependencyThread
    fun flushSavedFeatures() {
        verifyAccess()
        // Commits an empty edit, which does nothing before preferences are loaded.
        this.savedFeaturesPreferences?.edit()?.apply()
    }


    /**
     * Use to notify that permission for basic camera function is granted.
     * This method must be called on dispatcher thread of [CameraApp].
     */
    @AccessOnDependencyThread
    fun notifyBasicFunctionPermissionGranted() {
        verifyAccess()

        // check state
        if (this[OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED])
            return

        // update state
        this.settings?.set(SETTINGS_KEY_IS_BASIC_FUNCTION_PERMISSION_GRANTED, true)
        this.setReadOnly(OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED, true)
    }


    /**
     * Use to notify that specific permission for Hydrogen product is granted.
     * This method must be called on dependency thread of [CameraApp].
     */
    @AccessOnDependencyThread
    fun notifyHydrogenSpecificPermissionGranted() {
        verifyAccess()

        // check state
        if (this[OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED])
            return

        // update state
        this.settings?.set(SETTINGS_KEY_IS_HYDROGEN_PERMISSION_GRANTED, true)
        this.setReadOnly(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED, true)
    }


    /**
     * Called when creating [CameraApp].
     * This method must be called on dependency thread of [CameraApp].
     */
    @AccessOnDependencyThread
    override fun onCreate() {
        // set startup time
        this.internalCreationTime = SystemClock.elapsedRealtime()

        // check build type
        if (this.isDebugBuild)
            Log.d(TAG, "onCreate() - This is debug build APK")

        // print SDK version
        Log.d(TAG, "onCreate() - Camera SDK: ${CameraSDK.VERSION}")

        // setup uncaught exception handler
        Thread.setDefaultUncaughtExceptionHandler(Thread.UncaughtExceptionHandler(this::onUnhandledExceptionOccurred))

        // load features
        this.onLoadFeatures()

        // call super
        super.onCreate()

        // register memory state change listener
        MemoryMonitor.addOnMemoryStateChangedListener(object : MemoryMonitor.OnMemoryStateChangedListener {
            override fun onMemoryStateChanged(pressure: Int) {
                // Only pressure levels 2 and 3 trigger a memory diagnosis. Other levels are
                // ignored.
                if (pressure == 2 || pressure == 3)
                    diagnoseMemoryUsage()
            }
        })
        MemoryMonitor.setHeapDumpDirectory(getDir("heap_dump", 0))
        // The defaults are given in bytes and can be overridden through features, for example
        // 471859200 = 450 * 1024 * 1024. The order is warn, high risk, dangerous.
        MemoryMonitor.start(FEATURE_MEMORY_MONITOR_WARN_THRESHOLD.getLong(471859200L), // 450MB
                FEATURE_MEMORY_MONITOR_HIGH_RISK_THRESHOLD.getLong(498073600L),  // 475MB
                FEATURE_MEMORY_MONITOR_DANGEROUS_THRESHOLD.getLong(524288000L)) // 500MB

        // enable performance profiling on launch
        if (FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue)
            ComponentManager.FEATURE_PROFILE_COMPONENT_CREATION.set(true)

        // setup settings
        this.settings = CameraSettings(this, null)
        this.setReadOnly(OnePlusCameraApp.PROP_IS_HYDROGEN_SPECIFIC_PERMISSION_GRANTED,
                this.settings?.getBoolean(SETTINGS_KEY_IS_HYDROGEN_PERMISSION_GRANTED, false) ?: false)
        this.setReadOnly(OnePlusCameraApp.PROP_IS_BASIC_FUNCTION_PERMISSION_GRANTED,
                this.settings?.getBoolean(SETTINGS_KEY_IS_BASIC_FUNCTION_PERMISSION_GRANTED, false) ?: false)

        // create launch components
        val startTime = when (FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue) {
            true -> SystemClock.elapsedRealtime()
            else -> 0L
        }
        // LAUNCH components are created synchronously during onCreate. HIGH components are posted
        // below, so they are created after onCreate returns.
        this.componentManager.createComponents(ComponentCreationPriority.LAUNCH, this)
        // The start time is 0 when profiling is off, so no timing is logged.
        if (startTime > 0) {
            Log.p(TAG, "onCreate() - Take ${SystemClock.elapsedRealtime() - startTime} ms to create LAUNCH components")
        }

        // setup plug-in components
        this.findComponent(DispatcherPriority.SEND, PluginManager::class.java, object : ComponentSearchCallback<Any> {
            override fun onComponentFound(component: Any) {
                @Suppress("NAME_SHADOWING")
                    /*
                     * Create a ComponentBuilder instance for each plug-in component
                     * and register it to ComponentManager.
                     */
                val startTime = when (FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue) {
                        true -> SystemClock.elapsedRealtime()
                        else -> 0L
                    }
                // Only plug-ins of the app-component type that yield a ComponentBuilder are
                // registered. Plug-ins for which createInstance returns null are skipped.
                val pluginContainer = component as PluginManager
                for (plugin in pluginContainer.plugins) {
                        if (plugin.type == Plugin.Type.ONEPLUS_CAMERA_APP_COMPONENT) {
                            val componentBuilder = plugin.createInstance(ComponentBuilder::class.java)
                            if (componentBuilder != null) {
                                this@CameraApp.componentManager.addComponentBuilder(componentBuilder)
                            }
                        }
                    }

                if (startTime > 0) {
                        Log.p(TAG, "onCreate() - Take ${SystemClock.elapsedRealtime() - startTime} ms to setup plug-in components and create LAUNCH plug-in components")
                    }
            }
        })

        // create high priority components
        this.dispatcher.post(DispatcherPriority.SEND) {
            val startTime = when (FEATURE_PROFILE_LAUNCH_PERFORMANCE.isTrue) {
                true -> SystemClock.elapsedRealtime()
                else -> 0L
            }
            componentManager.createComponents(ComponentCreationPriority.HIGH, this@CameraApp)
            if (startTime > 0) {
                Log.p(TAG, "onCreate() - Take ${SystemClock.elapsedRealtime() - startTime} ms to create HIGH components")
            }
        }
    }


    /**
     * Called when receives external command.
     * @param command External command.
     * @param params External command parameters.
     */
    @AccessOnDependencyThread
    internal fun onExternalCommandReceived(command: String, params: Bundle) {
        when (command) {
            COMMAND_ENABLE_FEATURE -> {
                // A missing name parameter is logged as an error and no feature is changed.
                params.getString(PARAM_NAME)?.also {
                    val feature = Feature.create(it)
                    feature.set(true)
                } ?: run {
                    Log.e(TAG, "onExternalCommandReceived() - No 'name'")
                }
            }
            COMMAND_DISABLE_FEATURE -> {
                params.getString(PARAM_NAME)?.also {
                    val feature = Feature.create(it)
                    feature.set(false)
                } ?: run {
                    Log.e(TAG, "onExternalCommandReceived() - No 'name'")
                }
            }
            else -> Log.w(TAG, "onExternalCommandReceived() - Unknown command: $command")
        }
    }


    /**
     * Load [Feature]s.
     * This method must be called on dependency thread of [CameraApp].
     */
    @AccessOnDependencyThread
    private fun onLoadFeatures() {
        // load features
        initializeBaseFeatures()
        // Debug features are loaded only in debuggable builds. Later initializers run afterwards,
        // so their settings come last.
        if (this.isDebugBuild)
            initializeDebugFeatures()
        initializeHardwarePlatformFeatures()
        initializeAndroidPlatformFeatures()
        if (Device.isOPlus())
            initializeOPlusFeatures()
        initializeSupportedOSFeatures()
        initializeProjectFeatures()

        // load overridden features
        SystemClock.elapsedRealtime().also { startTime ->
            this.getSharedPreferences("features.override", Context.MODE_PRIVATE).also { prefs ->
                Feature.loadFeatures(prefs)
                this.savedFeaturesPreferences = prefs
            }
            Log.d(TAG, "onLoadFeatures() - Take ${SystemClock.elapsedRealtime() - startTime} ms to load overridden feature(s)")
        }
    }


    override fun onPermissionDenied(permission: String) {
        when (permission) {
            // Only the camera permission is reflected in a property. Other permissions are passed
            // to the superclass without changes.
            Manifest.permission.CAMERA -> this.setReadOnly(OnePlusCameraApp.PROP_IS_CAMERA_PERMISSION_GRANTED, false)
        }
        super.onPermissionDenied(permission)
    }


    override fun onPermissionGranted(permission: String) {
        when (permission) {
            Manifest.permission.CAMERA -> this.setReadOnly(OnePlusCameraApp.PROP_IS_CAMERA_PERMISSION_GRANTED, true)
        }
        super.onPermissionGranted(permission)
    }


    override fun onPrepareInitPermissionCheckList(permissions: MutableSet<String>) {
        super.onPrepareInitPermissionCheckList(permissions)
        // The camera permission is added to whatever the superclass puts in the initial check
        // list.
        permissions.add(Manifest.permission.CAMERA)
    }


    /**
     * Handle unhandled exception occurred in application.
     * This method can be called on any thread.
     * @param thread Thread where exception is occurred.
     * @param ex Exception.
     */
    @ThreadSafe
    private fun onUnhandledExceptionOccurred(thread: Thread, ex: Throwable) {
        // generate diagnostics
        diagnose(null, null) {
            printSymptom(android.util.Log.ERROR,
                    "Unhandled exception occurred in thread '${thread.name} (${thread.id})'.")
            describe(android.util.Log.ERROR, ex)
        }

        // kill process
        Process.killProcess(Process.myPid())
    }


    /**
     * Release animation lock.
     * @param handle Animation lock handle to release.
     */
    @AccessOnDependencyThread
    private fun releaseAnimationLock(handle: AnimationLockHandle) {
        verifyAccess()

        // get handles
        val handles = this.animationLockHandles[handle.hint] ?: return

        // remove handle
        if (!handles.remove(handle))
            return
        Log.d(TAG, "releaseAnimationLock() - [${handle.hint}] ${handle.animationName}")

        // schedule updating hint
        if (!handles.isEmpty())
            return
        this.updateAnimationHintOperation.schedule()
    }


    /**
     * Save feature setting.
     * @param feature Feature to save.
     * @return True if saving operation requested, otherwise false.
     */
    @AccessOnDependencyThread
    fun saveFeature(feature: Feature): Boolean {
        verifyAccess()
        // Returns false if saved preferences have not been loaded yet, which means onLoadFeatures
        // has not run.
        val prefs = savedFeaturesPreferences ?: return false
        val editor = prefs.edit() ?: return false
        val value = feature.value
        // A null feature value is saved as an empty string.
        if (value == null)
            editor.putString(feature.name, "")
        else if (value is Boolean)
            editor.putBoolean(feature.name, value)
        else if (value is Double)
            editor.putFloat(feature.name, value.toFloat())
        else if (value is Int)
            editor.putInt(feature.name, value)
        else if (value is Long)
            editor.putLong(feature.name, value)
        else
            editor.putString(feature.name, value.toString())
        editor.apply()
        return true
    }


    /**
     * Generate diagnostic memory usage information on level changed.
     * @param level The trim memory level.
     */
    @AccessOnDependencyThread
    fun trimMemory(level: Int) {
        verifyAccess()
        Log.w(TAG, "trimMemory() - Level: $level")
        when (level) {
            // Only the RUNNING_LOW and RUNNING_CRITICAL levels trigger a memory diagnosis.
            ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW, ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL -> diagnoseMemoryUsage()
        }
    }


    /**
     * Get whether current build is debug build or not.
     * @return True if debug build.
     */
    @ThreadSafe
    override val isDebugBuild
        get() = this.debugBuildFlag


    /**
     * Update animation hint.
     * This method must be called on dependency thread of [CameraApp].
     */
    @AccessOnDependencyThread
    private fun updateAnimationHint() {
        AnimationHint.values().also {
            // Scans hints from the last enum constant to the first, so the property takes the
            // highest-ordered hint that still has a live lock. If no hint has a lock, it falls
            // back to NORMAL.
            for (i in it.indices.reversed()) {
                val handles = this.animationLockHandles[it[i]] ?: continue
                if (!handles.isEmpty()) {
                    this.setReadOnly(OnePlusCameraApp.PROP_ANIMATION_HINT, it[i])
                    return
                }
            }
        }
        this.setReadOnly(OnePlusCameraApp.PROP_ANIMATION_HINT, AnimationHint.NORMAL)
    }
}
