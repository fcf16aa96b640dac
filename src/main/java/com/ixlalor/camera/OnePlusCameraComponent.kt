package com.ixlalor.camera

import android.app.Activity
import android.graphics.drawable.Drawable
import android.os.SystemClock
import android.view.View
import android.view.animation.Interpolator
import android.view.animation.PathInterpolator
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ResourceHolder
import com.ixlalor.base.Rotation
import com.ixlalor.base.ScreenSize
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.BasicComponent
import com.ixlalor.base.resources
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationState
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.ui.AnimationHint
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.triggers.SimpleTrigger
import com.ixlalor.triggers.TriggerActionCollectionEditor
import com.ixlalor.triggers.TriggerCollectionEditor
import com.ixlalor.triggers.whenPropertyChanged
import com.ixlalor.triggers.whenPropertyIs
import com.ixlalor.util.Feature
import com.ixlalor.widget.RotatableLayout
import com.ixlalor.widget.ViewUtils
import java.util.ArrayDeque

/**
 * Component for OnePlusCamera.
 */
abstract class OnePlusCameraComponent(name: String, val onePlusCamera: OnePlusCamera) : BasicComponent(name, onePlusCamera, false) {
    // Companion object
    companion object {
        // Constants
        private val FEATURE_PROFILE_CAMERA_ATTACHING = Feature.create("Profiling.OnePlusCameraComponent.CameraAttaching")
        private val FEATURE_PROFILE_CAMERA_DETACHING = Feature.create("Profiling.OnePlusCameraComponent.CameraDetaching")
        private val FEATURE_PROFILE_CAMERA_LIST_READY = Feature.create("Profiling.OnePlusCameraComponent.CameraListReady")
        private val FEATURE_TRACE_CAMERA_ATTACHING = Feature.create("Tracing.OnePlusCameraComponent.CameraAttaching")
        /** Duration for fade-in animation */
        const val DURATION_FADE_IN: Long = 600
        /** Duration for fade-out animation */
        const val DURATION_FADE_OUT: Long = 300
        /** Duration for rotating animation */
        const val DURATION_ROTATION: Long = 600
        /** Update UI flag for first non-system usage */
        const val UI_UPDATE_FLAG_FIRST_USER = 1L shl 8
        /** Interpolator for rotation animation */
        val INTERPOLATOR_ROTATION = PathInterpolator(0.8f, 0f, 0.2f, 1.0f)
        // Private field
        private val scheduledUpdatingUIComponents = ArrayDeque<OnePlusCameraComponent>(64)
        private var updateUIOperation: UniqueDispatcherOperation? = null
        // Called to update UI
        private fun updateUI() {
            // Each component is removed before its update runs, so a component that schedules
            // again during onUpdateUI is queued for a later pass rather than dropped.
            while (!scheduledUpdatingUIComponents.isEmpty())
                scheduledUpdatingUIComponents.removeFirst().onUpdateUI()
        }
    }


    // Private fields
    private var activityStateChangedCallback: PropertyChangedCallback<BaseActivity.State>? = null
    private var attachedCamera: Camera? = null
    private val cameraListChangedCallback = object : PropertyChangedCallback<List<Camera>> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<Camera>>, e: PropertyChangeEventArgs<List<Camera>>) {
            // Only the empty-to-non-empty change counts as ready; the other transitions are
            // reported as list changes.
            if (e.oldValue.isEmpty()) {
                if (!e.newValue.isEmpty()) { // Camera list ready
                    cameraListReadySchedulingTime = if (FEATURE_PROFILE_CAMERA_LIST_READY.isTrue) {
                        Log.p(TAG, "Schedule camera list ready call-back")
                        SystemClock.elapsedRealtime()
                    } else 0L
                    cameraListReadyOperation.schedule(DispatcherPriority.SEND)
                }
            } else if (e.newValue.isEmpty()) { // Camera list not ready
                // If the ready call-back was still pending, cancelling it is enough and no change
                // is reported; otherwise subclasses are told the list emptied.
                if (!cameraListReadyOperation.cancel())
                    cameraListChangedOperation.schedule(DispatcherPriority.SEND)
            } else // Camera list changed
                cameraListChangedOperation.schedule(DispatcherPriority.SEND)
        }
    }
    private val cameraListChangedOperation = UniqueDispatcherOperation(dispatcher, this::onCameraListChanged)
    private val cameraListReadyOperation = UniqueDispatcherOperation(dispatcher) {
        // The flag is set before the subclass call so onCameraListReady and later code already see
        // the list as ready.
        this.isCameraListReady = true

        // check scheduling time
        val schedulingTime = if (FEATURE_PROFILE_CAMERA_LIST_READY.isTrue) SystemClock.elapsedRealtime() else 0L
        // Both times are non-zero only while profiling is on; zero marks "not measured".
        if (this.cameraListReadySchedulingTime > 0 && schedulingTime > 0)
            Log.p(TAG, "Duration from scheduling camera list ready: ${schedulingTime - this.cameraListReadySchedulingTime} ms")

        // call sub-class
        this.onCameraListReady()

        // check handling time
        if (schedulingTime > 0)
            Log.p(TAG, "Duration of handling camera list ready: ${SystemClock.elapsedRealtime() - schedulingTime} ms")
        this.cameraListReadySchedulingTime = 0L

        // setup camera
        this.attachToCamera()
    }
    private var cameraChangedCallback: PropertyChangedCallback<Camera>? = null
    private var cameraListReadySchedulingTime: Long = 0L
    private val captureUILayoutReadyChangedCallback = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            // Only the change to true matters; the flag is never reset to false here.
            if (e.newValue)
                captureUILayoutReadyOperation.schedule(DispatcherPriority.LAYOUT)
        }
    }
    private val captureUILayoutReadyOperation = UniqueDispatcherOperation(dispatcher) {
        isCaptureUILayoutReady = true
        onCaptureUILayoutReady()
    }
    private var isFirstTimeReadyToCapture = true
    private val isReadyToCaptureChangedCallback = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            // Losing the ready state before the operation runs cancels it, so onReadyToCapture is
            // not called with a stale state.
            if (e.newValue)
                readyToCaptureOperation.schedule(DispatcherPriority.SEND)
            else
                readyToCaptureOperation.cancel()
        }
    }
    private val readyToCaptureOperation = UniqueDispatcherOperation(dispatcher) {
        // The first-time flag is read and cleared before the call, so only the first ready state
        // after creation reports true, even if the subclass re-enters.
        val isFirstTime = this.isFirstTimeReadyToCapture
        this.isFirstTimeReadyToCapture = false
        this.onReadyToCapture(isFirstTime)
    }
    private val resetCaptureSettingsChangedCallback = object : PropertyChangedCallback<Boolean> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, e: PropertyChangeEventArgs<Boolean>) {
            if (e.newValue)
                this@OnePlusCameraComponent.onResetCaptureSettings()
        }
    }
    private var rotationChangedCB: PropertyChangedCallback<Rotation>? = null


    /**
     * Animation hint.
     */
    @ThreadSafe
    val animationHint: AnimationHint
        get() = this.application.animationHint


    /**
     * Get current [OnePlusCameraApp].
     */
    @ThreadSafe
    val application: OnePlusCameraApp
        get() = this.onePlusCamera.application


    /**
     * Acquire animation lock.
     */
    @AccessOnDependencyThread
    protected fun acquireAnimationLock(name: String, hint: AnimationHint, timeoutMillis: Long = -1L, flags: Int = 0) =
            this.application.acquireAnimationLock("$TAG-$name", hint, timeoutMillis, flags)


    /**
     * Resources for attaching to [Camera]. These resources will be released when detaching from camera.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @AccessOnDependencyThread
    protected var cameraAttachingResources = ResourceHolder.INVALID
        private set


    /**
     * Check whether all camera instances are ready or not.
     */
    @Suppress("MemberVisibilityCanBePrivate")
    @ThreadSafe
    protected var isCameraListReady = false
        private set


    /**
     * Check whether capture UI layout is ready or not.
     */
    @ThreadSafe
    protected var isCaptureUILayoutReady = false
        private set


    /**
     * Called when initializing.
     */
    override fun onInitialize() {
        super.onInitialize()

        // setup properties change listener
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA_LIST, this.cameraListChangedCallback)
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_IS_READY_TO_CAPTURE, this.isReadyToCaptureChangedCallback)
        this.onePlusCamera.addCallback(OnePlusCamera.PROP_IS_RESETTING_CAPTURE_SETTINGS, this.resetCaptureSettingsChangedCallback)
        // Each optional call-back is kept only when the subclass provides one, so de-initializing
        // removes exactly what was added.
        this.onPrepareActivityStateChangedCallback()?.let {
            (this.onePlusCamera.context as BaseActivity).addCallback(BaseActivity.PROP_STATE, it)
            this.activityStateChangedCallback = it
        }
        this.onPrepareCameraChangedCallback()?.let {
            this.onePlusCamera.addCallback(OnePlusCamera.PROP_CAMERA, it)
            this.cameraChangedCallback = it
        }
        this.onPrepareRotationChangedCallback()?.let {
            this.onePlusCamera.addCallback(OnePlusCamera.PROP_ROTATION, it)
            this.rotationChangedCB = it
        }

        // check camera list and capture UI layout state
        if (!this.onePlusCamera.get(OnePlusCamera.PROP_CAMERA_LIST).isEmpty())
            this.cameraListReadyOperation.schedule(DispatcherPriority.SEND)
        if (this.onePlusCamera.get(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY))
            this.captureUILayoutReadyOperation.schedule(DispatcherPriority.LAYOUT)
        else
            this.onePlusCamera.addCallback(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY, this.captureUILayoutReadyChangedCallback)

        // check whether camera is ready to capture or not
        if (this.onePlusCamera.get(OnePlusCamera.PROP_IS_READY_TO_CAPTURE))
            this.readyToCaptureOperation.schedule(DispatcherPriority.SEND)
    }


    /**
     * Called when de-initializing.
     */
    override fun onDeinitialize() {
        // remove property change listeners
        this.onePlusCamera.removeCallback(OnePlusCamera.PROP_CAMERA_LIST, this.cameraListChangedCallback)
        this.onePlusCamera.removeCallback(OnePlusCamera.PROP_IS_CAPTURE_UI_LAYOUT_READY, this.captureUILayoutReadyChangedCallback)
        this.onePlusCamera.removeCallback(OnePlusCamera.PROP_IS_READY_TO_CAPTURE, this.isReadyToCaptureChangedCallback)
        this.onePlusCamera.removeCallback(OnePlusCamera.PROP_IS_RESETTING_CAPTURE_SETTINGS, this.resetCaptureSettingsChangedCallback)
        this.activityStateChangedCallback?.let {
            (this.onePlusCamera.context as BaseActivity).removeCallback(BaseActivity.PROP_STATE, it)
        }
        this.activityStateChangedCallback = null
        this.cameraChangedCallback?.let {
            this.onePlusCamera.removeCallback(OnePlusCamera.PROP_CAMERA, it)
        }
        this.cameraChangedCallback = null
        this.rotationChangedCB?.let {
            this.onePlusCamera.removeCallback(OnePlusCamera.PROP_ROTATION, it)
        }
        this.rotationChangedCB = null

        // clear views
        this.autoRotateViews?.clear()

        // cancel pending operations
        this.cameraListChangedOperation.cancel()
        this.cameraListReadyOperation.cancel()
        this.captureUILayoutReadyOperation.cancel()
        this.readyToCaptureOperation.cancel()

        // remove from scheduled list
        if (scheduledUpdatingUIComponents.remove(this) && scheduledUpdatingUIComponents.isEmpty())
            updateUIOperation?.cancel()

        // call super
        super.onDeinitialize()
    }


    /**
     * Disable capture UI.
     */
    @AccessOnDependencyThread
    protected fun disableCaptureUI(reason: CharSequence, flags: Int = 0): Handle = this.onePlusCamera.disableCaptureUI(reason, flags)


    /**
     * Called when an [Activity] owned by the [OnePlusCamera] component changed its state.
     */
    @AccessOnDependencyThread
    protected open fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {}


    /**
     * Attach to [Camera].
     */
    @AccessOnDependencyThread
    protected open fun attachToCamera() {
        this.verifyAccess()

        // check camera
        val camera = this.camera
        // Covers both being already attached to this camera and both being null.
        if (camera == this.attachedCamera)
            return

        // detach from current one
        this.detachFromCamera()

        // attach to camera
        if (camera != null) {
            // start profiling
            val startTime = if (FEATURE_PROFILE_CAMERA_ATTACHING.isTrue) SystemClock.elapsedRealtime() else 0L

            // call sub-class
            val rs = ResourceHolder()
            // The holder is published before onAttachToCamera so the subclass can register
            // resources into it during attaching.
            this.cameraAttachingResources = rs
            if (this.onAttachToCamera(camera)) {
                this.attachedCamera = camera
                if (FEATURE_TRACE_CAMERA_ATTACHING.isTrue)
                    Log.t(TAG, "attachToCamera() - Attached to $camera")
            }
            else { // cancel attaching
                // A refused attach releases anything the subclass already put into the holder, and
                // no camera is recorded as attached.
                rs.close()
                this.cameraAttachingResources = ResourceHolder.INVALID
            }

            // log duration
            if (startTime > 0L)
                Log.p(TAG, "attachToCamera() - Take ${SystemClock.elapsedRealtime() - startTime} ms")
        }
    }


    /**
     * Detach from [Camera].
     */
    @AccessOnDependencyThread
    protected open fun detachFromCamera() {
        this.verifyAccess()
        val camera = this.attachedCamera ?: return

        // start profiling
        val startTime = if (FEATURE_PROFILE_CAMERA_DETACHING.isTrue) SystemClock.elapsedRealtime() else 0L

        // call sub-class
        this.attachedCamera = null
        this.onDetachFromCamera(camera)
        // Attaching resources are released after onDetachFromCamera, so the subclass can still use
        // them while detaching.
        this.cameraAttachingResources.close()
        this.cameraAttachingResources = ResourceHolder.INVALID
        if (FEATURE_TRACE_CAMERA_ATTACHING.isTrue)
            Log.t(TAG, "detachFromCamera() - Detached from $camera")

        // log duration
        if (startTime > 0L)
            Log.p(TAG, "detachFromCamera() - Take ${SystemClock.elapsedRealtime() - startTime} ms")
    }


    /**
     * Get current [Camera].
     */
    val camera: Camera?
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_CAMERA)


    /**
     * Get list of [Camera].
     */
    protected val cameraList: List<Camera>
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_CAMERA_LIST)


    /**
     * Get camera preview state.
     */
    protected val cameraPreviewState: OperationState
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_CAMERA_PREVIEW_STATE)


    /**
     * Called when current [Camera] changed.
     */
    @AccessOnDependencyThread
    protected open fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        this.attachToCamera()
    }


    /**
     * Called when change set of [Camera] instances changed.
     */
    @AccessOnDependencyThread
    protected open fun onCameraListChanged() {}


    /**
     * Called when all camera handles ready to use.
     */
    @AccessOnDependencyThread
    protected open fun onCameraListReady() {}


    /**
     * Called when attaching to [Camera].
     * @return True if camera can be attached, false otherwise.
     */
    @AccessOnDependencyThread
    protected open fun onAttachToCamera(camera: Camera): Boolean = false


    /**
     * Called to reset capture settings.
     */
    @AccessOnDependencyThread
    protected open fun onResetCaptureSettings() {}


    /**
     * Called when camera is ready to capture.
     */
    @AccessOnDependencyThread
    protected open fun onReadyToCapture(isFirstTime: Boolean) {}


    /**
     * Called when detaching to [Camera].
     */
    @AccessOnDependencyThread
    protected open fun onDetachFromCamera(camera: Camera) {}


    /**
     * Called when capture UI layout is ready.
     */
    @AccessOnDependencyThread
    protected open fun onCaptureUILayoutReady() {}


    /**
     * Called when preparing [PropertyChangedCallback] for [Camera].
     */
    @AccessOnDependencyThread
    protected open fun onPrepareCameraChangedCallback(): PropertyChangedCallback<Camera>? {
        class CameraChangedCallback : PropertyChangedCallback<Camera> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Camera>, e: PropertyChangeEventArgs<Camera>) =
                    this@OnePlusCameraComponent.onCameraChanged(e.oldValue, e.newValue)
        }
        return CameraChangedCallback()
    }


    /**
     * Called when preparing [PropertyChangedCallback] for activity state.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareActivityStateChangedCallback(): PropertyChangedCallback<BaseActivity.State>? {
        class ActivityStateChangedCallback : PropertyChangedCallback<BaseActivity.State> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<BaseActivity.State>, e: PropertyChangeEventArgs<BaseActivity.State>) =
                    this@OnePlusCameraComponent.onActivityStateChanged(e.oldValue, e.newValue)
        }
        return ActivityStateChangedCallback()
    }


    /**
     * Called when preparing [PropertyChangedCallback] for rotation of OnePlus camera.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareRotationChangedCallback(): PropertyChangedCallback<Rotation>? {
        class RotationChangedCallback : PropertyChangedCallback<Rotation> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Rotation>, e: PropertyChangeEventArgs<Rotation>) =
                    this@OnePlusCameraComponent.onRotationChanged(e.oldValue, e.newValue)
        }
        return RotationChangedCallback()
    }


    /**
     * Perform given action after animations.
     * @param action Action to perform.
     * @return Handle of the operation.
     */
    @AccessOnDependencyThread
    protected fun <TResult> performAfterAnimations(hint: AnimationHint = AnimationHint.LIGHT_WEIGHT, action: () -> TResult): Handle =
            this.application.performAfterAnimations(hint, action)


    /**
     * Get [PhotoCaptureController].
     */
    @AccessOnDependencyThread
    val photoCaptureController
        get() = this.onePlusCamera.photoCaptureController


    /**
     * Get capture state of [PhotoCaptureController].
     */
    @ThreadSafe
    protected val photoCaptureState
        get() = this.photoCaptureController.captureState


    /**
     * Get current [Rotation].
     */
    protected val rotation: Rotation
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_ROTATION)


    /**
     * Called when screen rotation changed.
     */
    @AccessOnDependencyThread
    protected open fun onRotationChanged(prevRotation: Rotation, rotation: Rotation) {
        this.autoRotateViews?.forEach { this.rotate(it, rotation) }
    }


    /**
     * Get current [OnePlusCamera.StartMode].
     */
    protected val startMode: OnePlusCamera.StartMode
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_START_MODE)


    /**
     * Get current [ScreenSize].
     */
    protected val screenSize: ScreenSize
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_SCREEN_SIZE)


    /**
     * Get current settings.
     */
    val settings: CameraSettings
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_SETTINGS)
                ?: throw RuntimeException("No active settings")


    /**
     * Get [VideoCaptureController].
     */
    @AccessOnDependencyThread
    val videoCaptureController
        get() = this.onePlusCamera.videoCaptureController


    /**
     * Get capture state of [VideoCaptureController].
     */
    @ThreadSafe
    protected val videoCaptureState
        get() = this.videoCaptureController.captureState


    /**
     * Get current [Rotation] of window.
     */
    protected val windowRotation: Rotation
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_WINDOW_ROTATION)



    /**
     * Add view to auto-rotate set.
     */
    @AccessOnDependencyThread
    protected fun addAutoRotateView(view: View?) {
        this.verifyAccess()
        if (view == null)
            return
        (this.autoRotateViews ?: ArrayList<View>().also { this.autoRotateViews = it }).add(view)
        // A newly added view snaps to the current rotation with zero duration instead of
        // animating.
        this.rotate(view, this.rotation, 0)
    }
    private var autoRotateViews: MutableList<View>? = null


    /**
     * Remove view from  auto-rotate set.
     */
    @AccessOnDependencyThread
    protected fun removeAutoRotateView(view: View?) {
        this.verifyAccess()
        if (view == null)
            return
        this.autoRotateViews?.remove(view)
    }


    /**
     * Check whether current camera is in advanced service mode or not.
     */
    @ThreadSafe
    protected val isAdvancedServiceMode: Boolean
        get() = this.onePlusCamera.isAdvancedServiceMode


    /**
     * Check whether camera preview is active or not.
     */
    @ThreadSafe
    protected val isCameraPreviewActive: Boolean
        get() = this.onePlusCamera.isCameraPreviewActive


    /**
     * Check whether capture UI is disabled or not.
     */
    @ThreadSafe
    protected val isCaptureUIDisabled
        get() = !this.onePlusCamera.get(OnePlusCamera.PROP_IS_CAPTURE_UI_ENABLED)


    /**
     * Check whether capture UI is enabled or not.
     */
    @ThreadSafe
    protected val isCaptureUIEnabled: Boolean
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_IS_CAPTURE_UI_ENABLED)


    /**
     * Check whether any photo or video capture operation is running or not.
     */
    @ThreadSafe
    val isCapturing: Boolean
        get() = this.isCapturingPhoto || this.isCapturingVideo


    /**
     * Check whether photo capture operation is running or not.
     */
    @ThreadSafe
    protected val isCapturingPhoto: Boolean
        get() = this.photoCaptureController.isCapturing


    /**
     * Check whether video capture operation is running or not.
     */
    @ThreadSafe
    protected val isCapturingVideo: Boolean
        get() = this.videoCaptureController.isCapturing


    /**
     * Check whether debug mode is enabled or not.
     */
    @ThreadSafe
    protected val isDebugMode: Boolean
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_IS_DEBUG_MODE)


    /**
     * Check whether factory mode is enabled or not.
     */
    @ThreadSafe
    protected val isFactoryMode: Boolean
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_IS_FACTORY_MODE)


    /**
     * Check whether activity is running or not.
     */
    @ThreadSafe
    protected val isActivityRunning: Boolean
        get() = (this.onePlusCamera.context as BaseActivity)[BaseActivity.PROP_IS_RUNNING]


    /**
     * Check whether camera is ready to capture or not.
     */
    @ThreadSafe
    protected val isReadyToCapture: Boolean
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_IS_READY_TO_CAPTURE)


    /**
     * Check whether camera is NOT ready to capture or not.
     */
    @ThreadSafe
    protected val isNotReadyToCapture
        get() = !this.onePlusCamera.get(OnePlusCamera.PROP_IS_READY_TO_CAPTURE)


    /**
     * Check whether in secure mode or not.
     */
    @ThreadSafe
    protected val isSecureMode: Boolean
        get() = this.startMode.isSecureMode


    /**
     * Check whether in service mode or not.
     */
    @ThreadSafe
    protected val isServiceMode: Boolean
        get() = this.startMode.isServiceMode


    /**
     * Get current [MediaType].
     */
    @ThreadSafe
    protected val mediaType: MediaType
        get() = this.onePlusCamera.get(OnePlusCamera.PROP_MEDIA_TYPE)


    /**
     * Obtain dimension value from style.
     */
    @AccessOnDependencyThread
    protected fun obtainStyledDimension(attr: Int, defaultValue: Float = 0f) =
            this.onePlusCamera.context.obtainStyledDimension(attr, defaultValue)


    /**
     * Obtain dimension pixel value from style.
     */
    @AccessOnDependencyThread
    protected fun obtainStyledDimensionPixels(attr: Int, defaultValue: Int = 0) =
            this.onePlusCamera.context.obtainStyledDimensionPixel(attr, defaultValue)


    /**
     * Hide view with fade-out animation.
     */
    @AccessOnDependencyThread
    protected fun hide(view: View?, duration: Long = DURATION_FADE_OUT, endAction: (() -> Unit)? = null) {
        if (view == null) {
            // endAction is posted, not run inline, so callers get the same asynchronous completion
            // as with a real animation.
            this.dispatcher.post {
                endAction?.invoke()
            }
            return
        }
        // A view that is not visible only has its alpha reset; its visibility is left as is.
        if (view.visibility != View.VISIBLE) {
            view.alpha = 0.0f
            this.dispatcher.post {
                endAction?.invoke()
            }
            return
        }
        // A hidden view, zero duration or stopped activity skips the fade; the zero-length
        // animation still fires endAction after any running animation is replaced.
        if (duration <= 0L || Math.abs(view.alpha) < 0.01 || !this.isActivityRunning) {
            view.alpha = 0.0f
            view.visibility = View.GONE
            view.animate().alpha(0.0f).setDuration(0).withEndAction {
                endAction?.invoke()
            }.start()
        }
        else {
            view.animate().alpha(0.0f).setDuration(duration).withEndAction {
                // GONE is set only when the fade completes, so the view stays laid out during the
                // fade.
                view.visibility = View.GONE
                endAction?.invoke()
            }.start()
        }
    }


    /**
     * Schedule updating UI. Postponed flags will be bypassed by [forceUpdateUI].
     */
    @AccessOnDependencyThread
    fun scheduleUpdateUI(updateFlags: Long) {
        this.verifyAccess()
        val prevFlags = this.pendingUIUpdateFlags
        // Flags only accumulate by OR; a call that adds no new bit while the component is queued
        // changes nothing and schedules nothing. Example: pending 0x3 plus 0x2 stays 0x3 and returns here.
        val newFlags = prevFlags or updateFlags
        if (newFlags == prevFlags && (newFlags == 0L || scheduledUpdatingUIComponents.contains(this)))
            return
        this.pendingUIUpdateFlags = newFlags
        // A component that is already queued is not added again, so it is in the shared queue at
        // most once per batch.
        if (prevFlags != 0L && scheduledUpdatingUIComponents.contains(this))
            return
        scheduledUpdatingUIComponents.addLast(this)
        var operation = updateUIOperation
        if (operation == null) {
            // One shared operation drains the queue for every component, so all scheduled updates
            // run together in a single LAYOUT-priority pass, in scheduling order.
            operation = UniqueDispatcherOperation(this.application, Companion::updateUI)
            updateUIOperation = operation
        }
        operation.schedule(DispatcherPriority.LAYOUT)
    }


    /**
     * Force updating UI immediately.
     */
    @AccessOnDependencyThread
    fun forceUpdateUI(updateFlags: Long) {
        this.verifyAccess()
        if (updateFlags == 0L)
            return
        // Flags passed here are cleared from the pending set because they are handled at once
        // below. Example: pending 0x6, forced 0x2, leaves 0x4 still scheduled.
        val newFlags = this.pendingUIUpdateFlags.let { flags ->
            if (flags and updateFlags == 0L) // No intersection
                flags
            else {
                flags and updateFlags.inv()
            }
        }
        if (newFlags != this.pendingUIUpdateFlags) {
            this.pendingUIUpdateFlags = newFlags
            // When nothing is left pending, the component leaves the queue, and the shared
            // operation is cancelled once no component is waiting on it.
            if (newFlags == 0L && scheduledUpdatingUIComponents.remove(this) && scheduledUpdatingUIComponents.isEmpty())
                updateUIOperation?.cancel()
        }
        // This always runs with the caller's flags, even those never scheduled, so forcing also
        // works without a prior schedule.
        this.onUpdateUI(updateFlags)
    }


    // Update UI with pending flags, if the component is still running or initializing.
    @AccessOnDependencyThread
    private fun onUpdateUI() {
        // Pending flags are kept, not cleared, while the component is not running, so they are
        // delivered with the next scheduled update once it is running.
        if (!this.isRunningOrInitializing)
            return
        val updateFlags = this.pendingUIUpdateFlags
        this.pendingUIUpdateFlags = 0L
        if (updateFlags != 0L)
            this.onUpdateUI(updateFlags)
    }


    /**
     * Called when required UI update.
     */
    @AccessOnDependencyThread
    protected open fun onUpdateUI(updateFlags: Long) {}


    /**
     * Show view with fade-in animation.
     */
    @AccessOnDependencyThread
    protected fun show(view: View?, duration: Long = DURATION_FADE_IN, endAction: (() -> Unit)? = null) {
        if (view == null) {
            this.dispatcher.post {
                endAction?.invoke()
            }
            return
        }
        view.visibility = View.VISIBLE
        // Already opaque views, zero duration or a stopped activity skip the fade; alpha within
        // 0.01 of 1 counts as opaque.
        if (duration <= 0L || Math.abs(1 - view.alpha) < 0.01f || !this.isActivityRunning) {
            view.alpha = 1.0f
            view.animate().alpha(1.0f).setDuration(0).withEndAction {
                endAction?.invoke()
            }.start()
        }
        else {
            view.animate().alpha(1.0f).setDuration(duration).withEndAction {
                endAction?.invoke()
            }.start()
        }
    }


    /**
     * Rotate the given view towards a different [Rotation].
     */
    @AccessOnDependencyThread
    protected fun rotate(view: View?, toRotation: Rotation, duration: Long = DURATION_ROTATION, interpolator: Interpolator? = INTERPOLATOR_ROTATION) {
        if (view == null)
            return
        val currentRotation = this.windowRotation
        val currentRotationDegree = view.rotation
        // Target view angle is the window orientation minus the wanted one. Example: window 0,
        // target 90 gives -90 degrees.
        val targetRotation = (currentRotation.deviceOrientation - toRotation.deviceOrientation).toFloat()
        if (Math.abs(currentRotationDegree - targetRotation) < 0.1f)
            // Within 0.1 degrees the angle is snapped with no animation.
            ViewUtils.rotate(view, targetRotation, 0, null) // already rotated
        else {
            // Moving the start by a full turn keeps the animation under half a turn. Example: from
            // 270 to 0, the view is set to -90 and turns 90 degrees.
            if (Math.abs(targetRotation - currentRotationDegree) > 180) {
                view.rotation = if (currentRotationDegree > targetRotation)
                    currentRotationDegree - 360
                else
                    currentRotationDegree + 360
            }
            ViewUtils.rotate(view, targetRotation, duration, interpolator)
        }
    }


    /**
     * Rotate the layout towards a different [Rotation].
     */
    @AccessOnDependencyThread
    protected fun <TView : View> rotateLayout(layout: RotatableLayout<TView>?, toRotation: Rotation = this.rotation, rotateAction: ((TView, Rotation)->Unit)? = null) =
        rotateLayout(layout, toRotation, 0L, DURATION_ROTATION, null, null, rotateAction)


    /**
     * Rotate the layout towards a different [Rotation].
     * @param layout The layout which holds a view inside to be rotated.
     * @param toRotation The rotation to be rotated to.
     * @param outDuration The time duration for fading the the original view out.
     * @param inDuration The time duration for fading the rotated view in.
     * @param outInterpolator The interpolator for fading the the original view out.
     * @param inInterpolator The interpolator for fading the rotated view in.
     * @param rotateAction The callback to be invoked after changing the layout rotation.
     * @return True if the view inside is found and starts to be rotated, false otherwise.
     */
    @AccessOnDependencyThread
    protected fun <TView : View> rotateLayout(layout: RotatableLayout<TView>?,
                                              toRotation: Rotation = this.rotation,
                                              outDuration: Long = 0L,
                                              inDuration: Long = DURATION_ROTATION,
                                              outInterpolator: Interpolator? = null,
                                              inInterpolator: Interpolator? = null,
                                              rotateAction: ((TView, Rotation)->Unit)? = null): Boolean {
        this.verifyAccess()
        layout ?: return false
        // Nothing is done when the layout already has the rotation, and false is returned.
        if (layout.layoutRotation == toRotation)
            return false
        val view = layout.view
        if (view != null) {
            if (view.visibility == View.VISIBLE) {
                // The rotation changes only once the view is fully hidden, so the switch is never
                // seen; the view is then faded back in.
                ViewUtils.setVisibility(view, false, outDuration, outInterpolator) { _, visibility ->
                    if (!visibility) {
                        layout.layoutRotation = toRotation
                        ViewUtils.setVisibility(view, true, inDuration, inInterpolator)
                        rotateAction?.invoke(view, toRotation)
                    }
                }
            }
            else {
                // A hidden view gets the new rotation at once with no fade.
                layout.layoutRotation = toRotation
                rotateAction?.invoke(view, toRotation)
            }
            return true
        }
        return false
    }


    /**
     * Get [Drawable] from resources.
     */
    @ThreadSafe()
    protected fun getDrawable(resId: Int): Drawable {
        val activity = this.onePlusCamera.context as? Activity
        return if (activity != null)
            // The resources lookup is used when the activity returns null.
            activity.getDrawable(resId) ?: this.onePlusCamera.resources.getDrawable(resId, null)
        else
            this.onePlusCamera.resources.getDrawable(resId, null)
    }


    /**
     * Get color from resources.
     */
    @ThreadSafe()
    protected fun getColor(resId: Int): Int {
        val activity = this.onePlusCamera.context as? Activity
        return if (activity != null)
            activity.getColor(resId)
        else
            this.onePlusCamera.resources.getColor(resId, null)
    }


    /**
     * Get string from resources.
     */
    @ThreadSafe()
    fun getString(resId: Int): String = this.onePlusCamera.context.getString(resId)
    /**
     * Get string from resources.
     */
    @ThreadSafe()
    protected fun getString(resId: Int, vararg formatArgs: Any?): String = this.onePlusCamera.context.getString(resId, *formatArgs)


    /**
     * Get dimension value from resources.
     */
    @ThreadSafe()
    protected fun getDimension(resId: Int) = this.onePlusCamera.resources.getDimension(resId)
    /**
     * Get dimension pixels value from resources.
     */
    @ThreadSafe()
    protected fun getDimensionPixels(resId: Int) = this.onePlusCamera.resources.getDimensionPixelSize(resId)


    /**
     * Setup trigger for activity running.
     */
    @AccessOnDependencyThread
    protected fun TriggerCollectionEditor.whenActivityRunning(init: SimpleTrigger.Editor.() -> Unit) =
            this.whenPropertyIs(this@OnePlusCameraComponent.onePlusCamera, BaseActivity.PROP_IS_RUNNING, true, init)
    /**
     * Setup trigger for activity starting.
     */
    @AccessOnDependencyThread
    protected fun TriggerCollectionEditor.whenActivityStarting(init: SimpleTrigger.Editor.() -> Unit) =
            this.whenPropertyIs(this@OnePlusCameraComponent.onePlusCamera, BaseActivity.PROP_STATE, BaseActivity.State.STARTING, init)
    /**
     * Setup trigger for activity stopped.
     */
    @AccessOnDependencyThread
    protected fun TriggerCollectionEditor.whenActivityStopped(init: SimpleTrigger.Editor.() -> Unit) =
            this.whenPropertyIs(this@OnePlusCameraComponent.onePlusCamera, BaseActivity.PROP_STATE, BaseActivity.State.STOPPED, init)


    /**
     * Setup trigger for camera ready to capture.
     */
    @AccessOnDependencyThread
    protected fun TriggerCollectionEditor.whenReadyToCapture(init: SimpleTrigger.Editor.() -> Unit) =
            this.whenPropertyIs(this@OnePlusCameraComponent.onePlusCamera, OnePlusCamera.PROP_IS_READY_TO_CAPTURE, true, init)
    /**
     * Setup trigger for rotation changed.
     */
    protected fun TriggerCollectionEditor.whenRotationChanged(init: SimpleTrigger.Editor.() -> Unit) =
            this.whenPropertyChanged(this@OnePlusCameraComponent.onePlusCamera, OnePlusCamera.PROP_ROTATION, init)


    /**
     * Add action to rotate given view to current rotation.
     */
    @AccessOnDependencyThread
    protected fun TriggerActionCollectionEditor.rotateView(view: View?) {
        if (view == null)
            return
        this.addAction { this@OnePlusCameraComponent.rotate(view, this@OnePlusCameraComponent.rotation) }
    }


    /**
     * Add action to force updating UI.
     */
    @AccessOnDependencyThread
    protected fun TriggerActionCollectionEditor.forceUpdateUI(updateFlags: Long) {
        this.addAction { this@OnePlusCameraComponent.forceUpdateUI(updateFlags) }
    }


    /**
     * Add action to schedule updating UI.
     */
    @AccessOnDependencyThread
    protected fun TriggerActionCollectionEditor.scheduleUpdateUI(updateFlags: Long) {
        this.addAction { this@OnePlusCameraComponent.scheduleUpdateUI(updateFlags) }
    }


    // Private fields
    private var pendingUIUpdateFlags: Long = 0
}
