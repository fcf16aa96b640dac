/*
 * Reports to automation tests whether the camera activity's capture UI is enabled, answering only
 * the "IsCaptureUIEnabled" key. Other keys return NONE.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.OperationResult

/**
 * Automation test service's state handler for capture UI.
 */
class CaptureUIStateHandler(autoTestService:AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, state: Ref<Boolean>): OperationResult {
        when (key) {
            "IsCaptureUIEnabled" -> {
                // With no camera activity there is nothing to read, so FAILED is returned and the
                // state is left unset.
                val cameraActivity = this.autoTestService.cameraActivity ?: return OperationResult.FAILED
                state.set(cameraActivity.get(OnePlusCamera.PROP_IS_CAPTURE_UI_ENABLED))
                return OperationResult.SUCCEEDED
            }
            else -> return OperationResult.NONE
        }
    }
}
