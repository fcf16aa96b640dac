package com.ixlalor.camera.capturemode

import android.graphics.drawable.Drawable
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.BaseObject
import com.ixlalor.base.BitFlagsGroup
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.Ref
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.component.Component
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.DispatcherObject

/**
 * Interface to represent CaptureMode.
 */
interface CaptureMode : Component {
    // Feature interface.
    interface Feature<TCaptureMode : CaptureMode> : BaseObject, DispatcherObject {
        /**
         * Property keys shared by all features; both default to false, so a feature reads as
         * neither activated nor available until it says otherwise.
         */
        companion object {
            /**
             * Read-only property for activation state of feature.
             */
            val PROP_IS_ACTIVATED: PropertyKey<Boolean> = PropertyKey("IsActivated", Boolean::class.javaObjectType, Feature::class.java, false)
            /**
             * Read-only property for availability of feature.
             */
            val PROP_IS_AVAILABLE: PropertyKey<Boolean> = PropertyKey("IsAvailable", Boolean::class.javaObjectType, Feature::class.java, false)
        }

        /**
         * Activate this feature.
         */
        @AccessOnDependencyThread
        fun activate(flags: Int = 0): Handle

        /**
         * Get capture mode which provide this feature.
         */
        @ThreadSafe
        val captureMode: TCaptureMode

        /**
         * Get group name of feature.
         */
        @ThreadSafe
        val group: String?

        /**
         * Get ID of feature.
         */
        @ThreadSafe
        val id: String

        /**
         * Check whether this feature can be activated when camera preview is active or not.
         */
        @ThreadSafe
        val canActivateWhenCameraPreviewActive: Boolean
    } // Feature


    /**
     * The unchecked cast of Set::class.java to a generic Set class is needed because Kotlin has no
     * class literal for a parameterized type.
     */
    @Suppress("WARNINGS", "UNUSED")
    companion object {
        /**
         * Read-only property for currently activated features.
         */
        val PROP_ACTIVATED_FEATURES: PropertyKey<Set<Feature<*>>> = PropertyKey("ActivatedFeatures", Set::class.java as Class<Set<Feature<*>>>, CaptureMode::class.java, emptySet())
        /**
         * Read-only property for user-friendly display name.
         */
        val PROP_DISPLAY_NAME: PropertyKey<String> = PropertyKey("DisplayName", String::class.java, CaptureMode::class.java, "")
        /**
         * Read-only property for supported feature-set.
         */
        val PROP_FEATURES: PropertyKey<Set<Feature<*>>> = PropertyKey("Features", Set::class.java as Class<Set<Feature<*>>>, CaptureMode::class.java, emptySet())
        /**
         * Read-only property for availability of capture mode.
         */
        val PROP_IS_ENABLED: PropertyKey<Boolean> = PropertyKey("IsEnabled", Boolean::class.javaObjectType, CaptureMode::class.java, true)
        /**
         * Read-only property for current state of capture mode.
         */
        val PROP_STATE: PropertyKey<State> = PropertyKey("State", State::class.java, CaptureMode::class.java, State.EXITED)

        /**
         * Flags for enter() and exit() are drawn from this group, so each nextIntFlag() call
         * yields a distinct bit in the same Int.
         */
        val FLAGS_GROUP = BitFlagsGroup("CaptureMode")

        /**
         * Flag for <b>enter</b>/<b>exit</b> that no animation will be applied.
         */
        val FLAG_NO_ANIMATION = FLAGS_GROUP.nextIntFlag()

        /**
         * Feature switch keyed by name.
         */
        val FEATURE_DISABLE_ZOOM_IN_FRONT_CAMERA = com.ixlalor.util.Feature.create("CaptureMode.DisableZoomInFrontCamera")
    } // companion object


    /**
     * Kinds of capture mode icon
     */
    enum class IconUsage {
        /**
         * Only one icon usage exists, so loadIcon() is always asked for the capture modes panel
         * icon.
         */
        CAPTURE_MODES_PANEL
    }

    /**
     * State of capture mode
     */
    enum class State {
        /**
         * Default value of PROP_STATE, so a mode that has never been entered reports EXITED.
         */
        EXITED,
        /**
         * ENTERING and EXITING are transitional states between the two stable ones, EXITED and
         * ENTERED.
         */
        ENTERING,
        ENTERED,
        EXITING
    }


    /**
     * Disable this capture mode.
     *
     * @return Handle used to cancel disabling.
     */
    @AccessOnDependencyThread
    fun disable(): Handle

    /**
     * Enter capture mode.
     *
     * @param prevCaptureMode Previous capture mode before entering, null if no capture mode was
     * entered previously.
     * @return Whether entering is started successfully.
     */
    @AccessOnDependencyThread
    fun enter(prevCaptureMode: CaptureMode?, flags: Int = 0): Boolean

    /**
     * Exit capture mode.
     *
     * @param nextCaptureMode Next capture mode which will be entered after exiting, null if it will be quitting.
     * @param flags Flags.
     * @see CaptureMode.Companion.PROP_STATE
     */
    @AccessOnDependencyThread
    fun exit(nextCaptureMode: CaptureMode?, flags: Int = 0)

    /**
     * Get unique ID of capture mode.
     */
    val id: String

    /**
     * Get state of camera settings exposed to auto-test tool.
     */
    @AccessOnDependencyThread
    open fun getStateForAutoTest(key: String, result: Ref<Any?>): OperationResult {
        // The default reports OperationResult.NONE, meaning a mode handles no auto-test keys
        // unless it overrides this.
        return OperationResult.NONE
    }

    /**
     * Get supported zoom factors.
     */
    @ThreadSafe
    val supportedDiscreteZoomFactors: List<Float>

    /**
     * Invalidate current camera session.
     *
     * @return Whether invalidation is triggered or not.
     */
    fun invalidateCamera(): Boolean

    /**
     * Check whether zoom is supported by front camera or not.
     */
    @AccessOnDependencyThread
    val isFrontCameraZoomSupported: Boolean

    /**
     * Current discrete zoom factor.
     */
    @AccessOnDependencyThread
    var discreteZoomFactor: Float

    /**
     * Get icon for capture mode usage.
     *
     * @param usage Icon usage.
     * @param flags Fetching flags.
     * @return Icon.
     */
    @AccessOnDependencyThread
    fun loadIcon(usage: CaptureMode.IconUsage, flags: Int = 0): Drawable?

    /**
     * Notify that next capture mode has been entered.
     */
    @AccessOnDependencyThread
    fun notifyNextCaptureModeEntered(captureMode: CaptureMode)

    /**
     * Set state of camera settings from auto-test tool.
     */
    @AccessOnDependencyThread open fun setStateForAutoTest(key: String, value: Any): OperationResult {
        // Same default as getStateForAutoTest: nothing is applied unless a mode overrides it.
        return OperationResult.NONE
    }

}

/**
 * Extension property to check whether capture mode is a built-in capture mode or not.
 */
@ThreadSafe
val CaptureMode.isBuiltInCaptureMode: Boolean
    get() = builtInCaptureModeClass?.isAssignableFrom(this.javaClass) ?: false

/**
 * Extension property to check whether capture mode is enabled or not.
 */
@ThreadSafe
val CaptureMode.isEnabled: Boolean
    get() = this[CaptureMode.PROP_IS_ENABLED] == true

/**
 * Extension property key to check whether capture mode is entered or not.
 */
@ThreadSafe
val CaptureMode.isEntered: Boolean
    get() = this[CaptureMode.PROP_STATE] == CaptureMode.State.ENTERED

/**
 * Extension property key to check whether capture mode is entering or entered or not.
 */
@ThreadSafe
val CaptureMode.isEnteringOrEntered: Boolean
    get() {
        // Read the state once so both comparisons test the same value even if another thread
        // changes it between them.
        val state = this[CaptureMode.PROP_STATE]
        // ENTERING counts too, so callers treat a mode that is still being entered like one that
        // has already been entered.
        return state == CaptureMode.State.ENTERED || state == CaptureMode.State.ENTERING
    }

/**
 * Extension property key to get state of capture mode.
 */
@ThreadSafe
val CaptureMode.state: CaptureMode.State
    get() = this[CaptureMode.PROP_STATE]

/**
 * Extension property key to get features of capture mode.
 */
@ThreadSafe
val CaptureMode.features: Set<CaptureMode.Feature<*>>
    get() = this[CaptureMode.PROP_FEATURES]

/**
 * Extension property key to get activated features of capture mode.
 */
@ThreadSafe
val CaptureMode.activatedFeatures: Set<CaptureMode.Feature<*>>
    get() = this[CaptureMode.PROP_ACTIVATED_FEATURES]

/**
 * Extension property key to check whether feature is activated or not.
 */
@ThreadSafe
val CaptureMode.Feature<*>.isActivated: Boolean
    get() = this[CaptureMode.Feature.PROP_IS_ACTIVATED]

/**
 * Extension property key to check whether feature is deactivated or not.
 */
@ThreadSafe
val CaptureMode.Feature<*>.isDeactivated: Boolean
    get() = !this[CaptureMode.Feature.PROP_IS_ACTIVATED]

/**
 * Extension property key to check whether feature is available or not.
 */
@ThreadSafe
val CaptureMode.Feature<*>.isAvailable: Boolean
    get() = this[CaptureMode.Feature.PROP_IS_AVAILABLE]

/**
 * Extension property key to check whether feature is unavailable or not.
 */
@ThreadSafe
val CaptureMode.Feature<*>.isUnavailable: Boolean
    get() = !this[CaptureMode.Feature.PROP_IS_AVAILABLE]

/** Lazily loaded class of BuiltInCaptureMode interface, null if it cannot be loaded. */
private val builtInCaptureModeClass: Class<*>? by lazy {
    // Any failure to load the interface, not only a missing class, yields null, so
    // isBuiltInCaptureMode reports false instead of throwing.
    try {
        // The lookup runs at most once, on the first read of isBuiltInCaptureMode; later reads
        // reuse the cached result.
        Class.forName("com.ixlalor.camera.capturemode.BuiltInCaptureMode")
    } catch (ex: Throwable) {
        // With a null class every capture mode is treated as not built in.
        null
    }
}
