package com.ixlalor.camera.next.hardware

/**
 * Returns true if the state is not null and disabled.
 */
fun EnablingState?.isDisabled() = this != null && this.isDisabled

/**
 * Returns true if the state is not null and enabled.
 */
fun EnablingState?.isEnabled() = this != null && this.isEnabled
