/*
 * Ties one capture-decision disable request to a Handle: closing the handle removes it from
 * impl.disableCaptureDecisionHandles.
 */
package com.ixlalor.camera.hardware.camera2

import com.ixlalor.base.Handle
import com.ixlalor.base.Log

/**
 * Handle for disabling of capture decision.
 */
class DisableCaptureDecisionHandle(private val impl: OPCamera2CoreImpl, private val disableUser: String, name: String)
    : Handle(name) {
    /**
     * Called when closing.
     */
    override fun onClose(flags: Int) {
        impl.disableCaptureDecisionHandles.remove(this)
        // The size is read after the removal, so it counts only the handles still open.
        Log.d(impl.TAG, "disableCaptureDecision() - Remove capture decision handle $name, handles size: ${impl.disableCaptureDecisionHandles.size}")
    }
}
