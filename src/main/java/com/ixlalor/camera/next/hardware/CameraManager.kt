/*
 * Keeps the PROP_CAMERAS property filled with Camera objects built from the device's camera list.
 * onInitialize starts the camera device thread, collects the builders, fetches the system camera
 * service and calls updateCameras. updateCameras schedules updateCameraInfoList on the camera
 * device thread, along with a 3000 ms timeout that cancels that work. updateCameraInfoList reuses
 * a JSON cache of CameraInfo entries when it still matches the system, and otherwise rebuilds the
 * list through the builders and saves it. It then hands the list to the component dispatcher, or
 * to the next activity start or resume, where onCameraInfoUpdated compares it by ID with the
 * current cameras.
 */
package com.ixlalor.camera.next.hardware

import android.Manifest
import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager as AndroidCameraManager
import android.os.SystemClock

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.ContextObject
import com.ixlalor.base.Device
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.BasicComponent
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentBuilder
import com.ixlalor.base.component.ComponentCreationPriority
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.isPermissionGranted
import com.ixlalor.base.isReleased
import com.ixlalor.camera.next.hardware.camera2.Camera2Builder
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.Feature

import java.io.File
import java.util.ArrayList

import org.json.JSONArray
import org.json.JSONObject

/**
 * Camera manager which provides camera module created by specific hardware controller.
 */
@Suppress("ProtectedInFinal", "BinaryLiteralMustHaveSeparators")
open class CameraManager protected constructor(owner:ComponentOwner) : BasicComponent("Camera manager", owner, false)
{
    // Private class.
    private inner class CameraInfoUpdatedCallback(private val cameraInfoList: List<CameraInfo>, private val creationFlags: Int) : Runnable
    {
        // The list is copied because onCameraInfoUpdated removes matched entries from what it
        // receives, while updateCameraInfoList goes on to log and save the list it passed in.
        override fun run() = onCameraInfoUpdated(cameraInfoList.toMutableList(), creationFlags)
    }


    // Component builder.
    class Builder(override val priority:ComponentCreationPriority = ComponentCreationPriority.LAUNCH) : ComponentBuilder
    {
        // Yields null unless the first argument is a ComponentOwner, so a builder call without an
        // owner creates nothing.
        override fun create(vararg args:Any): Component? = if (args.isNotEmpty() && args[0] is ComponentOwner) CameraManager(args[0] as ComponentOwner) else null
        // Accepts CameraManager and any subclass of it, so the builder also serves requests made
        // for derived types.
        override fun isComponentTypeSupported(componentType: Class<*>?) = componentType != null && CameraManager::class.java.isAssignableFrom(componentType)
    }


    companion object
    {
        /** Feature flag to simulate slow camera list updating. */
        val FEATURE_SIMULATE_SLOW_CAMERA_LIST_UPDATE:Feature = Feature.create("Simulation.CameraManager.SlowCameraListUpdate")

        // Constants
        private const val FILE_NAME_CAMERA_INFO_LIST = "CameraInfoList.json"
        // JSON layout: the root holds RomVersion and a CameraInfoList array, and each element
        // pairs a Builder class name with that builder's own CameraInfo object.
        private const val JSON_KEY_CAMERA_INFO_LIST = "CameraInfoList"
        private const val JSON_KEY_BUILDER_TYPE = "Builder"
        private const val JSON_KEY_CAMERA_INFO = "CameraInfo"
        private const val JSON_KEY_ROM_VERSION = "RomVersion"
        // Time allowed from the latest updateCameras call before the pending list update is
        // cancelled, which also stops the 100 ms retries.
        private const val TIMEOUT_UPDATING_CAMERA_INFO_LIST = 3000L // ms

        /** The key to get/set list of [Camera] object which representing available cameras. */
        @Suppress("UNCHECKED_CAST")
        @JvmField
        val PROP_CAMERAS = PropertyKey<List<Camera>>("Cameras", List::class.java as Class<List<Camera>>, CameraManager::class.java, emptyList())
    }


    // Private fields
    private val cameraBuilders = ArrayList<CameraBuilder>()
    /**
     * Both caches record only hits and are never cleared, so a builder lookup that fails is
     * repeated through the full builder list on each later call.
     */
    private val cameraBuilderNameCache = HashMap<String, CameraBuilder>()
    private val cameraBuilderTypeCache = HashMap<Class<out CameraBuilder>, CameraBuilder>()
    @Volatile private var cameraInfoListFile:File? = null
    @Volatile private var cameraInfoUpdatedCallback:CameraInfoUpdatedCallback? = null
    /**
     * Dispatcher handle of the posted CameraInfoUpdatedCallback. It is reset to 0 once the
     * activity state callback takes the pending callback.
     */
    @Volatile private var cameraInfoUpdatedCallbackId:Long = 0
    /**
     * Guards the pending callback and its ID together. They are written on the camera device
     * thread and read from the activity state callback.
     */
    private val cameraInfoUpdatedCallbackLock = Object()
    @Volatile private var cameraManager:AndroidCameraManager? = null
    /**
     * The owner must be a ContextObject or a Context itself; any other owner makes construction
     * throw.
     */
    private val context:Context = owner.let {
        when
        {
            it is ContextObject<*> -> it.context
            it is Context -> it
            else -> throw RuntimeException("Failed to get Context")
        }
    }
    /**
     * Attached to each camera that onCameraInfoUpdated creates, so it can release cameras that
     * close late.
     */
    private val cameraStateChangedCB = object : PropertyChangedCallback<Camera.State>
    {
        override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<Camera.State>, args: PropertyChangeEventArgs<Camera.State>)
        {
            // A camera that reaches CLOSED is released only when the manager is no longer running
            // or initializing. This catches cameras that onDeinitialize skipped because they were
            // still open.
            if (args.newValue == Camera.State.CLOSED && !isRunningOrInitializing)
            {
                Log.w(TAG, "$source closed after releasing camera manager")
                (source as Camera).release()
            }
        }
    }
    /**
     * Both operations are created lazily on first use in updateCameras and are then reused for
     * every later update.
     */
    private var timeoutUpdatingCameraInfoListOperation:UniqueDispatcherOperation? = null
    private var updateCameraInfoListOperation:UniqueDispatcherOperation? = null


    // Number of cameras expected on this device, null or non-positive to skip checking.
    @ThreadSafe
    protected open val expectedCameraCount : Int? = null

    // Find specific camera builder by name.
    private fun findCameraBuilder(name:String?): CameraBuilder?
    {
        // check parameter
        if (name == null)
            // A null name comes from a missing Builder key in the cache file; it finds nothing, so
            // loadCameraInfoList drops the cache.
            return null

        // Find in name cache
        var builder = cameraBuilderNameCache[name]
        if (builder != null)
            return builder

        // Find in camera builders
        for (cameraBuilder in cameraBuilders)
        {
            // The match is on the builder's fully qualified class name, the same string that
            // saveCameraInfoList writes under the Builder key.
            if (cameraBuilder.javaClass.name == name)
            {
                cameraBuilderNameCache[name] = cameraBuilder
                return cameraBuilder
            }
        }

        // Not found
        return null
    }


    /**
     * Find [CameraBuilder] by type of that builder.
     *
     * @return Camera builder object.
     */
    @Suppress("UNCHECKED_CAST")
    private fun <TBuilder: CameraBuilder> findCameraBuilder(type:Class<out TBuilder>) : TBuilder?
    {
        // Find in type cache
        var builder = cameraBuilderTypeCache[type]
        // The type cache is keyed by the requested class, so a base type and a concrete type get
        // separate entries that can hold the same builder.
        if (builder != null)
            return builder as TBuilder

        // Find in camera builders
        for (cameraBuilder in cameraBuilders)
        {
            // Returns the first builder, in onCreateCameraBuilders order, whose class is the
            // requested type or a subclass of it.
            if (type.isAssignableFrom(cameraBuilder.javaClass))
            {
                cameraBuilderTypeCache[type] = cameraBuilder
                return cameraBuilder as TBuilder
            }
        }

        // Not found
        return null
    }


    // Load saved camera info list.
    private fun loadCameraInfoList(): MutableList<CameraInfo>?
    {
        // check camera manager
        val cameraManager = this.cameraManager ?: run {
            // Every failure path returns null, and updateCameraInfoList treats null as a reason to
            // rebuild the list from the system.
            Log.e(TAG, "loadCameraInfoList() - No camera manager")
            return null
        }

        // parse file to JSON object
        val rootJson : JSONObject
        try
        {
            val cameraInfoListFile = this.cameraInfoListFile
            if (cameraInfoListFile == null || !cameraInfoListFile.exists()) {
                Log.w(TAG, "loadCameraInfoList() - No camera info list file")
                return null
            }
            rootJson = JSONObject(cameraInfoListFile.readText())
            // The saved list is trusted only while the build property stored with it still equals
            // the current one; after a system update the list is rebuilt.
            if (Device.getSystemProperty("ro.build.date.YmdHM") != rootJson.optString(JSON_KEY_ROM_VERSION))
            {
                Log.w(TAG, "loadCameraInfoList() - ROM version has been changed, drop saved camera info list")
                return null
            }
            Log.d(TAG, "loadCameraInfoList() - Use saved camera info list")
        }
        catch (ex:Throwable)
        {
            Log.e(TAG, "loadCameraInfoList() - Failed to load camera info list from file", ex)
            return null
        }

        // get camera info array
        val cameraInfoArray = rootJson.optJSONArray(JSON_KEY_CAMERA_INFO_LIST)
        // A saved file with an empty array, as written after a rebuild found no cameras, never
        // counts as a usable cache.
        if (cameraInfoArray == null || cameraInfoArray.length() <= 0) {
            Log.w(TAG, "loadCameraInfoList() - Empty saved camera info list")
            return null
        }

        // load all cameras
        try
        {
            val cameraInfoList = ArrayList<CameraInfo>(cameraInfoArray.length())
            // The result is all or nothing: one bad entry, an unknown builder, or a builder
            // returning null discards the whole saved list.
            for (i in 0 until cameraInfoArray.length())
            {
                val cameraInfoContainer = cameraInfoArray.getJSONObject(i)
                val builderType = cameraInfoContainer.optString(JSON_KEY_BUILDER_TYPE)
                val cameraInfoJson = cameraInfoContainer.optJSONObject(JSON_KEY_CAMERA_INFO)
                if (cameraInfoJson == null)
                {
                    Log.e(TAG, "loadCameraInfoList() - No camera info container at position $i")
                    return null
                }
                val cameraBuilder = this.findCameraBuilder(builderType) ?: run {
                    Log.e(TAG, "loadCameraInfoList() - Cannot find builder $builderType")
                    return null
                }
                // Each builder rebuilds its own CameraInfo type from the JSON that it wrote in
                // saveCameraInfo.
                val cameraInfo = cameraBuilder.loadCameraInfo(this.context, cameraManager, cameraInfoJson) ?: run {
                    Log.e(TAG, "loadCameraInfoList() - Failed to load camera info by builder $builderType")
                    return null
                }
                cameraInfoList.add(cameraInfo)
            }
            return cameraInfoList
        }
        catch (ex:Throwable)
        {
            Log.e(TAG, "loadCameraInfoList() - Failed to load camera info list", ex)
            return null
        }
    }


    /**
     * Called when list of [CameraInfo] updated.
     *
     * @param cameraInfoList List of updated [CameraInfo].
     */
    @AccessOnDependencyThread
    private fun onCameraInfoUpdated(cameraInfoList:MutableList<CameraInfo>, creationFlags:Int)
    {
        // update cameras
        val cameraManager = this.cameraManager ?: run {
            Log.e(TAG, "onCameraInfoUpdated() - No camera manager")
            return
        }
        // Diffs by camera ID. Example: current cameras [0,1,2] and infos [0,2,3] keep 0 and 2,
        // drop 1, and create 3, giving [0,2,3].
        Log.d(TAG, "onCameraInfoUpdated() - Camera info count : ${cameraInfoList.size}")
        val cameras = get(PROP_CAMERAS)
        // Changes go to a copy so that PROP_CAMERAS is replaced in one setReadOnly call rather
        // than edited in place.
        val newCameras = ArrayList(cameras)
        var hasChange = false
        // Walking backwards keeps index i valid in newCameras after removals, since only higher
        // indices have shifted.
        for (i in cameras.size - 1 downTo 0)
        {
            // Check if current camera is also contained in new list
            val camera = cameras[i]
            val cameraId = camera.id
            var existed = false
            for (j in cameraInfoList.indices)
            {
                val cameraInfo = cameraInfoList[j]
                if (cameraId == cameraInfo.id)
                {
                    Log.d(TAG, "onCameraInfoUpdated() - Same camera found for $cameraId")
                    existed = true
                    // Removing the matched info leaves cameraInfoList holding only the IDs that
                    // have no Camera yet, which are created below.
                    cameraInfoList.removeAt(j)
                    break
                }
            }
            if (existed)
                continue

            // Mark change
            hasChange = true
            Log.w(TAG, "onCameraInfoUpdated() - Current camera $cameraId in not contained in new list")
            newCameras.removeAt(i)

            // Release camera object
            if (camera.state == Camera.State.CLOSED)
            {
                Log.w(TAG, "onCameraInfoUpdated() - Release $camera")
                camera.release()
            }
            else
                Log.w(TAG, "onCameraInfoUpdated() - $camera is not closed yet, release later")
        }

        // create camera based on left camera infos
        cameraInfoList.forEach {
            Log.d(TAG, "onCameraInfoUpdated() - New camera found : ${it.id}")
            // The builder is looked up by the info's builder class. A missing builder or a null
            // camera skips only that one camera, not the whole update.
            val cameraBuilder = this.findCameraBuilder(it.builderClass) ?: run {
                Log.e(TAG, "onCameraInfoUpdated() - Cannot find builder ${it.builderClass.simpleName}")
                return@forEach
            }
            val camera = cameraBuilder.createCamera(this.context, cameraManager, it, creationFlags) ?: run {
                Log.e(TAG, "onCameraInfoUpdated() - No camera created by builder ${it.builderClass.simpleName}")
                return@forEach
            }
            // The callback is registered before the camera is published in PROP_CAMERAS, so a
            // close after deinitialization is always observed.
            camera.addCallback(Camera.PROP_STATE, this.cameraStateChangedCB)
            newCameras.add(camera)
            hasChange = true
        }

        // update cameras
        if (hasChange)
        {
            Log.v(TAG, "onCameraInfoUpdated() - Update camera list : $newCameras")
            // The property is set only when something was added or removed, so a matching list
            // with the same IDs fires no change event.
            this.setReadOnly(PROP_CAMERAS, newCameras.toList())
        }
        else
            Log.v(TAG, "onCameraInfoUpdated() - No camera change")
    }


    /**
     * Called to create built-in camera builders.
     *
     * This is useful if sub-class want to create own builders instead of default ones or even add new one.
     *
     * @return List contains instances of all built-in builders.
     */
    @AccessOnDependencyThread
    protected open fun onCreateCameraBuilders(): List<CameraBuilder> = listOf(Camera2Builder())


    /**
     * Releases the closed cameras now and leaves open ones to cameraStateChangedCB once they
     * report CLOSED.
     */
    @AccessOnDependencyThread
    override fun onDeinitialize()
    {
        // check state
        get(PROP_CAMERAS).forEach {
            if (it.state == Camera.State.CLOSED)
            {
                Log.w(TAG, "onDeinitialize() - Release $it")
                it.release()
            }
            else
                Log.w(TAG, "onDeinitialize() - $it is not closed yet, release later")
        }

        // call super
        super.onDeinitialize()
    }


    /**
     * The order matters: the builders and the system camera service must exist before
     * updateCameras, because the work on the camera device thread reads both.
     */
    @AccessOnDependencyThread
    override fun onInitialize()
    {
        // call super
        super.onInitialize()

        // start camera thread
        CameraDeviceThread.start()

        // create builders
        this.cameraBuilders.addAll(this.onCreateCameraBuilders())

        // get camera manager
        this.cameraManager = this.context.getSystemService(Context.CAMERA_SERVICE) as AndroidCameraManager

        // update camera info list when UI is visible
        (this.get(Component.PROP_OWNER) as? BaseActivity)?.addCallback(BaseActivity.PROP_STATE, object : PropertyChangedCallback<BaseActivity.State>
        {
            // When the activity starts or resumes, a list update still waiting on the dispatcher
            // is taken over and run at once on this callback's thread.
            override fun onPropertyChanged(source: PropertySource?, key: PropertyKey<BaseActivity.State>, args: PropertyChangeEventArgs<BaseActivity.State>)
            {
                // A null new state is ignored.
                val callback = when (args.newValue ?: return)
                {
                    BaseActivity.State.STARTING, BaseActivity.State.RESUMING, BaseActivity.State.RUNNING ->
                    {
                        // Taking, clearing and cancelling the pending callback under the lock
                        // keeps it from racing a new post from updateCameraInfoList.
                        synchronized(this@CameraManager.cameraInfoUpdatedCallbackLock) {
                            this@CameraManager.cameraInfoUpdatedCallback?.let {
                                this@CameraManager.cameraInfoUpdatedCallback = null
                                this@CameraManager.dispatcher.cancel(this@CameraManager.cameraInfoUpdatedCallbackId)
                                this@CameraManager.cameraInfoUpdatedCallbackId = 0
                                it
                            }
                        }
                    }
                    else -> null
                }
                // The callback runs outside the lock, so onCameraInfoUpdated never holds
                // cameraInfoUpdatedCallbackLock.
                callback?.run()
            }
        })

        // update camera info list
        this.updateCameras()
    }


    // Called when timed-out waiting updating of camera info list.
    private fun onTimeoutUpdatingCameraInfoList()
    {
        // Runs TIMEOUT_UPDATING_CAMERA_INFO_LIST ms after the latest updateCameras call unless
        // updateCameraInfoList cancels it first.
        Log.w(TAG, "onTimeoutUpdatingCameraInfoList()")
        // Cancelling the update operation also stops the 100 ms retries that wait for the expected
        // camera count.
        this.updateCameraInfoListOperation?.cancel()
    }


    // Save camera info list.
    private fun saveCameraInfoList(cameraInfoList:List<CameraInfo>)
    {
        // save JSON to file
        try
        {
            // Any builder that cannot be found or fails to save aborts the whole save and leaves
            // the previous file as it was.
            Log.v(TAG, "saveCameraInfoList()")

            // create JSON array
            val rootJson = JSONObject()
            val cameraInfoArray = JSONArray()
            for (cameraInfo in cameraInfoList)
            {
                // find builder
                val cameraBuilder = this.findCameraBuilder(cameraInfo.builderClass) ?: run {
                    Log.e(TAG, "saveCameraInfoList() - Cannot find builder ${cameraInfo.builderClass.simpleName} for camera ${cameraInfo.id}")
                    return
                }

                // save camera info
                val cameraInfoContainer = JSONObject()
                val cameraInfoJson = JSONObject()
                if (!cameraBuilder.saveCameraInfo(cameraInfo, cameraInfoJson))
                {
                    Log.e(TAG, "saveCameraInfoList() - Failed to save camera info for ${cameraInfo.id} by builder ${cameraInfo.builderClass.simpleName}")
                    return
                }
                // The container records the info's builder class name, which
                // findCameraBuilder(String) later matches against the builders' class names.
                cameraInfoContainer.put(JSON_KEY_BUILDER_TYPE, cameraInfo.builderClass.name)
                cameraInfoContainer.put(JSON_KEY_CAMERA_INFO, cameraInfoJson)

                // add to array
                cameraInfoArray.put(cameraInfoArray.length(), cameraInfoContainer)
            }

            // save into root JSON
            rootJson.put(JSON_KEY_ROM_VERSION, Device.getSystemProperty("ro.build.date.YmdHM"))
            // The current build property is stored next to the list so that loadCameraInfoList can
            // detect a system update.
            rootJson.put(JSON_KEY_CAMERA_INFO_LIST, cameraInfoArray)

            // write to file
            this.cameraInfoListFile?.writeText(rootJson.toString())
        }
        catch (ex:Throwable)
        {
            // A write failure is only logged, and the next update simply rebuilds from the system
            // again.
            Log.e(TAG, "saveCameraInfoList() - Failed to save camera info list to ${this.cameraInfoListFile}", ex)
        }
    }


    /**
     * Update list of cameras.
     *
     * After invoking this method, value of [PROP_CAMERAS] may be updated when camera list updated.
     */
    @AccessOnDependencyThread
    fun updateCameras()
    {
        // check state
        verifyAccess()
        // Does nothing once the component is released.
        if (isReleased)
            return

        // initialize properties
        if (this.cameraInfoListFile == null)
        {
            // The cache file path is set before the permission check, so it is known even when no
            // update is scheduled.
            this.cameraInfoListFile = File(this.context.getDir("Camera", Context.MODE_PRIVATE), FILE_NAME_CAMERA_INFO_LIST)
            Log.v(TAG, "updateCameras() - Camera info list file is ${this.cameraInfoListFile}")
        }

        // start updating
        if (!this.context.isPermissionGranted(Manifest.permission.CAMERA))
        {
            // Without the camera permission nothing is scheduled, and onInitialize calls this only
            // once, so updateCameras must be called again after the permission is granted.
            Log.w(TAG, "updateCameras() - Permission is not granted yet")
            return
        }
        var updatingOp = this.updateCameraInfoListOperation
        if (updatingOp == null)
        {
            // The update runs on the dispatcher of CameraDeviceThread.current(), and so does the
            // timeout below.
            updatingOp = UniqueDispatcherOperation(CameraDeviceThread.current().dispatcher, this::updateCameraInfoList)
            this.updateCameraInfoListOperation = updatingOp
        }
        updatingOp.schedule()

        // post timeout operation
        var timeoutOp = this.timeoutUpdatingCameraInfoListOperation
        if (timeoutOp == null)
        {
            timeoutOp = UniqueDispatcherOperation(CameraDeviceThread.current().dispatcher, this::onTimeoutUpdatingCameraInfoList)
            this.timeoutUpdatingCameraInfoListOperation = timeoutOp
        }
        // Each call re-arms the timeout with TIMEOUT_UPDATING_CAMERA_INFO_LIST, measured from this
        // call.
        timeoutOp.reschedule(TIMEOUT_UPDATING_CAMERA_INFO_LIST)
    }


    // Update information of all cameras.
    @AccessOnCameraDeviceThread
    private fun updateCameraInfoList()
    {
        val cameraManager = this.cameraManager ?: run {
            Log.e(TAG, "updateCameraInfoList() - No camera manager")
            return
        }
        // A null or non-positive expectedCameraCount turns the count check off.
        val projectCameraCount = expectedCameraCount

        // Checking project camera count.
        if (projectCameraCount != null && projectCameraCount > 0) {
            if (projectCameraCount != cameraManager.cameraIdList.size) {
                // More system cameras than expected only logs a warning, and the update continues
                // with all of them.
                if (projectCameraCount < cameraManager.cameraIdList.size) {
                    Log.w(TAG, "updateCameraInfoList() - System list count[${cameraManager.cameraIdList.size}] is " +
                            "larger than project count[${projectCameraCount}]")
                } else {
                    // Retry later until system reports all cameras
                    if (this.updateCameraInfoListOperation?.isScheduled != true) {
                        // Too few: the update retries every 100 ms until the count matches or the
                        // timeout cancels it. Example: expected 4 and reported 3 keeps retrying
                        // for up to about 3000 ms.
                        this.updateCameraInfoListOperation?.schedule(100L)
                    }

                    // Log and return directly.
                    Log.e(TAG, "updateCameraInfoList() - System list count[${cameraManager.cameraIdList.size}] not equal to project count[${projectCameraCount}]")
                    return
                }
            }
        }

        // measure time
        val startTime = SystemClock.elapsedRealtime()

        // load saved camera info list
        var cameraInfoList:MutableList<CameraInfo>? = this.loadCameraInfoList()

        // check camera info list
        val isSystemInfoList = cameraInfoList == null ||
                                cameraInfoList.size != cameraManager.cameraIdList.size
        // Both flags hold the same condition. The saved list is used only when it loaded and its
        // size equals the system ID count. Example: 3 saved and 4 reported triggers a rebuild and
        // passes flag 1.
        val isSystemUpdate = cameraInfoList == null ||
                                cameraInfoList.size != cameraManager.cameraIdList.size
        if (isSystemInfoList)
        {
            // create list
            Log.w(TAG, "updateCameraInfoList() - Create camera info list")
            cameraInfoList = ArrayList()

            // get all camera IDs
            var cameraIds: Array<String?>
            try
            {
                cameraIds = cameraManager.cameraIdList
                Log.w(TAG, "updateCameraInfoList() - Camera ID list : ${cameraIds.contentToString()}")
            }
            catch (ex: Throwable)
            {
                Log.e(TAG, "updateCameraInfoList() - Failed to get camera ID list", ex)
                // A failed ID query yields an empty array, so nothing is created and an empty list
                // is saved.
                cameraIds = arrayOf()
            }

            // create camera info by each camera
            if (cameraIds.isNotEmpty())
            {
                for (cameraId in cameraIds)
                {
                    // check ID
                    if (cameraId == null)
                        // A null ID is skipped, and so is an ID whose characteristics cannot be
                        // read; the remaining cameras are still handled.
                        continue

                    // get metadata
                    val characteristics: CameraCharacteristics
                    try
                    {
                        Log.v(TAG, "updateCameraInfoList() - Get characteristics for camera $cameraId")
                        characteristics = cameraManager.getCameraCharacteristics(cameraId)
                    }
                    catch (ex: Throwable)
                    {
                        Log.e(TAG, "updateCameraInfoList() - Failed to get characteristics for camera $cameraId")
                        continue
                    }

                    // create camera info
                    var cameraInfo:CameraInfo? = null
                    // The builders are tried in order, and the first one that returns a non-null
                    // CameraInfo claims the camera.
                    for (cameraBuilder in this.cameraBuilders)
                    {
                        // The last argument is 1 when the list is rebuilt from the system and 0
                        // otherwise; the same value is later passed as creationFlags.
                        cameraInfo = cameraBuilder.createCameraInfo(this.context, cameraManager, cameraId, characteristics, if (isSystemUpdate) 1 else 0)
                        if (cameraInfo != null) {
                            Log.v(TAG, "updateCameraInfoList() - Camera info created for $cameraId by ${cameraBuilder.javaClass.simpleName}")
                            break
                        }
                    }
                    if (cameraInfo != null)
                        cameraInfoList.add(cameraInfo)
                    else
                        Log.e(TAG, "updateCameraInfoList() - No camera info created for $cameraId")
                }
                if (cameraInfoList.isEmpty())
                    Log.w(TAG, "updateCameraInfoList() - No camera info created")
            }
            else
                Log.e(TAG, "updateCameraInfoList() - Empty camera ID list")
        }

        // simulate slow updating
        if (FEATURE_SIMULATE_SLOW_CAMERA_LIST_UPDATE.isTrue)
        {
            Log.w(TAG, "updateCameraInfoList() - Simulate slow updating")
            // Blocks the camera device thread for 2000 ms while the feature flag is on, to make
            // updates slow on purpose.
            Thread.sleep(2000)
        }

        // call back
        if (cameraInfoList != null && cameraInfoList.isNotEmpty())
        {
            Log.v(TAG, "updateCameraInfoList() - ${cameraInfoList.size} camera info created in ${SystemClock.elapsedRealtime() - startTime} ms")
            // Only the newest result is delivered: the earlier post is cancelled before the new
            // callback is posted at SEND priority.
            synchronized(this.cameraInfoUpdatedCallbackLock) {
                this.dispatcher.cancel(this.cameraInfoUpdatedCallbackId)
                this.cameraInfoUpdatedCallback = CameraInfoUpdatedCallback(cameraInfoList!!, if (isSystemUpdate) 1 else 0)
                // The callback object is kept as well as its ID so that the activity state
                // callback can run it early.
                this.cameraInfoUpdatedCallbackId = this.dispatcher.post(DispatcherPriority.SEND, this.cameraInfoUpdatedCallback!!)
            }
            // Logged only when the list is not empty; an empty result posts nothing and leaves
            // PROP_CAMERAS unchanged.
            for (cameraInfo in cameraInfoList)
            {
                Log.d(TAG, "updateCameraInfoList() - ${cameraInfo.id}")
                Log.v(TAG, "updateCameraInfoList() -   Lens count: ${cameraInfo.lensCount}")
                Log.v(TAG, "updateCameraInfoList() -   Lens facing: ${cameraInfo.lensFacing}")
                Log.v(TAG, "updateCameraInfoList() -   Lens type: ${cameraInfo.lensType}")
                Log.v(TAG, "updateCameraInfoList() -   Role: ${cameraInfo.role}")
                Log.v(TAG, "updateCameraInfoList() -   Sensor size: ${cameraInfo.sensorSizeInPixels}")
                Log.v(TAG, "updateCameraInfoList() -   Special mode only: ${cameraInfo.isSpecialModeOnly}")
            }
        }
        else
            Log.w(TAG, "updateCameraInfoList() - No camera created in ${SystemClock.elapsedRealtime() - startTime} ms")

        // save camera info list
        if (isSystemInfoList)
            // Only a list rebuilt from the system is saved; a list loaded from the cache is not
            // written back.
            saveCameraInfoList(cameraInfoList ?: emptyList())

        // cancel timeout operation
        this.timeoutUpdatingCameraInfoListOperation?.cancel()
    }
}
