/*
 * Runs a bound service that lets an external test client drive the camera app. It launches
 * CameraActivity with a fresh token and accepts the activity's attach only with that token, then
 * routes typed get and set state requests and actions first to its handlers and, when none claims
 * a key, to the activity's capture modes. Binder calls are carried onto the service's dispatcher
 * with a timeout and fall back to the caller's default or false when no result was stored.
 * Handlers are created by reflection in onCreate and asked in array order, and the first answer
 * other than NONE decides. A session runs start, attach, requests, then detach or stop, and detach
 * clears the activity, capture modes and token so the next start begins clean. One live instance
 * is kept in the companion under a class-wide lock so the activity can reach it through attach and
 * detach.
 */
package com.ixlalor.camera.autotest

import android.content.ComponentName
import android.content.Intent
import android.os.IBinder
import android.provider.MediaStore
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseService
import com.ixlalor.base.GlobalContext
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.SimpleRef
import com.ixlalor.base.component.ComponentOwner
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraActivity
import com.ixlalor.camera.CameraApp
import com.ixlalor.camera.IAutoTestService
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.DispatcherPriority

/**
 * Service for Auto Test application.
 */
class AutoTestService : BaseService() {
    // Companion objects.
    companion object {
        /** Timeout for invoking operation */
        private const val TIMEOUT_INVOKE_OPERATION = 5000L

        /**
         * Handler classes built in onCreate, in this order. Every lookup stops at the first
         * handler that answers other than NONE, so earlier entries win for keys that several of
         * them recognise. Each type needs a public constructor taking AutoTestService, because
         * getConstructor finds only public ones.
         */
        private val HANDLER_TYPES = arrayOf(
            BokehCameraStateHandler::class,
            BokehCamcorderStateHandler::class,
            CameraCaptureStateHandler::class,
            CameraStateHandler::class,
            CameraSettinsStateHandler::class,
            CaptureActionHandler::class,
            CaptureModesStateHandler::class,
            CaptureUIStateHandler::class,
            DiscreteZoomStateHandler::class,
            ExposureControllerStateHandler::class,
            FaceBeautyCameraStateHandler::class,
            FilterStateHandler::class,
            FlashCameraStateHandler::class,
            FocusControllerHandler::class,
            GestureActionHandler::class,
            HdrStateHandler::class,
            MirrorCameraStateHandler::class,
            NightCameraStateHandler::class,
            PictureFormatCaptureHandler::class,
            ResolutionsStateHandler::class,
            WhiteBalanceCameraStateHandler::class,
            ZoomControlHandler::class
            )

        /** Instance of service */
        @Volatile
        private var instance: AutoTestService? = null

        /**
         * Attach to camera activity.
         *
         * @return True if attached.
         */
        fun attach(token: String, cameraActivity: CameraActivity): Boolean {
            // Locks on the class so onCreate cannot replace the instance, nor onDestroy clear it,
            // between the null check and the call.
            synchronized(AutoTestService::class.java)  {
                val instance = instance
                if (instance != null) {
                    // Token and waiting-state checks happen in the instance, on the caller's
                    // thread rather than through the dispatcher the binder uses.
                    return instance.attachToCameraActivity(token, cameraActivity)
                }
                Log.e(AutoTestService::class.java.simpleName, "attach() - No instance")
                // False here means no service exists yet, or the last one was destroyed and
                // cleared the slot.
                return false
            }
        }

        /**
         * Detach from camera activity.
         *
         * @return True if detached.
         */
        fun detach(token: String): Boolean {
            // Same class lock as attach, so detach cannot race with service creation or
            // destruction.
            synchronized(AutoTestService::class.java)  {
                val instance = instance
                if (instance != null) {
                    return instance.detachFromCameraActivity(token)
                }
                Log.e(AutoTestService::class.java.simpleName, "detach() - No instance")
                return false
            }
        }
    }


    // Private veriabales.
    /** Flag to indicate whether service has been started or not. */
    private var isStarted = false
    /** Auto test token. */
    private var autoTestToken = ""
    /** ID used to generate next auto test token. */
    private var nextAutoTestTokenId = 1
    /** List of all attached service handlers. */
    private val handlers = ArrayList<AutoTestServiceHandler>()
    /** Tag for logging. */
    private val tag: String
        get() = this.TAG
    /** Current capture modes. */
    private var captureModes = emptyList<CaptureMode>()
    /** Callback to wait for Capture UI ready. */
    private val captureUIReadyCallback = object : PropertyChangedCallback<Boolean> {
        // Called when property value changes.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            // Only a change to true notifies handlers, and comparing with true also treats a null
            // new value as not ready.
            if (e.newValue == true) {
                for (handler in handlers)
                    handler.onCaptureUILayoutReady()
            }
        }
    }
    /** Binder. */
    private val binder = object : IAutoTestService.Stub() {
        // Get boolean state.
        override fun getBooleanState(key: String?, defaultValue: Boolean) = if (key != null) {
            // Binder calls arrive off the dispatcher thread, so the lookup result is carried back
            // through this reference.
            val ref = SimpleRef<Boolean>()
            // The lookup runs through the dispatcher with a 5000 ms timeout, and the reference is
            // read right after invoke returns.
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.getBooleanState(key, defaultValue))
            }
            // If the reference holds no value after invoke returns, the client gets its own
            // default rather than an error.
            ref.get() ?: defaultValue
        }
        else
            defaultValue

        // Get float state.
        override fun getFloatState(key: String?, defaultValue: Float) = if (key != null) {
            val ref = SimpleRef<Float>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.getFloatState(key, defaultValue))
            }
            // Same fallback as the boolean getter: an empty reference yields defaultValue.
            ref.get() ?: defaultValue
        }
        else
            defaultValue

        // Get integer state.
        override fun getIntState(key: String?, defaultValue: Int) = if (key != null) {
            val ref = SimpleRef<Int>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.getIntState(key, defaultValue))
            }
            ref.get() ?: defaultValue
        }
        else
            defaultValue

        // Get long state.
        override fun getLongState(key: String?, defaultValue: Long) = if (key != null) {
            val ref = SimpleRef<Long>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.getLongState(key, defaultValue))
            }
            ref.get() ?: defaultValue
        }
        else
            defaultValue

        // Get string state.
        override fun getStringState(key: String?, defaultValue: String?) = if (key != null) {
            val ref = SimpleRef<String>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.getStringState(key, defaultValue))
            }
            // defaultValue may itself be null here, so a null key or an empty reference can hand
            // null to the client.
            ref.get() ?: defaultValue
        }
        else
            defaultValue

        // Check whether camera activity is attached or not.
        override fun isActivityAttached() = (cameraActivity != null)

        // Check if specific key operation can be performed or not.
        override fun getKeyOperationState(key: String?) = if (key != null) {
            val ref = SimpleRef<Int>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.getKeyOperationState(key))
            }
            // An empty reference gives 0, while a null key gives -1, the same value the service
            // returns when no handler knows the key.
            ref.get() ?: 0
        }
        else
            -1

        // Auto focus is not supported.
        override fun startAutoFocus(x: Float, y: Float): Boolean = false

        // Perform specific action.
        override fun performAction(action: String?, flags: Int) = if (action != null) {
                    // A null action is refused at once, without going through the dispatcher.
                    val ref = SimpleRef<Boolean>()
                    dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                        ref.set(this@AutoTestService.performAction(action, flags))
                    }
                    ref.get() ?: false
                }
                else
                    false

        // Set boolean state.
        override fun setBooleanState(key: String?, value: Boolean) = if (key != null) {
            val ref = SimpleRef<Boolean>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.setBooleanState(key, value))
            }
            // Setters report false both for a handler failure and for an empty reference, so the
            // client cannot tell those cases apart.
            ref.get() ?: false
        }
        else
            false

        // Set float state.
        override fun setFloatState(key: String?, value: Float) = if (key != null) {
            val ref = SimpleRef<Boolean>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.setFloatState(key, value))
            }
            ref.get() ?: false
        }
        else
            false

        // Set integer state.
        override fun setIntState(key: String?, value: Int) = if (key != null) {
            val ref = SimpleRef<Boolean>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.setIntState(key, value))
            }
            ref.get() ?: false
        }
        else
            false

        // Set long state.
        override fun setLongState(key: String?, value: Long) = if (key != null) {
            val ref = SimpleRef<Boolean>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.setLongState(key, value))
            }
            ref.get() ?: false
        }
        else
            false

        // Set string state.
        override fun setStringState(key: String?, value: String?) = if (key != null) {
            // A null string is passed through; setStringState refuses to forward it to capture
            // modes.
            val ref = SimpleRef<Boolean>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                ref.set(this@AutoTestService.setStringState(key, value))
            }
            ref.get() ?: false
        }
        else
            false

        // Start camera activity with specific mode.
        override fun start(mode: String?, flags: Int) = if (mode != null) {
            val ref = SimpleRef<Boolean>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                // Records whether a launch is in flight. attachToCameraActivity accepts the
                // activity only while this is true, and a failed launch stores false.
                isWaitingForCameraActivity = this@AutoTestService.startCameraActivity(mode)
                ref.set(isWaitingForCameraActivity)
            }
            ref.get() ?: false
        }
        else
            false

        // Start camera activity with specific mode.
        override fun startCameraActivity(mode: String?, flags: Int) = if (mode != null) {
            val ref = SimpleRef<Boolean>()
            dispatcher.invoke(TIMEOUT_INVOKE_OPERATION) {
                // Same behaviour as start: a fresh token, a launch, and the waiting flag set from
                // the launch result.
                isWaitingForCameraActivity = this@AutoTestService.startCameraActivity(mode)
                ref.set(isWaitingForCameraActivity)
            }
            ref.get() ?: false
        }
        else
            false

        // Stop camera activity if started.
        override fun stop() {
            // Posted rather than invoked, so the client returns before the activity is detached
            // and finished, with no result reported.
            dispatcher.post(this@AutoTestService::stop)
        }
    }
    /** Flag to indiacate whether camera activity is started and waiting for attach or not. */
    var isWaitingForCameraActivity = false


    /** Current camera activity. */
    @Volatile
    var cameraActivity: CameraActivity? = null
        /**
         * Only this class assigns the field. It is volatile so that isActivityAttached, which
         * reads it outside the dispatcher, sees the latest value.
         */
        private set


    // Attach to camera activity.
    @AccessOnDependencyThread
    private fun attachToCameraActivity(token: String, cameraActivity: CameraActivity): Boolean {
        // Refuses an activity that comes without a successful start before it, or after stop has
        // cleared the waiting flag.
        if (!isWaitingForCameraActivity) {
            Log.e(tag, "attachToCameraActivity() - Not waiting for camera activity")
            return false
        }
        // The token must equal the one made by the last start exactly, case included, so an
        // activity from an earlier launch cannot attach.
        if (this.autoTestToken != token) {
            Log.e(tag, "attachToCameraActivity() - Invalid token: $token")
            return false
        }
        Log.w(tag, "attachToCameraActivity()")

        // Clearing the flag first means a second attach with the same token is refused.
        this.isWaitingForCameraActivity = false
        // Stored before onAttachToCameraActivity and onStarted run, so handlers can reach the
        // activity through the public property during those calls.
        this.cameraActivity = cameraActivity

        onAttachToCameraActivity(cameraActivity)
        // onStarted runs after the layout-ready wiring and the capture-mode manager search have
        // been set up. Whether capture modes are already loaded depends on when findComponent
        // calls back.
        for (handler in this.handlers)
            handler.onStarted()
        return true
    }


    // Detach from camera activity.
    @AccessOnDependencyThread
    private fun detachFromCameraActivity(token: String): Boolean {
        // Unlike attach, this comparison ignores case. startCameraActivity and stop pass the
        // current token, so their calls always pass this check.
        if (!this.autoTestToken.equals(token, true)) {
            Log.w(tag, "detachFromCameraActivity() - Current auto test tokeh:${this.autoTestToken}, request tokeh: $token")
            return false
        }
        // While still waiting for the activity there is nothing to detach, and the token is left
        // for stop or the next start to reset.
        val cameraActivity = this.cameraActivity ?: return false

        // Handlers hear onStopped while cameraActivity is still set, so they can still undo work
        // on the activity.
        for (handler in handlers)
            handler.onStopped()
        Log.w(tag, "detachFromCameraActivity()")
        this.cameraActivity = null
        // The capture modes belong to the detached activity. Emptying them makes capture-mode
        // lookups fail until the next attach finds a manager.
        this.captureModes = emptyList()
        // Resetting the token means a repeated detach with the old token no longer matches.
        this.autoTestToken = ""
        // The layout-ready callback is removed last, after the service's own state is cleared.
        onDetachFromCameraActivity(cameraActivity)
        return true
    }


    // For each handler of given type until action return false.
    @AccessOnDependencyThread
    @Suppress("UNCHECKED_CAST")
    private fun <THandler : AutoTestServiceHandler> forEachHandler(type: Class<THandler>, action: (THandler) -> Boolean) {
        for (handler in handlers) {
            if (!type.isAssignableFrom(handler.javaClass))
                continue
            if (!action(handler as THandler))
                break
        }
    }


    // For each handler until action return false.
    @AccessOnDependencyThread
    private inline fun <reified THandler : AutoTestServiceHandler> forEachHandler(action: (THandler) -> Boolean) {
        // Handlers are filtered by type with is. The action returns true to go on to the next
        // handler and false to stop. Because the function is inline, a plain return inside the
        // action leaves the calling method at once, which is how the state methods stop at the
        // first deciding handler.
        for (handler in handlers) {
            if (handler !is THandler)
                continue
            if (!action(handler))
                break
        }
    }


    // Get state with boolean value.
    @AccessOnDependencyThread
    fun getBooleanState(key: String, defaultValue: Boolean): Boolean {
        // Check handler
        val ref = SimpleRef<Boolean>()
        // Each StateHandler is asked in list order. NONE means the key is not its own and the loop
        // moves on, SUCCEEDED returns the stored value, and any other result returns the default
        // at once without asking capture modes.
        forEachHandler<StateHandler> { handler ->
            when (handler.getState(key, defaultValue, ref)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "getBooleanState() - Handled by $handler")
                    // A handler may report success without storing a value; the default is
                    // returned then.
                    return ref.get() ?: defaultValue
                }
                else -> {
                    Log.e(tag, "getBooleanState() - Failed by $handler")
                    return defaultValue
                }
            }
        }
        // Reached only when every StateHandler answered NONE, so capture modes are the fallback.
        Log.d(tag, "getBooleanState() - No handler for '$key'")

        // Check capture mode
        return getStateFromCaptureMode(key) ?: defaultValue
    }


    // Get state with float value.
    @AccessOnDependencyThread
    fun getFloatState(key: String, defaultValue: Float): Float {
        // Check handler
        val ref = SimpleRef<Float>()
        forEachHandler<StateHandler> { handler ->
            when (handler.getState(key, defaultValue, ref)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "getFloatState() - Handled by $handler")
                    return ref.get() ?: defaultValue
                }
                else -> {
                    Log.e(tag, "getFloatState() - Failed by $handler")
                    return defaultValue
                }
            }
        }
        Log.d(tag, "getFloatState() - No handler for '$key'")

        // Check capture mode
        return getStateFromCaptureMode(key) ?: defaultValue
    }


    // Get state with integer value.
    @AccessOnDependencyThread
    fun getIntState(key: String, defaultValue: Int): Int {
        // Check handler
        val ref = SimpleRef<Int>()
        forEachHandler<StateHandler> { handler ->
            when (handler.getState(key, defaultValue, ref)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "getIntState() - Handled by $handler")
                    return ref.get() ?: defaultValue
                }
                else -> {
                    Log.e(tag, "getIntState() - Failed by $handler")
                    // As in every typed getter, a handler failure never falls through to capture
                    // modes.
                    return defaultValue
                }
            }
        }
        Log.d(tag, "getIntState() - No handler for '$key'")

        // Check capture mode
        return getStateFromCaptureMode(key) ?: defaultValue
    }


    // Get state with long value.
    @AccessOnDependencyThread
    fun getLongState(key: String, defaultValue: Long): Long {
        // Check handler
        val ref = SimpleRef<Long>()
        forEachHandler<StateHandler> { handler ->
            when (handler.getState(key, defaultValue, ref)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "getLongState() - Handled by $handler")
                    return ref.get() ?: defaultValue
                }
                else -> {
                    Log.e(tag, "getLongState() - Failed by $handler")
                    return defaultValue
                }
            }
        }
        Log.d(tag, "getLongState() - No handler for '$key'")

        // Check capture mode
        return getStateFromCaptureMode(key) ?: defaultValue
    }


    // Get state with value from current capture mode, null if the value is not of the given type.
    @AccessOnDependencyThread
    @Suppress("UNCHECKED_CAST")
    private fun <T> getStateFromCaptureMode(type: Class<T>, key: String): T? {
        val ref = SimpleRef<Any>()
        // Modes are scanned in the order the CaptureModeManager listed them. The list is empty
        // until findComponent calls back after an attach, and in that case the loop is skipped and
        // null is returned.
        for (i in this.captureModes.indices) {
            val captureMode = this.captureModes[i]
            // One shared reference is passed to each mode, and it is read only for the first mode
            // that answers other than NONE.
            when (captureMode.getStateForAutoTest(key, ref)) {
                OperationResult.NONE -> {
                    continue
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "getStateFromCaptureMode() - Handled by $captureMode")
                    val value = ref.get()
                    // The value is returned only if it is an instance of the requested class. For
                    // example, a mode storing an Int 3 for a key read through getFloatState gives
                    // null here, so the caller returns its default. A stored null also gives null.
                    return if (value != null && type.isAssignableFrom(value.javaClass)) value as T else null
                }
                else -> {
                    Log.e(tag, "getStateFromCaptureMode() - Failed by $captureMode")
                    // A failing mode ends the search, and later modes are not asked.
                    return null
                }
            }
        }
        Log.w(tag, "getStateFromCaptureMode() - No capture mode for '$key'")
        // Returning null lets each typed getter substitute its own default.
        return null
    }


    // Get state with value from current capture mode.
    @AccessOnDependencyThread
    private inline fun <reified T> getStateFromCaptureMode(key: String): T? = getStateFromCaptureMode(T::class.java, key)


    // Get state with string value.
    @AccessOnDependencyThread
    fun getStringState(key: String, defaultValue: String?): String? {
        // Check handler
        val ref = SimpleRef<String>()
        forEachHandler<StateHandler> { handler ->
            when (handler.getState(key, defaultValue, ref)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "getStringState() - Handled by $handler")
                    return ref.get() ?: defaultValue
                }
                else -> {
                    Log.e(tag, "getStringState() - Failed by $handler")
                    return defaultValue
                }
            }
        }
        Log.d(tag, "getStringState() - No handler for '$key'")

        // Check capture mode
        return getStateFromCaptureMode(key) ?: defaultValue
    }


    // Called when attach to camera activity.
    @AccessOnDependencyThread
    private fun onAttachToCameraActivity(cameraActivity: CameraActivity) {
        // wait for capture UI ready
        if (cameraActivity.get(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY)) {
            // The layout was already ready at attach, so no property change will come; handlers
            // are notified directly instead.
            for (handler in this.handlers) {
                handler.onCaptureUILayoutReady()
            }
        }
        else {
            // Otherwise the callback notifies handlers once the property turns true, and
            // onDetachFromCameraActivity removes it again.
            cameraActivity.addCallback(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY, captureUIReadyCallback)
        }

        // find CaptureModeManager
        (cameraActivity as ComponentOwner).findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object: ComponentSearchCallback<Any?> {
            // Called when component found.
            override fun onComponentFound(comp: Any?) {
                // Replaces the whole list; until a manager is found, the list stays empty after
                // a detach.
                this@AutoTestService.captureModes = (comp as CaptureModeManager).get(CaptureModeManager.PROP_CAPTURE_MODES)
            }
        })
    }


    // Called when binding to service.
    @AccessOnDependencyThread
    override fun onBind(intent: Intent?): IBinder? {
        // Every client gets the same binder object, which forwards into this instance.
        return this.binder
    }


    // Called when creating service.
    @AccessOnDependencyThread
    override fun onCreate() {
        super.onCreate()

        // initialize global context
        GlobalContext.initialize(CameraApp::class.java, this)

        // update instance
        synchronized(AutoTestService::class.java) {
            // Only one service may be registered. A second one stops itself and returns before
            // creating any handlers, which leaves the first in charge.
            if (instance != null) {
                Log.e(tag, "onCreate() - Duplicate instance")
                this.stopSelf()
                return
            }
            Log.w(tag, "onCreate()")
            // Published under the same class lock that attach and detach take.
            instance = this
        }

        // create handlers
        for (type in HANDLER_TYPES) {
            // A type without a matching public constructor is logged and skipped, so the handler
            // list can be shorter than HANDLER_TYPES.
            val ctor = try {
                type.java.getConstructor(AutoTestService::class.java)
            }
            catch (ex: Throwable) {
                Log.e(tag, "onCreate() - No constructor for handler ${type.java.simpleName}", ex)
                continue
            }
            val handler = try {
                // A throwing constructor or a failed cast is caught, logged and the type skipped,
                // so the service still runs with the remaining handlers.
                ctor.newInstance(this) as AutoTestServiceHandler
            }
            catch (ex: Throwable) {
                Log.e(tag, "onCreate() - Failed to create handler ${type.java.simpleName}", ex)
                continue
            }
            Log.d(tag, "onCreate() - Create ${type.java.simpleName}")
            // Handlers are appended in HANDLER_TYPES order, which is the order every lookup asks
            // them in.
            this.handlers.add(handler)
        }
    }


    // Called when destroying service.
    @AccessOnDependencyThread
    override fun onDestroy() {
        // stop
        this.stop()

        // clear instance
        synchronized(AutoTestService::class.java) {
            // Only the registered instance clears the slot. A duplicate that stopped itself in
            // onCreate also reaches onDestroy and must not unregister the live service.
            if (instance === this) {
                Log.w(tag, "onDestroy()")
                instance = null
            }
            else
                Log.w(tag, "onDestroy() - Duplicate instance")
        }

        // clear handlers
        for (handler in this.handlers)
            // Release comes after stop, so when an activity was attached, handlers have already
            // received onStopped.
            handler.release()
        this.handlers.clear()

        super.onDestroy()
    }


    // Called when detach from camera activity.
    @AccessOnDependencyThread
    private fun onDetachFromCameraActivity(cameraActivity: CameraActivity) {
        // Undoes the registration made in onAttachToCameraActivity, so the detached activity no
        // longer notifies this service's handlers.
        cameraActivity.removeCallback(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY, captureUIReadyCallback)
    }


    // Check whether specific key operation can be performed or not.
    @AccessOnDependencyThread
    fun getKeyOperationState(key: String): Int {
        val ref = SimpleRef<Int>()
        // Uses the same StateHandler order as the getters, but asks getKeyOperationState instead
        // of getState.
        forEachHandler<StateHandler> { handler ->
            when (handler.getKeyOperationState(key, ref)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "getKeyOperationState() - Handled by $handler")
                    return ref.get()
                }
                else -> {
                    Log.e(tag, "getKeyOperationState() - Failed by $handler")
                    // On failure the handler's value is returned, or 0 (as on a binder timeout)
                    // when the handler set none.
                    return ref.get() ?: 0
                }
            }
        }
        Log.w(tag, "getKeyOperationState() - No handler for '$key'")
        // -1 marks a key that no handler recognises; capture modes are not asked about key
        // operations.
        return -1
    }


    // Perform specific action.
    @AccessOnDependencyThread
    fun performAction(action: String, flags: Int): Boolean {
        // check handler
        forEachHandler<ActionHandler> { handler ->
            when (handler.perform(action, flags)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "performAction() - Handled by $handler")
                    return true
                }
                else -> {
                    Log.e(tag, "performAction() - Failed by $handler")
                    return false
                }
            }
        }
        // With no ActionHandler claiming it, the action name is tried as a capture-mode key with
        // flags as the value, so performAction(action, 2) becomes setStateToCaptureMode(action,
        // 2).
        Log.d(tag, "performAction() - No handler for '$action'")

        // perform using capture mode
        return setStateToCaptureMode(action, flags)
    }


     // Set state with boolean value.
    @AccessOnDependencyThread
    fun setBooleanState(key: String, value: Boolean): Boolean {
        // Check handler
        forEachHandler<StateHandler> { handler ->
            when (handler.setState(key, value)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "setBooleanState() - Handled by $handler")
                    return true
                }
                else -> {
                    Log.e(tag, "setBooleanState() - Failed by $handler")
                    // A handler failure returns false at once, and capture modes are tried only
                    // when every handler answered NONE.
                    return false
                }
            }
        }
        Log.d(tag, "setBooleanState() - No handler for '$key'")

        // try setting to capture mode
        return setStateToCaptureMode(key, value)
    }


     // Set state with float value.
    @AccessOnDependencyThread
    fun setFloatState(key: String, value: Float): Boolean {
        // Check handler
        forEachHandler<StateHandler> { handler ->
            when (handler.setState(key, value)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "setFloatState() - Handled by $handler")
                    return true
                }
                else -> {
                    Log.e(tag, "setFloatState() - Failed by $handler")
                    return false
                }
            }
        }
        Log.d(tag, "setFloatState() - No handler for '$key'")

        // try setting to capture mode
        return setStateToCaptureMode(key, value)
    }


     // Set state with integer value.
    @AccessOnDependencyThread
    fun setIntState(key: String, value: Int): Boolean {
        // Check handler
        forEachHandler<StateHandler> { handler ->
            when (handler.setState(key, value)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "setIntState() - Handled by $handler")
                    return true
                }
                else -> {
                    Log.e(tag, "setIntState() - Failed by $handler")
                    return false
                }
            }
        }
        Log.d(tag, "setIntState() - No handler for '$key'")

        // try setting to capture mode
        return setStateToCaptureMode(key, value)
    }


    // Set state with long value.
    @AccessOnDependencyThread
    fun setLongState(key: String, value: Long): Boolean {
        // Check handler
        forEachHandler<StateHandler> { handler ->
            when (handler.setState(key, value)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "setLongState() - Handled by $handler")
                    return true
                }
                else -> {
                    Log.e(tag, "setLongState() - Failed by $handler")
                    return false
                }
            }
        }
        Log.d(tag, "setLongState() - No handler for '$key'")

        // try setting to capture mode
        return setStateToCaptureMode(key, value)
    }


    // Set state to capture mode.
    @AccessOnDependencyThread
    private fun setStateToCaptureMode(key: String, value: Any): Boolean {
        // The first mode that answers other than NONE decides. With an empty list, as before the
        // manager is found or after detach, the result is false.
        for (i in this.captureModes.indices) {
            val captureMode = this.captureModes[i]
            // Values of every type arrive here as Any, and how each is applied is left to
            // setStateForAutoTest.
            when (captureMode.setStateForAutoTest(key, value)) {
                OperationResult.NONE -> {
                    continue
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "setStateToCaptureMode() - Handled by $captureMode")
                    return true
                }
                else -> {
                    Log.e(tag, "setStateToCaptureMode() - Failed by $captureMode")
                    return false
                }
            }
        }
        Log.w(tag, "setStateToCaptureMode() - No capture mode for '$key'")
        return false
    }


    // Set state with string value.
    @AccessOnDependencyThread
    fun setStringState(key: String, value: String?): Boolean {
        // Check handler
        forEachHandler<StateHandler> { handler ->
            when (handler.setState(key, value)) {
                OperationResult.NONE -> {
                    return@forEachHandler true
                }
                OperationResult.SUCCEEDED -> {
                    Log.d(tag, "setStringState() - Handled by $handler")
                    return true
                }
                else -> {
                    Log.e(tag, "setStringState() - Failed by $handler")
                    return false
                }
            }
        }
        Log.w(tag, "setStringState() - No handler for '$key'")

        // try setting to capture mode
        return if (value != null)
            // A null string is never passed on, since the capture-mode value parameter is
            // non-null, so such a request returns false.
            setStateToCaptureMode(key, value)
        else
            false
    }


    // Start camera activity with specific capture mode.
    @AccessOnDependencyThread
    fun startCameraActivity(mode: String): Boolean {
        // Any attached activity is detached with the current token before a new token is made, so
        // handlers get onStopped first. The old activity itself is not finished here.
        Log.w(tag, "startCameraActivity() - Mode: $mode")

        // detach current activity
        detachFromCameraActivity(this.autoTestToken)

        // generate token
        this.autoTestToken = "AT-${nextAutoTestTokenId++}"
        // Tokens run AT-1, AT-2 and so on from nextAutoTestTokenId, so each launch gets a new one
        // and earlier tokens stop matching.
        Log.d(tag, "startCameraActivity() - Token: $autoTestToken")

        // create intent
        val intent = Intent()
        // Mode names are matched exactly, case included. "Video" and "Photo" map to the MediaStore
        // camera intents, and any other string launches with ACTION_MAIN.
        intent.action = when (mode) {
            "Video" -> MediaStore.INTENT_ACTION_VIDEO_CAMERA
            "Photo" -> MediaStore.INTENT_ACTION_STILL_IMAGE_CAMERA
            else -> Intent.ACTION_MAIN
        }
        // The explicit component sends the intent to this app's CameraActivity even for the shared
        // camera intent actions.
        intent.component = ComponentName(this, CameraActivity::class.java)
        // The activity receives the token as this extra, and attachToCameraActivity accepts only a
        // matching token.
        intent.putExtra("autoTestToken", this.autoTestToken)
        // A service has no task of its own, so Android requires FLAG_ACTIVITY_NEW_TASK to start an
        // activity from it.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

        // start camera activity
        return try {
            // startActivity only launches the activity. Attaching happens later through the
            // companion's attach, and the binder sets the waiting flag from this method's result.
            this.startActivity(intent)
            // isStarted lets stop, and so onDestroy, do nothing when no launch has succeeded.
            this.isStarted = true
            true
        }
        catch (ex: Throwable) {
            Log.e(tag, "startCameraActivity() - Failed to start camera activity", ex)
            // A failed launch keeps the new token but returns false, so the binder clears the
            // waiting flag.
            false
        }
    }


    /**
     * Ends the current session: it clears the waiting flag, detaches the activity with handlers
     * notified, finishes the activity's task and resets the token. It does nothing unless a launch
     * has succeeded since the last stop.
     */
    @AccessOnDependencyThread
    fun stop() {
        if (!this.isStarted)
            return
        // Stopping before the activity attached clears the flag, so a late attach is refused.
        if (this.isWaitingForCameraActivity) {
            Log.w(tag, "stop() - Stop while waiting for camera activity")
            this.isWaitingForCameraActivity = false
        }
        else
            Log.w(tag, "stop()")
        // Read before detaching, because detach sets cameraActivity to null.
        val cameraActivity = this.cameraActivity
        detachFromCameraActivity(this.autoTestToken)
        // Null when no activity had attached, and then nothing is finished.
        cameraActivity?.finishAndRemoveTask()
        // Reset here too, because detach leaves the token unchanged when no activity was attached.
        this.autoTestToken = ""
        this.isStarted = false
    }
}
