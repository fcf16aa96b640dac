package com.ixlalor.camera.capturemode

import com.ixlalor.base.ThreadSafe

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
