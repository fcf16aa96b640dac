package com.ixlalor.camera.next.hardware

/**
 * Returns true if the state is not null and disabled.
 */
fun EnablingState?.isDisabled() = this != null && this.isDisabled

/**
 * Returns true if the state is not null and enabled.
 */
fun EnablingState?.isEnabled() = this != null && this.isEnabled


/**
 * Enabling state of a camera feature.
 */
enum class EnablingState {
    /**
     * State is not known yet.
     */
    UNKNOWN,
    /**
     * Feature is enabled.
     */
    ENABLED,
    /**
     * Feature is enabled, but it can be disabled by user.
     */
    PREEMPTIBLE_ENABLED,
    /**
     * Feature is disabled.
     */
    DISABLED,
    /**
     * Feature is disabled, but it can be enabled by user.
     */
    PREEMPTIBLE_DISABLED;

    /**
     * Check whether the state is disabled (preemptible or not).
     */
    val isDisabled: Boolean
        get() = (this == DISABLED || this == PREEMPTIBLE_DISABLED)

    /**
     * Check whether the state is enabled (preemptible or not).
     */
    val isEnabled: Boolean
        get() = (this == ENABLED || this == PREEMPTIBLE_ENABLED)

    /**
     * Check whether the state can be changed by user.
     */
    val isPreemptible: Boolean
        get() = (this == PREEMPTIBLE_ENABLED || this == PREEMPTIBLE_DISABLED)
}
