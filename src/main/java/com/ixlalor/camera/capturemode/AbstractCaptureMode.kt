/*
 * Implements the lifecycle shared by capture modes: a state machine that moves through EXITED,
 * ENTERING, ENTERED and EXITING while holding everything the mode needs on the camera. That covers
 * applied settings, a registered camera filter, activated features, enabled simple feature
 * cameras, and the UI it adds to the capture bar, camera switcher, primary action panel and top
 * hint panel. enter() acquires these as handles, mostly collected in enteringResources, then calls
 * the subclass through onEnter. Completion is either posted to the dispatcher or left to the
 * subclass, which calls completeEntering or completeExiting after returning IN_PROGRESS. Camera
 * choice goes through filterCamera, where activated features vote before onFilterCamera, and
 * changes that need the preview stopped run inside suspendCameraPreview callbacks.
 * onReleaseEnteringResources undoes the acquisitions on exit, on a failed enter and on
 * deinitialization.
 */
package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseActivity
import com.ixlalor.base.BaseObject
import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.Handle
import com.ixlalor.base.Log
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ResourceHolder
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.close
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isReleased
import com.ixlalor.base.isValid
import com.ixlalor.base.component.Component
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.CameraSettingsUpgradeEventArgs
import com.ixlalor.camera.DeviceStateManager
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.OnePlusCameraComponent
import com.ixlalor.camera.PhotoCaptureController
import com.ixlalor.camera.VideoCaptureController
import com.ixlalor.camera.disableFlashPhotoReasonFlags
import com.ixlalor.camera.disableFlashVideoReasonFlags
import com.ixlalor.camera.getBuiltInResourceId
import com.ixlalor.camera.isLaunchingByNewStartMode
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.next.hardware.CameraInstanceKey
import com.ixlalor.camera.next.hardware.FlashCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ScreenFlashCamera
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isFrontCamera
import com.ixlalor.camera.next.hardware.mode
import com.ixlalor.camera.next.hardware.zoom
import com.ixlalor.camera.next.media.MediaType
import com.ixlalor.camera.resolution.ResolutionManager
import com.ixlalor.camera.ui.CameraSwitcher
import com.ixlalor.camera.ui.CaptureBar
import com.ixlalor.camera.ui.actionpanel.ActionItem
import com.ixlalor.camera.ui.actionpanel.DisabledFlashActionItem
import com.ixlalor.camera.ui.actionpanel.FlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.PrimaryActionPanel
import com.ixlalor.camera.ui.actionpanel.ScreenFlashModeActionItem
import com.ixlalor.camera.ui.actionpanel.isVisible
import com.ixlalor.camera.ui.hint.Hint
import com.ixlalor.camera.ui.hint.TopHintPanel
import com.ixlalor.threading.DispatcherPriority
import com.ixlalor.threading.UniqueDispatcherOperation

import java.util.ArrayList
import java.util.HashMap
import java.util.HashSet

/**
 * Abstract implementation of [CaptureMode].
 */
abstract class AbstractCaptureMode(final override val id: String, onePlusCamera: OnePlusCamera, private val targetMediaType: MediaType?, displayNameId: Int? = null, disabled: Boolean = false) : OnePlusCameraComponent("Capture mode ($id)", onePlusCamera), CaptureMode {

    // Companion objects.
    companion object {
        // Flags.
        val FLAG_EXITING = CaptureMode.FLAGS_GROUP.nextIntFlag()
        /**
         * Flags that tell filterCamera, onCameraSelected and onSelectCameraSettings why a choice
         * is being made: entering the mode, the host asking for the next camera (translated from
         * the host's own flag in cameraFilter), or choosing settings while entering. FLAG_EXITING
         * is only passed to onReleaseEnteringResources by completeExiting, to keep the capture bar
         * icon open.
         */
        val FLAG_SELECT_ENTERING_CAMERA = CaptureMode.FLAGS_GROUP.nextIntFlag()
        val FLAG_SELECT_NEXT_CAMERA = CaptureMode.FLAGS_GROUP.nextIntFlag()
        val FLAG_SELECT_ENTERING_SETTINGS = CaptureMode.FLAGS_GROUP.nextIntFlag()

        // Feature.
        val FEATURE_TRACE_SIMPLE_FEATURE_CAMERA_ENABLING = com.ixlalor.util.Feature.create("Tracing.AbstractCaptureMode.SimpleFeatureCameraEnabling")
    }


    /**
     * Flash disable reasons.
     */
    protected enum class FlashDisableReason {
        // Device temperature is too high.
        HIGH_DEVICE_TEMPERATURE,
        // Battery level is too low.
        LOW_BATTERY_LEVEL
    }


    // Private variables.
    private var cameraSwitcher: CameraSwitcher? = null
    /**
     * Camera chosen but not yet switched to. It is set before a suspended-preview switch and
     * cleared inside that callback, when suspending fails, or on release. While it is set,
     * invalidateCamera and the new-intent path start from it instead of the current camera.
     */
    private var cameraToSwitch: Camera? = null
    private var captureBar: CaptureBar? = null
    /**
     * Settings returned by onSelectCameraSettings on the last enter or settings invalidation, or
     * null. invalidateCameraSettings compares against it to skip reapplying, and
     * upgradeSettingsHandler uses it to decide which upgrade events reach onUpgradeSettings.
     */
    private var currentSettings: CameraSettings? = null
    /**
     * Name the default onSelectCameraSettings uses to build internalSettings on first need. It is
     * null here, so a subclass that overrides neither this nor onSelectCameraSettings enters with
     * no custom settings applied.
     */
    @ThreadSafe
    protected open val defaultCameraSettingsName: String? = null
    private var deviceStateManager: DeviceStateManager? = null
    /**
     * Flags of the latest enter(). setupCaptureBar runs later on the dispatcher and reads
     * FLAG_NO_ANIMATION from here, because the flags are no longer on the stack at that point.
     */
    private var enterFlags: Int = 0
    /**
     * Mode reported through notifyNextCaptureModeEntered. It is held until
     * nextCaptureModeEnteredOperation runs, or until enter() runs the action early because this
     * mode is entering again first.
     */
    private var enteredNextCaptureMode: CaptureMode? = null
    /**
     * Get resources which will be released when exiting.
     */
    @AccessOnDependencyThread
    protected var enteringResources = ResourceHolder.INVALID
        private set
    /**
     * Flags of the latest exit(). onNextCaptureModeEntered runs after the exit has completed and
     * reads FLAG_NO_ANIMATION from here to decide whether the icon close animates.
     */
    private var exitFlags: Int = 0
    private var flashDisableActionItem: DisabledFlashActionItem? = null
    /**
     * Reason derived from the device state flags by updateFlashModeActionItemVisibility, where
     * null means flash is allowed. Attach and detach reset it to null, so the first update on a
     * new camera sees a change and disables flash there again.
     */
    private var flashDisableReason: FlashDisableReason? = null
    private var flashModeActionItem: FlashModeActionItem? = null
    /**
     * Settings built from defaultCameraSettingsName on the first call to the default
     * onSelectCameraSettings. They are reused on later enters and released only in onDeinitialize.
     */
    private var internalSettings: CameraSettings? = null
    /**
     * Subclasses set this to false to hide the camera switcher while the mode is active. The
     * setter reapplies at once only while entering or entered; otherwise the next enter posts
     * setupCameraSwitcher, which reads the current value.
     */
    @AccessOnDependencyThread
    protected var isCameraSwitcherEnabled = true
        set(value) {
            verifyAccess()
            if (field == value)
                return
            field = value
            if (isEnteringOrEntered)
                setupCameraSwitcher()
        }
    private var isCustomSettingsChecked: Boolean = false
    @AccessOnDependencyThread
    override val isFrontCameraZoomSupported: Boolean = false
    /**
     * Set by whichever of enter(), onCameraListReady and onCaptureUILayoutReady first runs
     * checkAvailability, so the initial availability check happens once and later checks come from
     * camera list changes.
     */
    private var isInitialAvailabilityChecked: Boolean = false
    /**
     * Set when shared temporary settings were reset while this mode was not entered. The next
     * enter() then calls onResetTemporaryCaptureSettings even when it arrives from another mode,
     * and clears the flag.
     */
    private var isTempCaptureSettingsResetNeeded: Boolean = false
    /**
     * Target of the exit in progress. completeExiting reads it and passes it to onExited, and
     * onReleaseEnteringResources clears it.
     */
    private var nextCaptureMode: CaptureMode? = null
    /**
     * Get previous entered capture mode, only available when entering.
     */
    @ThreadSafe
    protected var previousCaptureMode: CaptureMode? = null
        private set
    private var primaryActionPanel: PrimaryActionPanel? = null
    /**
     * Get resolution manager.
     */
    @ThreadSafe
    @Volatile
    protected var resolutionManager: ResolutionManager? = null
        protected set
    private var screenFlashModeActionItem: ScreenFlashModeActionItem? = null
    private var topHintPanel: TopHintPanel? = null
    /**
     * Video error callback registered in onEnter. The instance is kept so
     * onReleaseEnteringResources removes exactly the object that was added, since the default
     * onPrepareVideoCaptureErrorCallback builds a new object on each call.
     */
    private var videoCaptureErrorChangedCallback: PropertyChangedCallback<VideoCaptureController.CaptureError>? = null

    // Private fields.
    private val activatedFeatures = HashSet<AbstractCaptureModeFeature<*>>()
    /**
     * Handle from suspendCameraOpening, held during the new-intent lens switch and
     * onResetTemporaryCamera until their suspended-preview callback closes it. It is only taken
     * when no handle is held, so overlapping switches share one suspension.
     */
    private var cameraOpeningSuspendingHandle = Handle.INVALID
    /**
     * Handle returned by CameraSwitcher.hide(). Closing it, in setupCameraSwitcher or on release,
     * shows the switcher again.
     */
    private var cameraSwitcherDisablingHandle = Handle.INVALID
    /**
     * Built by onCreateCaptureBarPrimaryButtonIcon on first access and reused on every later
     * enter, so the subclass creates the drawable at most once per mode instance.
     */
    private val captureBarPrimaryButtonIcon: Drawable? by lazy { this.onCreateCaptureBarPrimaryButtonIcon() }
    /**
     * Handle from CaptureBar.setPrimaryButtonIcon. Depending on the path, it is closed either on
     * release or when the next mode has entered.
     */
    private var captureBarPrimaryButtonIconHandle = Handle.INVALID
    /**
     * Handle from applySettings for currentSettings. Closing it removes this mode's settings from
     * the host.
     */
    private var currentSettingsHandle = Handle.INVALID
    /**
     * Handle from disabling the hardware flash or the screen flash while a flash disable reason is
     * active.
     */
    private var disableFlashHandle = Handle.INVALID
    /**
     * One entry per outstanding disableFlashModeActionItem call. While any entry remains, the
     * disabled-flash item is shown in place of the flash item, whatever the device state says.
     */
    private val disableFlashModeActionItemHandles = ArrayList<Handle>()
    /**
     * Outstanding disable() handles. PROP_IS_ENABLED turns false with the first handle and back to
     * true only when the set becomes empty again.
     */
    private val disablingHandles = HashSet<DisablingHandle>()
    /**
     * Keys are the features that should be active; values are live activation handles, or
     * Handle.INVALID for features requested while not entered. Keys survive exit so enter()
     * reactivates every one of them, and only deactivateFeatureInternal removes a key.
     */
    private val featureActivationHandles = HashMap<CaptureMode.Feature<*>, Handle>()
    /**
     * Registered features by id. addFeature keeps the first feature per id.
     */
    private val features = HashMap<String, AbstractCaptureModeFeature<*>>()
    /**
     * Handle of the flash-disabled toast. exit() closes it so the message does not outlive the
     * mode.
     */
    private var flashDisableToastHandle = Handle.INVALID
    /**
     * Cleared before onFirstEntering is called, so a failed first enter does not run
     * onFirstEntering again on the next attempt.
     */
    private var isFirstEntering = true
    private val primaryActionItemHandles = HashSet<Handle>()
    private var primaryActionItems = ArrayList<ActionItem<*>>()
    /**
     * Disable handle owned by disableSelf and enableSelf, separate from the handles given to
     * callers of disable(). Availability checks therefore add or remove at most one entry of
     * disablingHandles.
     */
    private var selfDisablingHandle = Handle.INVALID
    /**
     * Enable handles keyed by the simple feature camera instance, at most one per instance, so
     * enabling an already enabled camera is a no-op. Entries are dropped per camera on detach and
     * all together on release.
     */
    private val simpleFeatureCameraEnablingHandles = HashMap<CameraInstanceKey<SimpleFeatureCamera>, Handle>()
    private val topHintHandles = HashSet<Handle>()
    private var topHints = ArrayList<Hint>()


    /**
     * Kotlin runs property initializers and init blocks in source order. The operations and
     * callbacks declared at the end of the class are not yet built when this block runs, so it
     * only uses fields declared above it.
     */
    init {

        // setup logs
        enablePropertyLogs(CaptureMode.PROP_ACTIVATED_FEATURES, 1)
        enablePropertyLogs(CaptureMode.PROP_FEATURES, 1)
        enablePropertyLogs(CaptureMode.PROP_IS_ENABLED, 1)
        enablePropertyLogs(CaptureMode.PROP_STATE, 1)

        // disable capture mode
        if (disabled)
            // A mode constructed as disabled starts out holding the self-disabling handle, which
            // checkAvailability can later release through enableSelf.
            disableSelf()

        // set default display name
        if (displayNameId != null && displayNameId != 0)
            // A display name id of zero is treated like null and leaves the display name unset.
            setReadOnly(CaptureMode.PROP_DISPLAY_NAME, this.getString(displayNameId))
    }


    // Action items clicked.
    @AccessOnDependencyThread
    protected open fun <TData> onActionItemClick(item: ActionItem<out TData>) {
        // Only the disabled-flash item is handled here. Subclasses that handle their own items
        // keep the flash-disabled message only if they still call this implementation.
        if (item is DisabledFlashActionItem)
            onFlashDisableActionItemClicked()
    }


    // Activate specific feature.
    @AccessOnDependencyThread
    protected fun activateFeature(id: String): Boolean {

        // check state
        this.verifyAccess()

        // activate feature
        return this.features[id]?.let {
            // An unknown id only logs and returns false; nothing is recorded for a later enter.
            this.activateFeatureInternal(it)
        } ?: run {
            Log.w(TAG, "activateFeature() - Unknown feature: $id")
            false
        }
    }
    @AccessOnDependencyThread
    protected fun activateFeature(feature: CaptureMode.Feature<*>): Boolean {

        // check state
        this.verifyAccess()
        // The argument must be the very instance registered under its id, so another object that
        // reports the same id is refused.
        if (this.features[feature.id] != feature)
            return false

        // activate internal
        return this.activateFeatureInternal(feature)
    }
    @AccessOnDependencyThread
    private fun activateFeatureInternal(feature: CaptureMode.Feature<*>): Boolean {

        // check state
        if (this.featureActivationHandles.containsKey(feature))
            // A feature that was already requested counts as success without being activated a
            // second time.
            return true
        // While the mode is not entering or entered, the request is only recorded with an invalid
        // handle, and the activation loop in enter() performs it later.
        if (!this.isEnteringOrEntered) {
            Log.w(TAG, "activateFeatureInternal() - Activate $feature in background")
            this.featureActivationHandles[feature] = Handle.INVALID
            return true
        }

        // check preview state
        if (feature.canActivateWhenCameraPreviewActive || !this.isCameraPreviewActive) {
            val activationHandle = feature.activate()
            if (activationHandle.isValid) {
                Log.v(TAG, "activateFeatureInternal() - $feature activated")
                this.featureActivationHandles[feature] = activationHandle
                this.invalidateCamera()
                return true
            }
            Log.e(TAG, "activateFeatureInternal() - Failed to activate $feature")
            return false
        }
        // Otherwise activation waits for a suspended preview. The callback rechecks the map
        // because another call may have activated the feature in the meantime, only logs a failed
        // activation, and reports SUCCEEDED either way.
        val activationHandle = this.onePlusCamera.suspendCameraPreview {
            if (!this.featureActivationHandles.containsKey(feature)) {
                val handle = feature.activate()
                if (handle.isValid) {
                    Log.v(TAG, "activateFeatureInternal() - $feature activated")
                    this.featureActivationHandles[feature] = handle
                    this.invalidateCamera()
                }
                else
                    Log.e(TAG, "activateFeatureInternal() - Failed to activate $feature")
            }
            OperationResult.SUCCEEDED
        }
        // A true result here only means the suspension was scheduled; the feature itself is not
        // active yet.
        if (activationHandle.isValid) {
            Log.w(TAG, "activateFeatureInternal() - Suspending camera preview to activate $feature")
            return true
        }
        Log.e(TAG, "activateFeatureInternal() - Failed to suspend camera preview to activate $feature")
        return false
    }


    // Add feature to capture mode.
    @AccessOnDependencyThread
    protected fun addFeature(feature: AbstractCaptureModeFeature<*>) {

        // check state
        this.verifyAccess()
        // Features added after release are ignored.
        if (this.isReleased)
            return
        // A feature created for a different capture mode is rejected.
        if (feature.captureMode != this) {
            Log.e(TAG, "addFeature() - Different capture mode")
            return
        }

        // check ID
        this.features.put(feature.id, feature)?.let {
            Log.e(TAG, "addFeature() - Duplicate feature $feature")
            this.features[it.id] = it
            return
        }

        // notify features changed
        this.onAttachToFeature(feature)
        // onAttachToFeature runs before PROP_FEATURES is published, so listeners reacting to the
        // new set already see the activation and availability callbacks hooked up.
        this.setReadOnly(CaptureMode.PROP_FEATURES, this.features.values.toSet())

        // add to activated features
        if (feature.isActivated && this.activatedFeatures.add(feature))
            // A feature that is already activated when added is recorded here directly, instead of
            // waiting for an activation change callback.
            this.setReadOnly(CaptureMode.PROP_ACTIVATED_FEATURES, this.activatedFeatures.toSet())
    }


    // Attach to camera.
    @AccessOnDependencyThread
    override fun attachToCamera() {
        // This runs through attachToCameraOperation, which enter() schedules, and is skipped once
        // the mode has left entering or entered. After the base attach it resets zoom and
        // reschedules the action items and hints, whose setup waited while this operation was
        // scheduled.
        if (!this.isEnteringOrEntered)
            return
        super.attachToCamera()
        this.resetToDefaultZoom()
        this.invalidatePrimaryActionItems()
        this.invalidateTopHints()
    }


    /**
     * Force to check capture mode availability.
     */
    @AccessOnDependencyThread
    protected fun checkAvailability() {

        // check state
        this.verifyAccess()

        // check available
        Log.d(TAG, "checkAvailability()")
        // The result toggles only the self-disabling handle. When that handle is the first
        // disable, disable() also forces an entering or entered mode to exit.
        if (this.onCheckAvailability(this.cameraList))
            this.enableSelf()
        else
            this.disableSelf()
    }


    /**
     * Clear action panel items.
     */
    @AccessOnDependencyThread
    private fun clearActionPanelItems() {

        // release action item handles
        for (handle in this.primaryActionItemHandles)
            // Panel handles are closed first and the handle set is emptied; then each item goes to
            // onReleaseActionItem and the list is emptied. A rebuild therefore starts from
            // nothing.
            Handle.close(handle)
        this.primaryActionItemHandles.clear()

        // release action items
        for (item in this.primaryActionItems)
            this.onReleaseActionItem(item)
        this.primaryActionItems.clear()
    }


    /**
     * Clear top hint.
     */
    @AccessOnDependencyThread
    private fun clearTopHints() {

        // release hint handles
        for (handle in this.topHintHandles)
            Handle.close(handle)
        this.topHintHandles.clear()

        // release hints
        for (hint in this.topHints)
            this.onReleaseHint(hint)
        this.topHints.clear()
    }


    // Complete entering.
    @AccessOnDependencyThread
    protected fun completeEntering(flags: Int, result: OperationResult): Boolean {
        // Called by the post in enter() when onEnter returned SUCCEEDED, or by a subclass after it
        // returned IN_PROGRESS. It returns false when the state is no longer ENTERING, for example
        // because exit() ran first.
        this.verifyAccess()
        // check state
        if (this[CaptureMode.PROP_STATE] != CaptureMode.State.ENTERING) {
            Log.w(TAG, "completeEntering() - Not entering")
            return false
        }

        // complete entering by result
        if (result == OperationResult.SUCCEEDED) {
            // run invalidation earlier if needed
            this.attachToCameraOperation.invokeIfScheduled()

            // keep previous capture mode
            val keepPreviousCaptureMode = this.previousCaptureMode
            // previousCaptureMode is only meant to be available while entering, so it is cleared
            // before the state changes and handed to onEntered through the local.
            this.previousCaptureMode = null

            // setup state
            if (!this.setReadOnlyAndCheckFinalValue(CaptureMode.PROP_STATE, CaptureMode.State.ENTERED)) {
                // setReadOnlyAndCheckFinalValue is false when a property listener changed the
                // state again while ENTERED was being set; onEntered is then skipped.
                Log.w(TAG, "completeEntering() - Interrupted")
                return false
            }

            // complete
            this.onEntered(keepPreviousCaptureMode, flags)
        }
        else {
            // On a failed result, acquired resources are released and the state goes to EXITED
            // without onExited being called.
            Log.e(TAG, "completeEntering() - Failed to enter")

            // clean up
            this.onReleaseEnteringResources(flags)

            // setup state
            this.setReadOnly(CaptureMode.PROP_STATE, CaptureMode.State.EXITED)
        }
        // True means the state was handled, even for a failed result.
        return true
    }


    // Complete exiting.
    @AccessOnDependencyThread
    protected fun completeExiting(flags: Int) {
        // Called by the post in exit(), or by a subclass whose onExit returned IN_PROGRESS.
        this.verifyAccess()
        // check state
        if (this[CaptureMode.PROP_STATE] != CaptureMode.State.EXITING) {
            Log.w(TAG, "completeExiting() - Not exiting")
            return
        }

        // Read before onReleaseEnteringResources clears the field, so onExited still receives the
        // target mode.
        val nextCaptureMode = this.nextCaptureMode
        // FLAG_EXITING is added to the flags, so the icon close is skipped and the capture bar icon
        // stays until onNextCaptureModeEntered closes it.
        this.onReleaseEnteringResources(flags or FLAG_EXITING)

        // setup state
        if (this.setReadOnlyAndCheckFinalValue(CaptureMode.PROP_STATE, CaptureMode.State.EXITED)) {
            // complete
            this.onExited(nextCaptureMode, flags)
        } else {
            // A listener moved the state again while EXITED was being set, so onExited is skipped;
            // resources were already released above.
            Log.w(TAG, "completeExiting() - Interrupted")
        }
    }


    /**
     * Deactivate specific feature.
     */
    @AccessOnDependencyThread
    protected fun deactivateFeature(id: String) {

        // check state
        this.verifyAccess()

        // deactivate feature
        this.features[id]?.also {
            // Unknown ids are ignored silently.
            this.deactivateFeatureInternal(it)
        }
    }
    /**
     * Unlike activateFeature, this overload does not check that the instance is the registered
     * one; a feature with no entry in featureActivationHandles is a no-op.
     */
    @AccessOnDependencyThread
    protected fun deactivateFeature(feature: CaptureMode.Feature<*>) {

        // check state
        this.verifyAccess()

        // deactivate internal
        this.deactivateFeatureInternal(feature)
    }
    @AccessOnDependencyThread
    private fun deactivateFeatureInternal(feature: CaptureMode.Feature<*>) {

        // check state
        val activationHandle = this.featureActivationHandles.remove(feature)
        if (activationHandle == null)
            return
        if (!this.isEnteringOrEntered) {
            Log.w(TAG, "deactivateFeatureInternal() - Deactivate $feature in background")
            return
        }

        // close or suspend
        if (feature.canActivateWhenCameraPreviewActive || !this.isCameraPreviewActive) {
            activationHandle.close()
            Log.v(TAG, "deactivateFeatureInternal() - $feature deactivated")
        }
        else {
            val suspendingHandle = this.onePlusCamera.suspendCameraPreview {
                activationHandle.close()
                Log.v(TAG, "deactivateFeatureInternal() - $feature deactivated")
                OperationResult.SUCCEEDED
            }
            if (suspendingHandle.isValid)
                Log.w(TAG, "deactivateFeatureInternal() - Suspending camera preview to deactivate $feature")
            else
                Log.e(TAG, "deactivateFeatureInternal() - Failed to suspend camera preview to deactivate $feature")
        }
    }


    // Temporarily disable capture mode.
    @AccessOnDependencyThread
    final override fun disable(): Handle {

        // check state
        this.verifyAccess()

        // create handle
        val handle = DisablingHandle()
        // Disabling is reference-counted: only the first handle flips PROP_IS_ENABLED to false and
        // forces an exit; later handles only join the set. Each handle re-enables through enable()
        // when it is closed.
        this.disablingHandles.add(handle)
        if (this.disablingHandles.size > 1)
            return handle
        this.setReadOnly(CaptureMode.PROP_IS_ENABLED, false)

        // exit automatically
        if (this.isEnteringOrEntered) {
            Log.w(TAG, "disable() - Exit automatically")
            // A mode that loses its last enable while active leaves at once, with no next mode.
            this.exit(null)
        }
        return handle
    }


    /**
     * Temporarily disable flash mode action item.
     * @return Handle to enable flash mode action item.
     */
    @AccessOnDependencyThread
    protected fun disableFlashModeActionItem(): Handle {

        // check state
        this.verifyAccess()

        // create handle
        val handle = object : Handle("Disable flash mode action item handle") {
            override fun onClose(flags: Int) {
                this@AbstractCaptureMode.disableFlashModeActionItemHandles.remove(this)
                if (this@AbstractCaptureMode.disableFlashModeActionItemHandles.isEmpty())
                    this@AbstractCaptureMode.updateFlashModeActionItemVisibility()
            }
        }
        // The handle is added before visibility is updated, so the update already hides the flash
        // item.
        this.disableFlashModeActionItemHandles.add(handle)

        // update visibility
        this.updateFlashModeActionItemVisibility()

        return handle
    }


    /**
     * Disable capture self.
     */
    @AccessOnDependencyThread
    protected fun disableSelf() {
        // Only one self-disabling handle is held at a time, so repeated disableSelf calls do not
        // stack up disable references.
        if (!this.selfDisablingHandle.isValid)
            this.selfDisablingHandle = this.disable()
    }


    // Disable simple feature camera.
    @AccessOnDependencyThread
    internal fun disableSimpleFeatureCamera(camera: SimpleFeatureCamera?): Boolean {
        // Applies the same preview rule as enabling: a camera that cannot change while the preview
        // runs is left enabled at that time and keeps its map entry. It returns true only when a
        // handle was found and closed.
        this.verifyAccess()
        if (camera == null)
            return false
        if (!camera.canEnableWhenPreviewActive && this.isCameraPreviewActive) {
            Log.e(TAG, "disableSimpleFeatureCamera() - Cannot disable ${camera.javaClass.simpleName} ($camera) when preview is active")
            return false
        }
        val enablingHandle = this.simpleFeatureCameraEnablingHandles.remove(CameraInstanceKey(camera))
        enablingHandle?.let {
            if (FEATURE_TRACE_SIMPLE_FEATURE_CAMERA_ENABLING.isTrue) {
                Log.t(TAG, "disableSimpleFeatureCamera() - Disable ${camera.javaClass.simpleName} ($camera)")
            }
            it.close()
            return true
        }
        return false
    }
    @AccessOnDependencyThread
    internal fun <TCamera: SimpleFeatureCamera> disableSimpleFeatureCamera(type: Class<TCamera>): Boolean {
        // Looks the interface up on the current camera. It returns false when there is no camera
        // or the camera does not offer that interface.
        return this.camera?.asInterface(type)?.let { this.disableSimpleFeatureCamera(it) } ?: false
    }
    @AccessOnDependencyThread
    internal inline fun <reified TCamera: SimpleFeatureCamera> disableSimpleFeatureCamera(): Boolean {
        // The reified form turns the type argument into its Class and calls the overload above.
        return this.disableSimpleFeatureCamera(TCamera::class.java)
    }


    /**
     * Get or set discrete zoom factor.
     */
    @AccessOnDependencyThread
    override var discreteZoomFactor: Float = Float.NaN
        set(value) {
            // The value is stored as given; NaN is the starting value.
            field = value
        }


    // Re-enable capture mode.
    @AccessOnDependencyThread
    private fun enable(disablingHandle: DisablingHandle) {

        // check state
        this.verifyAccess()

        // remove disabling handle
        if (!this.disablingHandles.remove(disablingHandle))
            return
        if (!this.disablingHandles.isEmpty())
            return

        // setup state
        this.set(CaptureMode.PROP_IS_ENABLED, true)
    }


    /**
     * Enable capture self.
     */
    @AccessOnDependencyThread
    protected fun enableSelf() {
        // Closing the self handle calls enable(); when it was the last disable reference, the mode
        // becomes enabled.
        this.selfDisablingHandle = this.selfDisablingHandle.close()
    }


    // Enable simple feature camera.
    @AccessOnDependencyThread
    internal fun enableSimpleFeatureCamera(camera: SimpleFeatureCamera?, flags: Int = 0): Boolean {
        // Enabling is only allowed while entering or entered, because onReleaseEnteringResources
        // closes every enable handle on the way out. An already enabled camera returns true, and
        // the new flags are not applied to it.
        this.verifyAccess()
        if (!this.isEnteringOrEntered) {
            Log.e(TAG, "enableSimpleFeatureCamera() - Not entering or entered")
            return false
        }
        if (camera == null) {
            Log.w(TAG, "enableSimpleFeatureCamera() - No camera to enable")
            return false
        }
        // Entries are keyed by CameraInstanceKey, so the same interface object is recognized on
        // later calls.
        val instanceKey = CameraInstanceKey(camera)
        if (this.simpleFeatureCameraEnablingHandles.containsKey(instanceKey))
            return true
        if (!camera.canEnableWhenPreviewActive && this.isCameraPreviewActive) {
            Log.e(TAG, "enableSimpleFeatureCamera() - Cannot enable ${camera.javaClass.simpleName} ($camera) when preview is active")
            return false
        }
        if (FEATURE_TRACE_SIMPLE_FEATURE_CAMERA_ENABLING.isTrue)
            Log.t(TAG, "enableSimpleFeatureCamera() - Enable ${camera.javaClass.simpleName} ($camera)")
        // The handle is recorded only when valid; a failed enable leaves no entry, so a later call
        // can try again.
        val enablingHandle = camera.enable(flags)
        return if (enablingHandle.isValid) {
            this.simpleFeatureCameraEnablingHandles[instanceKey] = enablingHandle
            true
        }
        else {
            Log.e(TAG, "enableSimpleFeatureCamera() - Failed to enable ${camera.javaClass.simpleName} ($camera)")
            false
        }
    }
    @AccessOnDependencyThread
    internal fun <TCamera: SimpleFeatureCamera> enableSimpleFeatureCamera(type: Class<TCamera>, flags: Int = 0): Boolean {
        // Resolves the interface on the current camera and forwards the flags; false when there is
        // no camera or no such interface.
        return this.camera?.asInterface(type)?.let { this.enableSimpleFeatureCamera(it, flags) } ?: false
    }
    @AccessOnDependencyThread
    internal inline fun <reified TCamera: SimpleFeatureCamera> enableSimpleFeatureCamera(flags: Int = 0): Boolean {
        return this.enableSimpleFeatureCamera(TCamera::class.java, flags)
    }


    // Enter.
    @AccessOnDependencyThread
    final override fun enter(prevCaptureMode: CaptureMode?, flags: Int): Boolean {
        // check state
        this.verifyAccess()
        // Entering needs the component running or initializing and the state EXITED; any other
        // state is refused and logged.
        if (!this.isRunningOrInitializing(true))
            return false
        if (this[CaptureMode.PROP_STATE] != CaptureMode.State.EXITED) {
            Log.e(TAG, "enter() - Current state is ${this[CaptureMode.PROP_STATE]}")
            return false
        }
        // The first enter runs the initial availability check if neither onCameraListReady nor
        // onCaptureUILayoutReady has done it, so a mode that is unavailable is refused on its
        // first enter.
        if (!this.isInitialAvailabilityChecked) {
            Log.d(TAG, "enter() - Check initial availability")
            this.isInitialAvailabilityChecked = true
            this.checkAvailability()
        }
        if (!this.isEnabled) {
            Log.e(TAG, "enter() - Disabled")
            return false
        }
        // If the action for an earlier notified next mode is still pending, it runs now instead.
        // That closes the capture bar icon left over from the previous exit before this enter
        // tries to set it again in setupCaptureBar.
        if (this.nextCaptureModeEnteredOperation.cancel()) {
            this.enteredNextCaptureMode?.let {
                Log.w(TAG, "enter() - Perform pending action for previous entered capture mode $it")
                this.onNextCaptureModeEntered(it)
            }
        }
        this.enteredNextCaptureMode = null
        // The state becomes ENTERING before anything is acquired; if a listener changes it
        // meanwhile, entering stops with nothing to undo.
        if (!this.setReadOnlyAndCheckFinalValue(CaptureMode.PROP_STATE, CaptureMode.State.ENTERING)) {
            Log.w(TAG, "enter() - Interrupted")
            return false
        }

        // enter
        try {
            // setup environment
            this.enterFlags = flags
            // These fields are set before any step that can throw, so the catch block's
            // onReleaseEnteringResources can close the holder and clear previousCaptureMode.
            this.enteringResources = ResourceHolder()
            this.previousCaptureMode = prevCaptureMode

            // find resolution manager
            if (this.resolutionManager == null) {
                // Normally the search in onInitialize has already delivered the manager; otherwise
                // it is looked up synchronously here, and its absence aborts entering.
                Log.w(TAG, "enter() - Find ResolutionManager immediately")
                val resolutionMgr = this[Component.PROP_OWNER].findComponent(ResolutionManager::class.java) ?: throw RuntimeException("No ResolutionManager")
                this.resolutionManager = resolutionMgr
                this.onResolutionManagerFound(resolutionMgr)
            }

            // select camera settings
            val settings = this.onSelectCameraSettings(FLAG_SELECT_ENTERING_SETTINGS)
            // Settings chosen with FLAG_SELECT_ENTERING_SETTINGS are applied before the camera is
            // chosen, and a null choice applies nothing. onCameraSettingsApplied receives the
            // settings property of this component rather than the local value.
            settings?.let {
                val settingsHandle = this.onePlusCamera.applySettings(it)
                if (settingsHandle.isInvalid)
                    throw RuntimeException("Failed to apply custom settings")
                this.currentSettingsHandle = settingsHandle
            }
            this.currentSettings = settings
            this.onCameraSettingsApplied(this.settings)

            // reset capture settings
            if (prevCaptureMode == null || this.isTempCaptureSettingsResetNeeded) {
                // Temporary capture settings are reset when there is no previous mode, or when a
                // shared reset happened while this mode was not entered.
                Log.w(TAG, "enter() - Reset temporary capture settings")
                this.isTempCaptureSettingsResetNeeded = false
                this.onResetTemporaryCaptureSettings()
            }

            // switch to camera
            val camera = this.onSelectEnteringCamera(this.camera) ?: throw RuntimeException("No entering camera")
            // onSelectEnteringCamera starts from the current camera, so the lens in use is kept
            // when the mode allows it. onCameraSelected runs before the switch is requested.
            Log.d(TAG, "enter() - Entering camera: $camera")
            this.onCameraSelected(camera, FLAG_SELECT_ENTERING_CAMERA)
            if (!this.onePlusCamera.switchToCamera(camera))
                throw RuntimeException("Failed to switch to camera $camera")
            // A null targetMediaType leaves the host's current media type unchanged.
            this.targetMediaType?.let {
                if (!this.onePlusCamera.switchToMediaType(it))
                    throw RuntimeException("Failed to switch to media type to $it")
            }

            // register camera filter
            val filterHandle = this.onePlusCamera.registerCameraFilter(this.cameraFilter)
            // The filter handle goes into enteringResources, so closing the holder in
            // onReleaseEnteringResources removes the filter again.
            if (filterHandle.isInvalid)
                throw RuntimeException("Failed to register camera filter")
            this.enteringResources.plusAssign(filterHandle)

            // activate features
            this.featureActivationHandles.keys.toTypedArray().forEach {
                // Keys are copied first because the loop writes into the map. Every requested
                // feature is activated, including those requested while exited; a failure is only
                // logged and leaves the old value in place.
                Log.d(TAG, "enter() - Activate $it")
                val activationHandle = it.activate()
                if (activationHandle.isValid)
                    this.featureActivationHandles[it] = activationHandle
                else
                    Log.e(TAG, "enter() - Failed to activate $it")
            }

            // setup UI
            this.captureBar?.let {
                // UI setup is posted at RENDER priority and only for components already found. For
                // components that are still missing, the found-callbacks in onInitialize run the
                // same setup later, guarded by isEnteringOrEntered.
                this.dispatcher.post(DispatcherPriority.RENDER) { this.setupCaptureBar() }
            }
            this.cameraSwitcher?.let {
                this.dispatcher.post(DispatcherPriority.RENDER) { this.setupCameraSwitcher() }
            }
            this.invalidatePrimaryActionItems()
            this.invalidateTopHints()

            // perform first entering actions
            if (this.isFirstEntering) {
                // The flag is cleared before the call, so onFirstEntering runs at most once per
                // instance even when it fails.
                this.isFirstEntering = false
                Log.d(TAG, "enter() - Perform first entering actions")
                if (this.onFirstEntering(prevCaptureMode, flags) != OperationResult.SUCCEEDED)
                    throw RuntimeException("Failed to enter")
            }

            // enter
            when (this.onEnter(prevCaptureMode, flags)) {
                // IN_PROGRESS only schedules the attach and leaves completeEntering to the
                // subclass; SUCCEEDED also posts completeEntering at SEND priority. Any other
                // result aborts through the catch block.
                OperationResult.IN_PROGRESS -> this.attachToCameraOperation.schedule(DispatcherPriority.SEND)
                OperationResult.SUCCEEDED -> {
                    this.attachToCameraOperation.schedule(DispatcherPriority.SEND)
                    this.dispatcher.post(DispatcherPriority.SEND, flags, OperationResult.SUCCEEDED, this::completeEntering)
                }
                else -> throw RuntimeException("Failed to enter")
            }
        }
        catch (ex: Throwable) {
            // Any throw from the steps above or from a subclass hook releases everything acquired
            // so far and returns the state to EXITED, without onExited being called.
            Log.e(TAG, "enter() - Error occurred while entering", ex)
            this.onReleaseEnteringResources(flags)
            this.setReadOnly(CaptureMode.PROP_STATE, CaptureMode.State.EXITED)
            return false
        }
        return true
    }


    // Exit.
    @AccessOnDependencyThread
    final override fun exit(nextCaptureMode: CaptureMode?, flags: Int) {
        // check state
        this.verifyAccess()
        when (this[CaptureMode.PROP_STATE]) {
            // Exiting from ENTERING is allowed; a completeEntering that was already posted then
            // finds the state changed and returns false. Any state other than ENTERING or ENTERED
            // is ignored.
            CaptureMode.State.ENTERING -> {
                Log.w(TAG, "exit() - Exit when entering")
            }
            CaptureMode.State.ENTERED -> {}
            else -> return
        }

        // setup state
        this.exitFlags = flags
        // exitFlags is stored before the state change, so listeners and onNextCaptureModeEntered
        // can see the flags of this exit.
        if (!this.setReadOnlyAndCheckFinalValue(CaptureMode.PROP_STATE, CaptureMode.State.EXITING)) {
            Log.w(TAG, "exit() - Interrupted")
            return
        }

        // cancel camera attaching
        this.attachToCameraOperation.cancel()
        this.detachFromCamera()

        // hide flash disabled message
        this.flashDisableToastHandle = this.flashDisableToastHandle.close()

        // exit
        try {
            this.nextCaptureMode = nextCaptureMode
            // onExit returning IN_PROGRESS leaves completeExiting to the subclass. Any other
            // result, or a throw, posts completeExiting so the mode still reaches EXITED.
            when (this.onExit(nextCaptureMode, flags)) {
                OperationResult.IN_PROGRESS -> {}
                else -> {
                    this.dispatcher.post(DispatcherPriority.SEND, flags, this::completeExiting)
                }
            }
        }
        catch(ex: Throwable) {
            Log.e(TAG, "exit() - Error occurred while exiting", ex)
            this.dispatcher.post(DispatcherPriority.SEND, flags, this::completeExiting)
        }
    }


    // Filter camera.
    @AccessOnDependencyThread
    private fun filterCamera(camera: Camera, flags: Int): Boolean {
        // Activated features decide first, and onFilterCamera is only asked when they all abstain.
        // Example: with one activated feature returning false for a wide camera, that camera is
        // refused even if onFilterCamera would accept it.
        return this.onFilterCameraByActivatedFeatures(camera, flags) ?: this.onFilterCamera(camera, flags)
    }


    /**
     * Enumerate all activated features.
     * @param action Action to process each activated feature, return false to stop enumeration.
     */
    @AccessOnDependencyThread
    protected fun forEachActivatedFeature(action: (AbstractCaptureModeFeature<*>) -> Boolean) {
        // Iterates over a snapshot, so the action may activate or deactivate features safely.
        // Entries whose isActivated turned false since the snapshot are skipped, and a false
        // return from the action ends the loop.
        this.verifyAccess()
        for (item in this.activatedFeatures.toTypedArray()) {
            if (item.isActivated) {
                if (!action(item))
                    break
            }
        }
    }


    /**
     * Enumerate all features.
     * @param action Action to process each feature, return false to stop enumeration.
     */
    @AccessOnDependencyThread
    protected fun forEachFeature(action: (AbstractCaptureModeFeature<*>) -> Boolean) {
        // Iterates over a snapshot of all registered features; a false return from the action ends
        // the loop.
        this.verifyAccess()
        for (item in this.features.values.toTypedArray()) {
            if (!action(item))
                break
        }
    }


    // Invalidate current camera.
    @AccessOnDependencyThread
    override fun invalidateCamera(): Boolean {
        // Reruns camera selection after filters or activations changed. With a switch already
        // pending, selection starts from the pending camera, otherwise from the current one. A
        // result equal to that starting camera needs no switch and returns true; a different
        // result becomes the pending camera and is switched to inside a suspended preview.
        this.verifyAccess()

        // check state
        if (!this.isEnteringOrEntered)
            return false

        // select camera
        val cameraToSwitch = this.cameraToSwitch
        val selectedCamera = if (cameraToSwitch != null) {
            val newCamera = this.selectCamera(cameraToSwitch, 0)
            if (newCamera == null) {
                Log.e(TAG, "invalidateCamera() - No camera selected")
                return false
            }
            if (newCamera == cameraToSwitch) {
                Log.v(TAG, "invalidateCamera() - Same camera to switch: $newCamera")
                return true
            }
            Log.w(TAG, "invalidateCamera() - Change target from $cameraToSwitch to $newCamera")
            newCamera ?: run {
                Log.e(TAG, "invalidateCamera() - No camera selected")
                return false
            }
        }
        else {
            val newCamera = this.selectCamera(this.camera, 0)
            if (newCamera != null) {
                if (newCamera == this.camera) {
                    Log.v(TAG, "invalidateCamera() - Same as current camera: $newCamera")
                    return true
                }
                newCamera
            }
            else
                null
        }

        // switch to selected camera
        if (selectedCamera != null) {
            this.cameraToSwitch = selectedCamera
        }
        else {
            Log.e(TAG, "invalidateCamera() - No camera selected")
            return false
        }
        Log.v(TAG, "invalidateCamera() - $selectedCamera selected")
        this.onCameraSelected(selectedCamera, 0)
        // By the time the callback runs, the mode may have exited, or a later call may have
        // replaced the pending camera. It switches to whatever is pending then and clears it, so a
        // second callback after the first already switched finds nothing to do and still reports
        // SUCCEEDED.
        val suspendingHandle = this.onePlusCamera.suspendCameraPreview {
            if (!this.isEnteringOrEntered) {
                return@suspendCameraPreview OperationResult.SUCCEEDED
            }
            val targetCamera = this.cameraToSwitch
            if (targetCamera != null) {
                return@suspendCameraPreview if (targetCamera == this.camera) {
                        Log.w(TAG, "invalidateCamera() - Camera already switched when preview suspended")
                        this.cameraToSwitch = null
                        OperationResult.SUCCEEDED
                    }
                    else {
                        this.cameraToSwitch = null
                        if (this.onePlusCamera.switchToCamera(targetCamera))
                            OperationResult.SUCCEEDED
                        else {
                            Log.e(TAG, "invalidateCamera() - Failed to switch to $targetCamera")
                            OperationResult.FAILED
                        }
                    }
            }
            Log.w(TAG, "invalidateCamera() - No camera to switch when preview suspended")
            return@suspendCameraPreview OperationResult.SUCCEEDED
        }
        // True only means the switch is scheduled; the camera changes when the callback runs.
        if (suspendingHandle.isValid) {
            return true
        }
        Log.e(TAG, "invalidateCamera() - Failed to suspend camera preview")
        // If the preview cannot be suspended, the pending camera is dropped so later calls start
        // from the current camera again.
        this.cameraToSwitch = null
        return false
    }


    // Invalidate camera settings.
    @AccessOnDependencyThread
    protected fun invalidateCameraSettings() {

        // check state
        this.verifyAccess()
        // Only while entering or entered; enter() chooses settings on its own.
        if (!this.isEnteringOrEntered)
            return

        // select settings
        val oldSettings = this.currentSettings
        // This selection uses the default flags, not FLAG_SELECT_ENTERING_SETTINGS, and settings
        // that compare equal by == cause no change.
        val newSettings = this.onSelectCameraSettings()
        if (oldSettings == newSettings)
            return

        // apply settings
        this.onePlusCamera.suspendCameraPreview {
            if (!this.isEnteringOrEntered)
                return@suspendCameraPreview OperationResult.SUCCEEDED
            // Inside the suspended preview, the new settings are applied before the previous
            // handle is closed, and currentSettings changes only after both steps.
            val prevSettingsHandle = this.currentSettingsHandle
            if (newSettings != null) {
                this.currentSettingsHandle = this.onePlusCamera.applySettings(newSettings)
                if (this.currentSettingsHandle.isInvalid) {
                    Log.e(TAG, "invalidateCameraSettings() - Fail to apply settings : $newSettings")
                    return@suspendCameraPreview OperationResult.FAILED
                }
            }
            else
                this.currentSettingsHandle = Handle.INVALID

            // close previous settings
            prevSettingsHandle.close()

            // update
            this.currentSettings = newSettings
            this.onCameraSettingsApplied(this.settings)
            OperationResult.SUCCEEDED
        }
    }


    /**
     * Invalidate primary action items in the primary action panel.
     */
    @AccessOnDependencyThread
    protected fun invalidatePrimaryActionItems() {
        // Nothing is scheduled outside entering or entered; enter() calls this again, so the items
        // are built on each entry.
        this.verifyAccess()
        if (this.isEnteringOrEntered)
            this.setupPrimaryActionItemsOperation.schedule(DispatcherPriority.RENDER)
    }


    /**
     * Invalidate top hints in the hint panel.
     */
    @AccessOnDependencyThread
    protected fun invalidateTopHints() {
        // Same rule as for action items: nothing is scheduled outside entering or entered.
        this.verifyAccess()
        if (this.isEnteringOrEntered)
            this.setupTopHintsOperation.schedule(DispatcherPriority.RENDER)
    }


    /**
     * Check whether simple feature camera is enabling or not.
     */
    @AccessOnDependencyThread
    internal fun isSimpleFeatureCameraEnabled(camera: SimpleFeatureCamera?): Boolean {
        // Matches the exact interface instance, so the same interface type on another camera
        // counts as a different entry.
        return camera != null && this.simpleFeatureCameraEnablingHandles.containsKey(CameraInstanceKey(camera))
    }
    @AccessOnDependencyThread
    internal fun <TCamera: SimpleFeatureCamera> isSimpleFeatureCameraEnabled(type: Class<TCamera>): Boolean {
        // True when any enabled simple feature camera's runtime class is the given type or a
        // subtype of it, regardless of which camera it belongs to.
        this.verifyAccess()
        if (!this.simpleFeatureCameraEnablingHandles.isEmpty()) {
            for (key in this.simpleFeatureCameraEnablingHandles.keys) {
                val simpleFeatureCamera: SimpleFeatureCamera = key.camera
                if (type.isAssignableFrom(simpleFeatureCamera.javaClass))
                    return true
            }
        }
        return false
    }
    @AccessOnDependencyThread
    internal inline fun <reified TCamera: SimpleFeatureCamera> isSimpleFeatureCameraEnabled() = this.isSimpleFeatureCameraEnabled(TCamera::class.java)


    /**
     * Notify that next capture mode has been entered.
     */
    @AccessOnDependencyThread
    final override fun notifyNextCaptureModeEntered(captureMode: CaptureMode) {
        // Called on the mode that exited once the next mode has entered. The action is deferred to
        // the dispatcher, and enter() runs it early if this mode starts entering before it runs.
        this.verifyAccess()
        this.enteredNextCaptureMode = captureMode
        this.nextCaptureModeEnteredOperation.schedule()
    }


    // Called when activity state changed.
    @AccessOnDependencyThread
    override fun onActivityStateChanged(prevState: BaseActivity.State, newState: BaseActivity.State) {
        // Leaving CREATING resets the temporary settings shared between modes once, and marks this
        // mode's own temporary settings for reset at its next enter.
        super.onActivityStateChanged(prevState, newState)

        // reset shared temporary capture settings
        if (prevState == BaseActivity.State.CREATING) {
            Log.w(TAG, "onActivityStateChanged() - Reset shared temporary capture settings")
            this.onResetSharedTemporaryCaptureSettings()
            this.isTempCaptureSettingsResetNeeded = true
        }

        when (newState) {
            // For a new intent while active, a host-wide reset resets shared and own temporary
            // settings and the camera right away. Otherwise a launch in the new start mode may
            // switch lens, and when no switch was started, zoom is reset inside a suspended
            // preview.
            BaseActivity.State.NEW_INTENT -> {
                if (this.isEnteringOrEntered) {
                    // reset capture settings and camera
                    val isResetting = this.onePlusCamera[OnePlusCamera.PROP_IS_RESETTING_CAPTURE_SETTINGS]
                    if (isResetting) {
                        Log.w(TAG, "onActivityStateChanged() - Reset temporary capture settings and camera")
                        this.isTempCaptureSettingsResetNeeded = false
                        this.onResetSharedTemporaryCaptureSettings()
                        this.onResetTemporaryCaptureSettings()
                        this.onResetTemporaryCamera()
                    }

                    // switch to starting lens facing
                    var isSwitchingCamera = false
                    if (!isResetting && this.onePlusCamera.isLaunchingByNewStartMode) {
                        Log.w(TAG, "onActivityStateChanged() - Launching by new start mode, switch to starting lens facing if needed")
                        // A camera that is already pending counts as current, so a new intent
                        // arriving during a switch does not pick the same camera again.
                        val currentCamera = this.cameraToSwitch ?: this.camera
                        val newCamera = this.onSelectEnteringCamera(currentCamera)
                        if (newCamera == currentCamera)
                            Log.v(TAG, "onActivityStateChanged() - No need to switch")
                        else if (newCamera == null)
                            Log.e(TAG, "onActivityStateChanged() - Cannot select property camera")
                        else {
                            Log.w(TAG, "onActivityStateChanged() - Switch to $newCamera")
                            // Camera opening stays suspended until the switch callback runs and
                            // closes the handle.
                            if (this.cameraOpeningSuspendingHandle.isInvalid)
                                this.cameraOpeningSuspendingHandle = this.onePlusCamera.suspendCameraOpening()
                            this.cameraToSwitch = newCamera
                            this.onCameraSelected(newCamera, FLAG_SELECT_ENTERING_CAMERA)
                            // isSwitchingCamera is true when the suspension was scheduled. The
                            // zoom reset below is then skipped, and the pending camera is cleared
                            // only when the switch succeeds.
                            isSwitchingCamera = this.onePlusCamera.suspendCameraPreview {
                                if (!this.onePlusCamera.switchToCamera(newCamera))
                                    Log.e(TAG, "onActivityStateChanged() - Failed to switch to $newCamera")
                                else
                                    this.cameraToSwitch = null
                                this.cameraOpeningSuspendingHandle = this.cameraOpeningSuspendingHandle.close()
                                OperationResult.SUCCEEDED
                            }.isValid
                            if (!isSwitchingCamera)
                                Log.e(TAG, "onActivityStateChanged() - Failed to suspend camera preview to switch to $newCamera")
                        }
                    }

                    // reset zoom
                    if (!isResetting && !isSwitchingCamera) {
                        Log.v(TAG, "onActivityStateChanged() - Reset to default zoom")
                        val suspendingHandle = this.onePlusCamera.suspendCameraPreview {
                            this.resetToDefaultZoom()
                            OperationResult.SUCCEEDED
                        }
                        if (suspendingHandle.isInvalid)
                            Log.e(TAG, "onActivityStateChanged() - Failed to suspend camera preview to reset to default zoom")
                    }
                }
                else if (this.onePlusCamera[OnePlusCamera.PROP_IS_RESETTING_CAPTURE_SETTINGS]) {
                    // Not active: the reset is recorded so the next enter() also resets this
                    // mode's own temporary settings.
                    Log.w(TAG, "onActivityStateChanged() - Reset temporary capture settings when entering")
                    this.isTempCaptureSettingsResetNeeded = true
                    this.onResetSharedTemporaryCaptureSettings()
                }
            }
            // On RUNNING, flash visibility is recomputed from the current device state.
            BaseActivity.State.RUNNING -> this.updateFlashModeActionItemVisibility()
            else -> {}
        }
    }


    // Called when attaching to camera.
    @AccessOnDependencyThread
    override fun onAttachToCamera(camera: Camera): Boolean {
        // Enables each simple feature interface the subclass asks for that this camera offers. It
        // skips interfaces the camera lacks and ones that are already enabled, and
        // onDetachFromCamera closes the handles for this camera.
        super.onAttachToCamera(camera)

        // enable simple feature cameras
        val interfaces = HashSet<Class<out SimpleFeatureCamera>>()
        this.onSelectSimpleFeatureCamerasToEnable(interfaces)
        if (!interfaces.isEmpty()) {
            for (type in interfaces) {
                val simpleFeatureCamera = camera.asInterface(type) ?: continue
                val instanceKey = CameraInstanceKey(simpleFeatureCamera)
                if (this.simpleFeatureCameraEnablingHandles.containsKey(instanceKey)) {
                    Log.w(TAG, "onAttachToCamera() - ${type.simpleName} ($simpleFeatureCamera) already enabled")
                    continue
                }
                if (FEATURE_TRACE_SIMPLE_FEATURE_CAMERA_ENABLING.isTrue)
                    Log.t(TAG, "onAttachToCamera() - Enable ${simpleFeatureCamera.javaClass.simpleName} ($simpleFeatureCamera)")
                val enablingHandle = simpleFeatureCamera.enable()
                if (enablingHandle.isValid) {
                    this.simpleFeatureCameraEnablingHandles[instanceKey] = enablingHandle
                    continue
                }
                Log.e(TAG, "onAttachToCamera() - Failed to enable ${simpleFeatureCamera.javaClass.simpleName} ($simpleFeatureCamera)")
            }
        }

        // disable zoom in front camera
        if (camera.isFrontCamera && CaptureMode.FEATURE_DISABLE_ZOOM_IN_FRONT_CAMERA.isTrue)
            // With the front-camera zoom feature flag on, zoom is disabled on front cameras. The
            // handle lives in enteringResources, so it is closed on release rather than on detach.
            this.enteringResources.plusAssign(camera.asInterface(ZoomCamera::class.java)?.disable())

        // update flash state
        this.flashDisableReason = null
        this.updateFlashModeActionItemVisibility()
        return true
    }


    // Called when a feature has been added.
    @AccessOnDependencyThread
    protected open fun onAttachToFeature(feature: AbstractCaptureModeFeature<*>) {
        // Both callbacks stay on the feature for the life of the mode. A subclass override that
        // skips this implementation leaves activatedFeatures and onFeatureAvailabilityChanged out
        // of date.
        feature.addCallback(CaptureMode.Feature.PROP_IS_ACTIVATED, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                this@AbstractCaptureMode.onFeatureActivationChanged(source as AbstractCaptureModeFeature<*>)
            }
        })
        feature.addCallback(CaptureMode.Feature.PROP_IS_AVAILABLE, object : PropertyChangedCallback<Boolean> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {
                this@AbstractCaptureMode.onFeatureAvailabilityChanged(source as AbstractCaptureModeFeature<*>)
            }
        })
    }


    // Called when camera changed.
    @AccessOnDependencyThread
    override fun onCameraChanged(prevCamera: Camera?, newCamera: Camera?) {
        super.onCameraChanged(prevCamera, newCamera)
        // Action items and hints depend on the camera, for example screen flash versus hardware
        // flash, so both are rebuilt after a change.
        this.invalidatePrimaryActionItems()
        this.invalidateTopHints()
    }


    // Called when camera list changed.
    @AccessOnDependencyThread
    override fun onCameraListChanged() {
        super.onCameraListChanged()
        // A new camera list can make the mode available or unavailable, so availability is checked
        // again before the UI is rebuilt.
        this.checkAvailability()
        this.invalidatePrimaryActionItems()
        this.invalidateTopHints()
    }


    // Called when camera list is ready.
    @AccessOnDependencyThread
    override fun onCameraListReady() {
        super.onCameraListReady()
        if (!this.isInitialAvailabilityChecked) {
            // A runtime feature named after the concrete class plus ".EnableByDefault" skips the
            // check here and leaves it to onCaptureUILayoutReady or enter(), so the mode stays
            // enabled until then.
            if (com.ixlalor.util.Feature.create("${this.javaClass.simpleName}.EnableByDefault").isTrue)
                Log.v(TAG, "onCameraListReady() - Enable by default")
            else {
                this.isInitialAvailabilityChecked = true
                this.checkAvailability()
            }
        }
        this.invalidatePrimaryActionItems()
        this.invalidateTopHints()
    }


    // Called when capture UI layout is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        super.onCaptureUILayoutReady()
        if (!this.isInitialAvailabilityChecked) {
            Log.d(TAG, "onCaptureUILayoutReady() - Check initial availability")
            this.isInitialAvailabilityChecked = true
            this.checkAvailability()
        }
    }


    // Deinitialize.
    @AccessOnDependencyThread
    override fun onDeinitialize() {
        // Released without FLAG_EXITING, so the capture bar icon is closed as well. Afterwards the
        // settings upgrade handler is removed and internalSettings is released.
        this.onReleaseEnteringResources(0)
        this.onePlusCamera.removeHandler(OnePlusCamera.EVENT_UPGRADE_SETTINGS, this.upgradeSettingsHandler)
        this.internalSettings?.release()
        this.internalSettings = null
        super.onDeinitialize()
    }


    // Called when detaching from camera.
    @AccessOnDependencyThread
    override fun onDetachFromCamera(camera: Camera) {

        // disable simple feature cameras of this camera
        if (!this.simpleFeatureCameraEnablingHandles.isEmpty()) {
            // Uses the iterator so entries can be removed while iterating. Only enable handles
            // that belong to the camera being detached are closed; those of other cameras stay.
            val iterator = this.simpleFeatureCameraEnablingHandles.entries.iterator()
            while (iterator.hasNext()) {
                val entry = iterator.next()
                val simpleFeatureCamera = entry.key.camera
                if (simpleFeatureCamera == camera) {
                    if (FEATURE_TRACE_SIMPLE_FEATURE_CAMERA_ENABLING.isTrue)
                        Log.t(TAG, "onDetachFromCamera() - Disable ${simpleFeatureCamera.javaClass.simpleName} ($simpleFeatureCamera)")
                    entry.value.close()
                    iterator.remove()
                }
            }
        }

        // restore flash
        this.flashDisableReason = null
        this.disableFlashHandle = this.disableFlashHandle.close()

        super.onDetachFromCamera(camera)
    }


    /**
     * Called when camera settings has been applied.
     * @param settings Current applied settings.
     */
    @AccessOnDependencyThread
    protected open fun onCameraSettingsApplied(settings: CameraSettings) {}


    /**
     * Called to check whether this capture mode is available with given cameras or not.
     */
    @AccessOnDependencyThread
    protected abstract fun onCheckAvailability(cameraList: List<Camera>): Boolean


    /**
     * Called to create primary button icon of capture bar.
     * @return Drawable for primary button icon, or null to set no primary button icon.
     */
    @AccessOnDependencyThread
    protected open fun onCreateCaptureBarPrimaryButtonIcon(): Drawable? = null


    /**
     * Called after capture mode enters.
     */
    @AccessOnDependencyThread
    protected open fun onEntered(prevCaptureMode: CaptureMode?, flags: Int) {}


    // Called when capture mode enters.
    @AccessOnDependencyThread
    protected open fun onEnter(prevCaptureMode: CaptureMode?, flags: Int): OperationResult {

        // add callbacks
        this.photoCaptureController.addCallback(PhotoCaptureController.PROP_CAPTURE_ERROR, this.photoCaptureErrorChangedCB)
        // A subclass can return null to skip video error handling; otherwise the instance is
        // stored so the same object can be removed later.
        this.videoCaptureErrorChangedCallback = this.onPrepareVideoCaptureErrorCallback()?.also {
            this.videoCaptureController.addCallback(VideoCaptureController.PROP_CAPTURE_ERROR, it)
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    // Called when capture mode exits.
    @AccessOnDependencyThread
    protected open fun onExit(nextCaptureMode: CaptureMode?, flags: Int): OperationResult {

        // exit now
        return OperationResult.SUCCEEDED
    }


    /**
     * Called from completeExiting only when the state really reached EXITED; a failed enter does
     * not call it.
     */
    @AccessOnDependencyThread
    protected open fun onExited(nextCaptureMode: CaptureMode?, flags: Int) {}

    /**
     * Called when availability of specific feature changed.
     */
    @AccessOnDependencyThread
    protected open fun onFeatureAvailabilityChanged(feature: AbstractCaptureModeFeature<*>) {}


    /**
     * Called when activation of specific feature changed.
     */
    @AccessOnDependencyThread
    protected open fun onFeatureActivationChanged(feature: AbstractCaptureModeFeature<*>) {
        // set add and remove report whether anything changed, so the property is only republished
        // on a real change.
        if (feature.isActivated) {
            if (this.activatedFeatures.add(feature))
                this.setReadOnly(CaptureMode.PROP_ACTIVATED_FEATURES, this.activatedFeatures.toSet())
        }
        else {
            if (this.activatedFeatures.remove(feature))
                this.setReadOnly(CaptureMode.PROP_ACTIVATED_FEATURES, this.activatedFeatures.toSet())
        }
    }


    /**
     * Called to check whether specific camera can be selected by this capture mode or not.
     */
    @AccessOnDependencyThread
    protected abstract fun onFilterCamera(camera: Camera, flags: Int): Boolean


    /**
     * Called to check whether specific camera can be selected by activated features or not.
     * @param camera Camera to check.
     * @param flags Flags.
     * @return Filter result, null if this function has nothing to do.
     */
    @AccessOnDependencyThread
    protected open fun onFilterCameraByActivatedFeatures(camera: Camera, flags: Int): Boolean? {
        // The first feature that returns a non-null result sets the answer, features that agree
        // keep it, and null means abstain. Example: A returns true, B returns null, C returns
        // false gives true, logs the conflict at C and stops there. No activated features, or only
        // abstentions, gives null.
        if (this.activatedFeatures.isEmpty())
            return null
        var result: Boolean? = null
        var prevResultFeature: CaptureMode.Feature<*>? = null
        this.forEachActivatedFeature feature@ { feature ->
            feature.onFilterCamera(camera, flags)?.let { featureResult ->
                when (featureResult) {
                    true -> {
                        when {
                            result == null -> {
                                result = true
                                prevResultFeature = feature
                            }
                            result == true -> {}
                            else -> {
                                Log.e(TAG, "onFilterCameraByActivatedFeatures() - Result of $feature (true) conflicts with result of $prevResultFeature")
                                return@feature false
                            }
                        }
                    }
                    false -> {
                        when {
                            result == null -> {
                                result = false
                                prevResultFeature = feature
                            }
                            result == false -> {}
                            else -> {
                                Log.e(TAG, "onFilterCameraByActivatedFeatures() - Result of $feature (false) conflicts with result of $prevResultFeature")
                                return@feature false
                            }
                        }
                    }
                }
            }
            // Returning true continues the enumeration; only a conflict stops it early.
            true
        }
        if (result == true)
            Log.d(TAG, "onFilterCameraByActivatedFeatures() - $camera selected by $prevResultFeature")
        return result
    }


    /**
     * Called to perform actions for first time to enter this capture mode.
     */
    @AccessOnDependencyThread
    protected open fun onFirstEntering(prevCaptureMode: CaptureMode?, flags: Int): OperationResult = OperationResult.SUCCEEDED


    /**
     * Called to handle click event of disabled flash action item.
     */
    @AccessOnDependencyThread
    protected open fun onFlashDisableActionItemClicked() {

        // show flash disable message
        this.showFlashDisableMessage()
    }


    // Called when flash disabled reason changed.
    @AccessOnDependencyThread
    private fun onFlashDisableReasonChanged() {

        // check reason
        if (this.flashDisableReason == null) {
            // close flash disabling handle
            this.disableFlashHandle = this.disableFlashHandle.close()
        }
        else {
            // Flash is disabled once per reason and camera. Back cameras turn an active torch off
            // first and then disable the hardware flash, while other lens facings disable screen
            // flash. A camera without the interface leaves the handle invalid, so a later reason
            // change tries again.
            if (this.disableFlashHandle.isInvalid) {
                // disable flash
                this.disableFlashHandle = (if (this.camera?.lensFacing == CameraInfo.LensFacing.BACK) {
                    this.camera?.asInterface(FlashCamera::class.java)?.let {
                        if (it.mode == FlashCamera.Mode.TORCH)
                            it.mode = FlashCamera.Mode.OFF
                        it.disable()
                    }
                }
                else {
                    this.camera?.asInterface(ScreenFlashCamera::class.java)?.disable()
                }) ?: Handle.INVALID
            }

            // show flash disable message
            this.showFlashDisableMessage()
        }
    }


    /**
     * Called when capture mode is initializing.
     */
    @AccessOnDependencyThread
    override fun onInitialize() {

        // call super
        super.onInitialize()

        // find camera switcher
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CameraSwitcher::class.java, object : ComponentSearchCallback<CameraSwitcher> {
            // Each found-callback stores the component and runs its setup, which does nothing
            // unless the mode is entering or entered; enter() posts the same setup for components
            // found earlier.
            override fun onComponentFound(component: CameraSwitcher) {
                this@AbstractCaptureMode.cameraSwitcher = component
                this@AbstractCaptureMode.setupCameraSwitcher()
            }
        })

        // find capture bar
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, CaptureBar::class.java, object : ComponentSearchCallback<CaptureBar> {
            override fun onComponentFound(component: CaptureBar) {
                this@AbstractCaptureMode.captureBar = component
                this@AbstractCaptureMode.setupCaptureBar()
            }
        })

        // find device state manager
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, DeviceStateManager::class.java, object : ComponentSearchCallback<DeviceStateManager> {
            override fun onComponentFound(component: DeviceStateManager) {
                // setup callbacks
                if (this@AbstractCaptureMode.targetMediaType == MediaType.PHOTO)
                    component.addCallback(DeviceStateManager.PROP_DISABLE_FLASH_PHOTO_REASON_FLAGS, this@AbstractCaptureMode.disableFlashPhotoReasonFlagsCB)
                else
                    component.addCallback(DeviceStateManager.PROP_DISABLE_FLASH_VIDEO_REASON_FLAGS, this@AbstractCaptureMode.disableFlashVideoReasonFlagsCB)

                // update UI
                this@AbstractCaptureMode.deviceStateManager = component
                this@AbstractCaptureMode.updateFlashModeActionItemVisibility()
            }
        })

        // find primary action panel
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, PrimaryActionPanel::class.java, object : ComponentSearchCallback<PrimaryActionPanel> {
            override fun onComponentFound(component: PrimaryActionPanel) {
                this@AbstractCaptureMode.onPrimaryActionPanelFound(component)
            }
        })

        // find resolution manager
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, ResolutionManager::class.java, object : ComponentSearchCallback<ResolutionManager> {
            override fun onComponentFound(component: ResolutionManager) {
                // enter() may already have found the manager synchronously, so the first manager
                // found is kept and onResolutionManagerFound runs once.
                if (this@AbstractCaptureMode.resolutionManager == null) {
                    this@AbstractCaptureMode.resolutionManager = component
                    this@AbstractCaptureMode.onResolutionManagerFound(component)
                }
            }
        })

        // find top hint panel
        this[Component.PROP_OWNER].findComponent(DispatcherPriority.DEFAULT, TopHintPanel::class.java, object : ComponentSearchCallback<TopHintPanel> {
            override fun onComponentFound(component: TopHintPanel) {
                this@AbstractCaptureMode.onTopHintPanelFound(component)
            }
        })

        // add handler
        this.onePlusCamera.addHandler(OnePlusCamera.EVENT_UPGRADE_SETTINGS, this.upgradeSettingsHandler)
    }


    /**
     * Called when specific capture mode entered.
     */
    @AccessOnDependencyThread
    protected open fun onNextCaptureModeEntered(captureMode: CaptureMode) {
        // Closes the icon that completeExiting left open, so it stays visible until the next mode
        // has entered. Close flag 1 skips the animation when the activity is not running or the
        // exit used FLAG_NO_ANIMATION.
        val cancelAnimation = !this.isActivityRunning || (this.exitFlags and CaptureMode.FLAG_NO_ANIMATION) != 0
        this.captureBarPrimaryButtonIconHandle = this.captureBarPrimaryButtonIconHandle.close(if (cancelAnimation) 1 else 0)
    }


    /**
     * Called when photo capture error changed.
     */
    @AccessOnDependencyThread
    protected open fun onPhotoCaptureErrorChanged(error: PhotoCaptureController.CaptureError) {}


    /**
     * Called to create action items and add to primary action panel.
     */
    @AccessOnDependencyThread
    protected open fun onPreparePrimaryActionItems(): List<ActionItem<*>> = emptyList()


    /**
     * Called to create top hint and add to top hint panel.
     */
    @AccessOnDependencyThread
    protected open fun onPrepareTopHints(): List<Hint> = emptyList()


    @AccessOnDependencyThread
    protected open fun onPrepareVideoCaptureErrorCallback(): PropertyChangedCallback<VideoCaptureController.CaptureError>? {
        return object : PropertyChangedCallback<VideoCaptureController.CaptureError> {
            override fun onPropertyChanged(source: PropertySource, key: PropertyKey<VideoCaptureController.CaptureError>, args: PropertyChangeEventArgs<VideoCaptureController.CaptureError>) {
                this@AbstractCaptureMode.onVideoCaptureErrorChanged(args.oldValue, args.newValue)
            }
        }
    }


    /**
     * Called when primary action panel found.
     */
    @AccessOnDependencyThread
    protected open fun onPrimaryActionPanelFound(actionPanel: PrimaryActionPanel) {
        // The panel is stored and setup runs at once; setupPrimaryActionItems itself returns
        // unless the mode is active and ready.
        if (!this.isRunningOrInitializing())
            return
        this.primaryActionPanel = actionPanel
        this.setupPrimaryActionItemsOperation.invoke()
    }


    /**
     * Called to release action item.
     */
    @AccessOnDependencyThread
    protected open fun <TData> onReleaseActionItem(item: ActionItem<TData>) {
        // Subclasses can override this to keep items they reuse alive.
        item.release()
    }


    // Release all holding resources.
    @AccessOnDependencyThread
    protected open fun onReleaseEnteringResources(flags: Int) {

        // deactivate features
        for ((feature, handle) in this.featureActivationHandles) {
            // Every activation handle is closed, but the keys stay in the map, so features
            // requested earlier come back on the next enter().
            Log.d(TAG, "onReleaseEnteringResources() - Deactivate $feature")
            handle.close()
        }

        // detach from camera
        this.detachFromCamera()

        // close current settings handle
        this.currentSettingsHandle = this.currentSettingsHandle.close()

        // release action items
        this.clearActionPanelItems()

        // release top hints
        this.clearTopHints()

        // close capture bar primary button icon
        if ((flags and FLAG_EXITING) == 0) {
            // Without FLAG_EXITING, which covers a failed enter and deinitialization, the icon is
            // closed here. With it, the handle stays open for onNextCaptureModeEntered.
            val cancelAnimation = !this.isActivityRunning || (flags and CaptureMode.FLAG_NO_ANIMATION) != 0
            this.captureBarPrimaryButtonIconHandle = this.captureBarPrimaryButtonIconHandle.close(if (cancelAnimation) 1 else 0)
        }

        // show camera switcher
        this.cameraSwitcherDisablingHandle = this.cameraSwitcherDisablingHandle.close()

        // disable simple feature camera
        if (!this.simpleFeatureCameraEnablingHandles.isEmpty()) {
            // All remaining enable handles are closed regardless of camera, covering cameras that
            // were never detached.
            for ((instanceKey, enablingHandle) in this.simpleFeatureCameraEnablingHandles) {
                val camera = instanceKey.camera
                if (FEATURE_TRACE_SIMPLE_FEATURE_CAMERA_ENABLING.isTrue) {
                    Log.t(TAG, "onReleaseEnteringResources() - Disable ${camera.javaClass.simpleName} ($camera)")
                }
                enablingHandle.close()
            }
            this.simpleFeatureCameraEnablingHandles.clear()
        }

        // release resource holder
        this.enteringResources.close()
        // The holder is closed and replaced by INVALID until the next enter() creates a new one.
        this.enteringResources = ResourceHolder.INVALID

        // cancel setup action items operation
        this.setupPrimaryActionItemsOperation.cancel()

        // cancel setup top hints operation
        this.setupTopHintsOperation.cancel()

        // remove callbacks
        this.photoCaptureController.removeCallback(PhotoCaptureController.PROP_CAPTURE_ERROR, this.photoCaptureErrorChangedCB)
        // Callbacks added in onEnter are removed here, so subclasses overriding onEnter rely on
        // this method to undo them.
        this.videoCaptureErrorChangedCallback?.let { this.videoCaptureController.removeCallback(VideoCaptureController.PROP_CAPTURE_ERROR, it) }
        this.videoCaptureErrorChangedCallback = null

        // clear environment variables
        this.previousCaptureMode = null
        // Pending switch targets and neighbour modes are dropped so nothing carries into the next
        // entry.
        this.nextCaptureMode = null
        this.cameraToSwitch = null
    }


    /**
     * Called to release hint.
     */
    @AccessOnDependencyThread
    protected open fun onReleaseHint(hint: Hint) = (hint as? BaseObject)?.release()


    /**
     * Called resolution manager found.
     */
    @AccessOnDependencyThread
    protected open fun onResolutionManagerFound(resolutionManager: ResolutionManager) {}


    /**
     * Called to switch back to the entering camera when resetting temporary capture settings.
     */
    @AccessOnDependencyThread
    protected open fun onResetTemporaryCamera() {
        // select camera
        val currentCamera = this.camera
        // Asks for the entering camera with no current camera, so the start lens or the default
        // back camera wins over the camera in use. When a switch is started, zoom is left alone;
        // otherwise zoom is reset directly.
        val targetCamera = this.onSelectEnteringCamera(null)
        var inProgress = false
        when {
            targetCamera == null -> Log.w(TAG, "onResetTemporaryCamera() - No camera to reset")
            currentCamera == targetCamera -> Log.w(TAG, "onResetTemporaryCamera() - No need to reset camera")
            else -> {
                Log.w(TAG, "onResetTemporaryCamera() - Reset camera to $targetCamera")
                this.onCameraSelected(targetCamera, FLAG_SELECT_ENTERING_CAMERA)
                if (this.cameraOpeningSuspendingHandle.isInvalid)
                    this.cameraOpeningSuspendingHandle = this.onePlusCamera.suspendCameraOpening()
                this.onePlusCamera.suspendCameraPreview {
                    if (!this.onePlusCamera.switchToCamera(targetCamera))
                        Log.e(TAG, "onResetTemporaryCamera() - Failed to switch to $targetCamera")
                    this.cameraOpeningSuspendingHandle = this.cameraOpeningSuspendingHandle.close()
                    OperationResult.SUCCEEDED
                }
                inProgress = true
            }
        }
        if (!inProgress)
            this.resetToDefaultZoom()
    }


    /**
     * Called to select camera settings to use.
     * You may use internal settings instance which created from [defaultCameraSettingsName] if needed.
     * @param flags Flags.
     * @see defaultCameraSettingsName
     * @see internalSettings
     * @see currentSettings
     */
    @AccessOnDependencyThread
    protected open fun onSelectCameraSettings(flags: Int = 0): CameraSettings? {
        // internalSettings is reused once built; without a default name and without an override,
        // no settings are chosen.
        return this.internalSettings ?: this.defaultCameraSettingsName?.let {
            CameraSettings(this.onePlusCamera.context, it).also {
                this.internalSettings = it
            }
        }
    }


    /**
     * Called to select camera that you need to enter this capture mode with.
     * @param currentCamera Current camera which used by this capture mode.
     */
    @AccessOnDependencyThread
    protected open fun onSelectEnteringCamera(currentCamera: Camera?): Camera? {

        // check target of activity
        if (this.onePlusCamera.isLaunchingByNewStartMode) {
            // Example: the start mode asks for FRONT while the back camera is in use. The first
            // front camera in cameraList that passes filterCamera is returned; if none passes,
            // selectCamera keeps the back camera when allowed.
            val startAt = this.startMode.lensFacing
            if (startAt != null) {
                Log.w(TAG, "onSelectEnteringCamera() - Starting lens facing: $startAt");
                if (currentCamera == null || currentCamera.lensFacing != startAt) {
                    for (camera in this.cameraList) {
                        if (camera.lensFacing == startAt && this.filterCamera(camera, FLAG_SELECT_ENTERING_CAMERA))
                            return camera
                    }
                }
            }
            else
                Log.v(TAG, "onSelectEnteringCamera() - No starting lens facing")
        }

        // select current camera
        return this.selectCamera(currentCamera, FLAG_SELECT_ENTERING_CAMERA)
    }


    /**
     * Called to get message to show to notify user that flash has been disabled.
     * @param flashDisableReason Reason why flash has been disabled.
     * @return Message content.
     */
    @AccessOnDependencyThread
    protected open fun onSelectFlashDisableMessage(flashDisableReason: FlashDisableReason?): String? {
        flashDisableReason?.let { reason ->
            val context = this.onePlusCamera.context
            // Resource ids are resolved by name at runtime. A missing resource or a null reason
            // gives null, and then no toast is shown.
            val resId: Int? = when (reason) {
                FlashDisableReason.HIGH_DEVICE_TEMPERATURE -> context.getBuiltInResourceId("string", "flash_disabled_high_device_temperature")
                FlashDisableReason.LOW_BATTERY_LEVEL -> context.getBuiltInResourceId("string", "flash_disabled_low_battery_level")
            }
            resId?.let {
                return context.getString(it)
            }
        }
        return null
    }


    /**
     * Called when upgrading camera settings.
     * @param settings Camera settings to upgrade.
     * @param sourceVersion Version of source settings.
     * @param targetVersion Version to upgrade to.
     */
    @AccessOnDependencyThread
    protected open fun onUpgradeSettings(settings: CameraSettings, sourceVersion: Int, targetVersion: Int) {}


    /**
     * Called when top hint panel found.
     */
    @AccessOnDependencyThread
    private fun onTopHintPanelFound(topHintPanel: TopHintPanel) {
        if (!this.isRunningOrInitializing())
            return
        this.topHintPanel = topHintPanel
        this.setupTopHintsOperation.invoke()
    }


    /**
     * Called when video capture error occurred.
     */
    @AccessOnDependencyThread
    protected open fun onVideoCaptureErrorChanged(prevState: VideoCaptureController.CaptureError, newState: VideoCaptureController.CaptureError) {
        // Only active modes show errors, and error kinds not listed produce no toast.
        if (!this.isEnteringOrEntered)
            return
        val message = when (newState) {
            VideoCaptureController.CaptureError.HIGH_BATTERY_TEMPERATURE -> this.getString(this.onePlusCamera.context.getBuiltInResourceId("string", "video_message_battery_temperature_high") ?: 0)
            VideoCaptureController.CaptureError.IN_CALL -> this.getString(this.onePlusCamera.context.getBuiltInResourceId("string", "video_message_error_audio_occupied") ?: 0)
            VideoCaptureController.CaptureError.STORAGE_FULL -> this.getString(this.onePlusCamera.context.getBuiltInResourceId("string", "error_disk_full") ?: 0)
            VideoCaptureController.CaptureError.MEDIA_RECORDER,
            VideoCaptureController.CaptureError.UNKNOWN -> this.getString(this.onePlusCamera.context.getBuiltInResourceId("string", "video_message_unknown_error") ?: 0)
            else -> return
        }
        this.onePlusCamera.showToast(message)
    }


    // Reset to default zoom
    @AccessOnDependencyThread
    protected fun resetToDefaultZoom() {
        this.verifyAccess()
        if (!this.isEnteringOrEntered)
            return
        // The first activated feature that returns SUCCEEDED handles the reset and stops the
        // enumeration. If none does, onResetToDefaultZoom applies the default.
        this.camera?.let { camera ->
            var featureResult = OperationResult.NONE
            this.forEachActivatedFeature {
                when (it.resetToDefaultZoom(camera)) {
                    OperationResult.SUCCEEDED -> {
                        Log.d(TAG, "resetToDefaultZoom() - Reset by $it")
                        featureResult = OperationResult.SUCCEEDED
                        false
                    }
                    else -> true
                }
            }
            if (featureResult != OperationResult.NONE)
                return
            this.onResetToDefaultZoom(camera)
        }
    }


    /**
     * Call this method to select available camera.
     */
    @AccessOnDependencyThread
    protected fun selectCamera(flags: Int = 0): Camera? {
        // Starts from the current camera with the given flags.
        return this.selectCamera(this.camera, flags)
    }
    @AccessOnDependencyThread
    private fun selectCamera(currentCamera: Camera?, flags: Int): Camera? {
        // Keeps the current camera when it passes filterCamera. Otherwise it takes the first
        // camera in list order with the same lens facing, defaulting to BACK when there is no
        // current camera, and then any camera that passes. Example: with front current and
        // refused, list [back0, front1] gives front1 if it passes, else back0.
        var selectedCamera = currentCamera

        // check filter result of current camera
        if (selectedCamera != null) {
            if (!this.filterCamera(selectedCamera, flags)) {
                Log.w(TAG, "selectCamera() - Camera $selectedCamera is unsupported in this capture mode now")
                selectedCamera = null
            }
            else {
                Log.d(TAG, "selectCamera() - Select current camera $selectedCamera")
                return selectedCamera
            }
        }

        // keep lens facing of current camera
        val preferredLensFacing = currentCamera?.lensFacing ?: CameraInfo.LensFacing.BACK

        // select camera with same lens facing first
        for (camera in this.cameraList) {
            if (camera.lensFacing != preferredLensFacing)
                continue
            if (this.filterCamera(camera, flags)) {
                selectedCamera = camera
                break
            }
        }

        // select other camera
        if (selectedCamera == null) {
            for (camera in this.cameraList) {
                if (this.filterCamera(camera, flags)) {
                    selectedCamera = camera
                    break
                }
            }
        }

        // check result
        if (selectedCamera != null)
            Log.v(TAG, "selectCamera() - Select $selectedCamera")
        else
            Log.e(TAG, "selectCamera() - No camera selected")
        return selectedCamera
    }


    // Setup camera switcher.
    @AccessOnDependencyThread
    private fun setupCameraSwitcher() {
        // The switcher is shown again when enabled, and hidden only when no hide handle is held,
        // so hide() is not called repeatedly.
        if (!this.isEnteringOrEntered)
            return
        if (this.isCameraSwitcherEnabled)
            this.cameraSwitcherDisablingHandle = this.cameraSwitcherDisablingHandle.close()
        else if (this.cameraSwitcherDisablingHandle.isInvalid) {
            this.cameraSwitcherDisablingHandle = this.cameraSwitcher?.hide() ?: Handle.INVALID
        }
    }


    // Setup capture bar.
    @AccessOnDependencyThread
    private fun setupCaptureBar() {
        // The icon is set only when no icon handle is live, so a repeated setup, or re-entry
        // before the previous icon closed, does not set it again.
        if (!this.isEnteringOrEntered)
            return
        this.captureBar?.let { captureBar ->
            this.captureBarPrimaryButtonIcon?.also { icon ->
                if (!this.captureBarPrimaryButtonIconHandle.isValid) {
                    val cancelAnimation = !this.isActivityRunning || (this.enterFlags and CaptureMode.FLAG_NO_ANIMATION) != 0
                    this.captureBarPrimaryButtonIconHandle = captureBar.setPrimaryButtonIcon(icon, if (cancelAnimation) 1 else 0)
                }
            }
        }
    }


    /**
     * Setup action items into primary action panel.
     */
    @AccessOnDependencyThread
    private fun setupPrimaryActionItems() {
        // Setup waits for the camera list and for the pending attach; attachToCamera reschedules
        // it, so the items match the attached camera. Existing items are released and rebuilt from
        // scratch.
        if (!this.isEnteringOrEntered)
            return
        if (!this.isCameraListReady) {
            Log.w(TAG, "setupPrimaryActionItems() - Waiting for camera list ready")
            return
        }
        if (this.attachToCameraOperation.isScheduled) {
            Log.w(TAG, "setupPrimaryActionItems() - Waiting for attaching camera")
            return
        }
        this.primaryActionPanel?.let { actionPanel ->
            // release old items
            if (!this.primaryActionItems.isEmpty()) {
                Log.d(TAG, "setupPrimaryActionItems() - Release old items")
                this.clearActionPanelItems()
            }

            // prepare action items
            this.primaryActionItems.addAll(this.onPreparePrimaryActionItems())
            Log.d(TAG, "setupPrimaryActionItems() - ${this.primaryActionItems.size} item(s) prepared")

            // enable flash disabling
            var flashModeActionItemIndex = -1
            // Front cameras use the screen flash item and other facings use the hardware flash
            // item; only the first matching item counts.
            val selectedFlashModeActionItem = if (this.camera?.lensFacing == CameraInfo.LensFacing.FRONT) {
                flashModeActionItemIndex = this.primaryActionItems.indexOfFirst { it is ScreenFlashModeActionItem }
                if (flashModeActionItemIndex >= 0)
                    this.primaryActionItems[flashModeActionItemIndex] as ScreenFlashModeActionItem
                else
                    null
            }
            else {
                flashModeActionItemIndex = this.primaryActionItems.indexOfFirst { it is FlashModeActionItem }
                if (flashModeActionItemIndex >= 0)
                    this.primaryActionItems[flashModeActionItemIndex] as FlashModeActionItem
                else
                    null
            }
            if (flashModeActionItemIndex >= 0) {
                // setup action item
                if (this.camera?.lensFacing == CameraInfo.LensFacing.FRONT)
                    this.screenFlashModeActionItem = selectedFlashModeActionItem as ScreenFlashModeActionItem?
                else
                    this.flashModeActionItem = selectedFlashModeActionItem as FlashModeActionItem?
                val disabledFlashActionItem = DisabledFlashActionItem(this.onePlusCamera.context)
                disabledFlashActionItem.isVisible = false
                this.flashDisableActionItem = disabledFlashActionItem
                // The disabled-flash item takes the flash item's index, pushing the flash item one
                // slot later, so the two share a position and only one of them is visible.
                // Example: [A, Flash, B] becomes [A, Disabled, Flash, B].
                this.primaryActionItems.add(flashModeActionItemIndex, disabledFlashActionItem)

                // update visibility
                this.updateFlashModeActionItemVisibility()
            }

            // add items to panel
            for (item in this.primaryActionItems) {
                // The cast lets every item go through the shared click callback; items whose
                // handle is null or invalid are logged and not tracked.
                @Suppress("UNCHECKED_CAST")
                val itemHandle = actionPanel.addItem(item as ActionItem<Any>, 0, this.actionItemClickCB)
                if (itemHandle?.isValid == true)
                    this.primaryActionItemHandles.add(itemHandle)
                else
                    Log.e(TAG, "setupActionPanelItems() - Failed to add primary action item $item")
            }
        }
    }


    /**
     * Setup top hints into hint panel.
     */
    @AccessOnDependencyThread
    private fun setupTopHints() {
        if (!this.isEnteringOrEntered)
            return
        if (!this.isCameraListReady) {
            Log.w(TAG, "setupTopHints() - Waiting for camera list ready")
            return
        }
        if (this.attachToCameraOperation.isScheduled) {
            Log.w(TAG, "setupTopHints() - Waiting for attaching camera")
            return
        }
        this.topHintPanel?.let { hintPanel ->
            // release old hints
            if (!this.topHints.isEmpty()) {
                Log.d(TAG, "setupTopHints() - Release old hints")
                this.clearTopHints()
            }

            // prepare hints
            this.topHints.addAll(this.onPrepareTopHints())
            Log.d(TAG, "setupTopHints() - ${this.topHints.size} hint(s) prepared")

            // add to panel
            for (hint in this.topHints) {
                // Only valid hint handles are kept for clearTopHints.
                val hintHandle = hintPanel.addHint(hint)
                if (hintHandle.isValid)
                    this.topHintHandles.add(hintHandle)
                else
                    Log.e(TAG, "setupTopHints() - Failed to add top hint $hint")
            }
        }
    }


    // Show flash disable message.
    @AccessOnDependencyThread
    private fun showFlashDisableMessage() {
        // A null message closes any toast still showing; otherwise the new toast handle replaces
        // the stored one.
        val handle = this.onSelectFlashDisableMessage(this.flashDisableReason)?.let {
            this.onePlusCamera.showToast(it)
        }
        this.flashDisableToastHandle = handle ?: this.flashDisableToastHandle.close()
    }


    /**
     * Empty by default, so subclasses that offer discrete zoom steps override it.
     */
    @ThreadSafe
    override val supportedDiscreteZoomFactors: List<Float> = emptyList()


    // Update visibility of flash mode action item.
    @AccessOnDependencyThread
    private fun updateFlashModeActionItemVisibility() {

        // check state
        if (!this.isEnteringOrEntered)
            // Visibility is only managed while active; attach and entering call this again.
            return

        // update visibility
        if (!this.disableFlashModeActionItemHandles.isEmpty()) {
            // Explicit disable requests win over the device state and leave flashDisableReason
            // unchanged.
            this.flashModeActionItem?.isVisible = false
            this.screenFlashModeActionItem?.isVisible = false
            this.flashDisableActionItem?.isVisible = true
        }
        else if (this.deviceStateManager != null) {
            // Example: flags containing both low battery and high skin temperature give
            // HIGH_DEVICE_TEMPERATURE, since the temperature flags are checked first.
            val disableFlashReasonFlags = if (this.targetMediaType == MediaType.PHOTO)
                this.deviceStateManager!!.disableFlashPhotoReasonFlags
            else
                this.deviceStateManager!!.disableFlashVideoReasonFlags
            val oldFlashDisableReason = this.flashDisableReason
            this.flashDisableReason = when {
                (disableFlashReasonFlags and DeviceStateManager.DISABLE_FLAG_HIGH_FLASH_TEMPERATURE) != 0 -> FlashDisableReason.HIGH_DEVICE_TEMPERATURE
                (disableFlashReasonFlags and DeviceStateManager.DISABLE_FLAG_HIGH_DEVICE_TEMPERATURE) != 0 -> FlashDisableReason.HIGH_DEVICE_TEMPERATURE
                (disableFlashReasonFlags and DeviceStateManager.DISABLE_FLAG_HIGH_SKIN_THERMAL_TEMPERATURE) != 0 -> FlashDisableReason.HIGH_DEVICE_TEMPERATURE
                (disableFlashReasonFlags and DeviceStateManager.DISABLE_FLAG_LOW_BATTERY_LEVEL) != 0 -> FlashDisableReason.LOW_BATTERY_LEVEL
                else -> null
            }
            if (this.flashDisableReason != null) {
                this.flashModeActionItem?.isVisible = false
                this.screenFlashModeActionItem?.isVisible = false
                this.flashDisableActionItem?.isVisible = true
            }
            else {
                this.flashModeActionItem?.isVisible = true
                this.screenFlashModeActionItem?.isVisible = true
                this.flashDisableActionItem?.isVisible = false
            }
            // Only a change of reason disables flash and shows the toast, so repeated updates with
            // the same reason do nothing more.
            if (oldFlashDisableReason != this.flashDisableReason)
                this.onFlashDisableReasonChanged()
        }
        else {
            // With no device state manager found yet, flash is shown as allowed.
            this.flashModeActionItem?.isVisible = true
            this.screenFlashModeActionItem?.isVisible = true
            this.flashDisableActionItem?.isVisible = false
        }
    }


    /**
     * Called to reset specific camera to default zoom.
     */
    @AccessOnDependencyThread
    protected open fun onResetToDefaultZoom(camera: Camera) {
        // The default zoom is a factor of 1.0 on cameras that support zoom; other cameras are left
        // unchanged.
        camera.asInterface(ZoomCamera::class.java)?.also {
            it.zoom = 1.0f
        }
    }


    // Called after a new camera has been selected.
    @AccessOnDependencyThread
    protected open fun onCameraSelected(camera: Camera, flags: Int) {}


    /**
     * Called to reset capture settings by this capture mode and sibling capture modes.
     */
    @AccessOnDependencyThread
    protected open fun onResetSharedTemporaryCaptureSettings() {}


    /**
     * Called to reset the capture settings by this capture mode only.
     */
    @AccessOnDependencyThread
    protected open fun onResetTemporaryCaptureSettings() {}


    /**
     * Called to get the simple feature camera interface classes to enable when attaching to a new camera.
     */
    @AccessOnDependencyThread
    protected open fun onSelectSimpleFeatureCamerasToEnable(selectedInterfaces: MutableSet<Class<out SimpleFeatureCamera>>) {}


    /**
     * Handle returned by disable(); closing it removes itself from disablingHandles through
     * enable().
     */
    private inner class DisablingHandle : Handle("Disable capture mode") {
        override fun onClose(flags: Int) {
            this@AbstractCaptureMode.enable(this)
        }
    }

    /**
     * One stored lambda serves every action item added to the panel.
     */
    private val actionItemClickCB: (ActionItem<out Any>) -> Unit = { this.onActionItemClick(it) }
    /**
     * Backs the deferred attach in enter(). completeEntering runs it early, exit() cancels it, and
     * the UI setup methods wait while it is scheduled.
     */
    private val attachToCameraOperation = UniqueDispatcherOperation(this.dispatcher, this::attachToCamera)

    /**
     * Registered with the host in enter(). It translates the host's next-camera flag into this
     * class's flag, drops all other host flags, and calls onCameraSelected for every camera it
     * accepts.
     */
    private val cameraFilter: (camera: Camera, flags: Int) -> Boolean = { camera, flags ->
        var finalFlags = 0
        if ((flags and OnePlusCamera.FLAG_SELECT_NEXT_CAMERA) != 0)
            finalFlags = finalFlags or FLAG_SELECT_NEXT_CAMERA
        if (filterCamera(camera, finalFlags)) {
            onCameraSelected(camera, finalFlags)
            true
        }
        else
            false
    }
    /**
     * Registered only for photo modes; any change of the flags recomputes visibility.
     */
    private val disableFlashPhotoReasonFlagsCB = object: PropertyChangedCallback<Int> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, args: PropertyChangeEventArgs<Int>) {
            updateFlashModeActionItemVisibility()
        }
    }
    /**
     * Registered for non-photo modes; any change of the flags recomputes visibility.
     */
    private val disableFlashVideoReasonFlagsCB = object: PropertyChangedCallback<Int> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Int>, args: PropertyChangeEventArgs<Int>) {
            updateFlashModeActionItemVisibility()
        }
    }
    /**
     * The field is cleared before acting, so a second run, or a run after enter() already flushed
     * it, does nothing.
     */
    private val nextCaptureModeEnteredOperation = UniqueDispatcherOperation(this.dispatcher) {
        this.enteredNextCaptureMode?.let {
            this.enteredNextCaptureMode = null
            Log.v(TAG, "Perform action for next entered capture mode $it")
            this.onNextCaptureModeEntered(it)
        }
    }
    /**
     * Forwards only the new error value to onPhotoCaptureErrorChanged.
     */
    private val photoCaptureErrorChangedCB = object : PropertyChangedCallback<PhotoCaptureController.CaptureError> {
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<PhotoCaptureController.CaptureError>, args: PropertyChangeEventArgs<PhotoCaptureController.CaptureError>) {
            this@AbstractCaptureMode.onPhotoCaptureErrorChanged(args.newValue)
        }
    }
    /**
     * Operations behind invalidatePrimaryActionItems and invalidateTopHints; the found-callbacks
     * for the panels call invoke() on them directly.
     */
    private val setupPrimaryActionItemsOperation = UniqueDispatcherOperation(this.dispatcher, this::setupPrimaryActionItems)
    private val setupTopHintsOperation = UniqueDispatcherOperation(this.dispatcher, this::setupTopHints)
    /**
     * Forwards upgrades of unnamed settings, and of the settings this mode currently uses, to
     * onUpgradeSettings; named settings that belong to other modes are ignored.
     */
    private val upgradeSettingsHandler = object : EventHandler<CameraSettingsUpgradeEventArgs> {
        override fun onEventReceived(source: EventSource, key: EventKey<CameraSettingsUpgradeEventArgs>, e: CameraSettingsUpgradeEventArgs) {
            val settings = e.settings
            if (settings.name.isNullOrEmpty() || settings == this@AbstractCaptureMode.currentSettings)
                this@AbstractCaptureMode.onUpgradeSettings(settings, e.sourceVersion, e.targetVersion)
        }
    }
}
