/*
 * Extension properties read focus distance, mode and state through the camera's generic get with
 * the FocusControlCamera property keys. Only the requested focus distance can also be written. A
 * derived flag tells whether focus is being locked or is locked.
 */
package com.ixlalor.camera.next.hardware

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe

/** Current focus distance.*/
val FocusControlCamera.focusDistance: Float
    get() = get(FocusControlCamera.PROP_FOCUS_DISTANCE)
/** focus mode.*/
@ThreadSafe
val FocusControlCamera.focusMode: FocusControlCamera.FocusMode
    get() = get(FocusControlCamera.PROP_FOCUS_MODE)
/** focus state, @see com.ixlalor.camera.next.hardware.FocusControlCamera.FocusState. */
@ThreadSafe
val FocusControlCamera.focusState: FocusControlCamera.FocusState
    get() = get(FocusControlCamera.PROP_FOCUS_STATE)
/** Requested focus distance.*/
@AccessOnDependencyThread
var FocusControlCamera.requestedFocusDistance: Float
    get() = get(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE)
    set(value) {
        // Writes use the same key the getter reads, so a later read goes through that property.
        this.set(FocusControlCamera.PROP_REQUESTED_FOCUS_DISTANCE, value)
    }

/**
 * A lock that has only been requested (START_LOCKING) already counts, as do LOCKING and LOCKED.
 * FOCUSED, SCANNING, INACTIVE and the rest give false.
 */
@ThreadSafe
val FocusControlCamera.isFocusLockingOrLocked: Boolean
    get() {
        return when(this.focusState) {
            FocusControlCamera.FocusState.START_LOCKING,
            FocusControlCamera.FocusState.LOCKING,
            FocusControlCamera.FocusState.LOCKED -> true
            else -> false
        }
    }
