/*
 * Serves auto-test focus queries, focus distance requests and focus lock actions against the
 * current FocusControlCamera. The supported manual focus values come from the "Manual" capture
 * mode, which is looked up when the capture UI layout is ready and dropped in onStopped. A focus
 * lock handle is kept from LockFocus until UnLockFocus or onStopped releases it. Until the layout
 * is ready, AvailableFocusValues fails, and UnLockFocus fails unless a lock is held.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Ref
import com.ixlalor.base.closeToNull
import com.ixlalor.base.isInvalid
import com.ixlalor.base.isValid
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.findCaptureMode
import com.ixlalor.camera.next.hardware.FocusControlCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.focusDistance
import com.ixlalor.camera.next.hardware.focusState
import com.ixlalor.camera.next.hardware.requestedFocusDistance
import com.ixlalor.camera.ui.ManualCaptureControlPanel

//**********************************************************************
// Focus Controller
//**********************************************************************
internal class FocusControllerHandler(
    autoTestService: AutoTestService
) : AbstractAutoTestServiceHandler(autoTestService), StateHandler, ActionHandler {

    // Private fields.
    private var lockFocusHandler: Handle? = null
    /**
     * Null before onCaptureUILayoutReady and after onStopped; while null, getSupportedValues
     * returns FAILED.
     */
    private var manualCaptureMode: ManualCaptureMode? = null

    /**
     * Runs on each layout-ready event, so the cached mode is looked up again each time.
     */
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {

        // The cast is safe against null: if the activity, the manager or a "Manual" mode is
        // missing, the field is left null.
        manualCaptureMode = this.autoTestService.cameraActivity
                ?.findComponent(CaptureModeManager::class.java)
                ?.findCaptureMode("Manual") as? ManualCaptureMode
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult {
        return when(key) {
            "Focus" -> {
                // Both the outer check and the inner elvis give FAILED when no FocusControlCamera
                // is found; on success result holds focusDistance.
                if (findTargetCamera(FocusControlCamera::class.java) != null) {
                    findTargetCamera(FocusControlCamera::class.java)
                            ?.let { result.apply { set(it.focusDistance) } }
                            ?.let { OperationResult.SUCCEEDED }
                            ?: OperationResult.FAILED
                } else OperationResult.FAILED
            }
            else -> OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        return when(key) {
            "FocusState" -> {
                // The focus state is reported through its toString; with no camera, result is not
                // written.
                findTargetCamera(FocusControlCamera::class.java)
                        ?.let { result.apply { set(it.focusState.toString()) } }
                        ?.let { OperationResult.SUCCEEDED }
                        ?: OperationResult.FAILED
            }
            "AvailableFocusValues" -> {
                // Only the FOCUS control mode is queried here.
                getSupportedValues(ManualCaptureControlPanel.ControlMode.FOCUS, result)
            }
            else ->
                return OperationResult.NONE
        }
    }

    // Joins the supported values of the given control mode with ';'.
    @AccessOnDependencyThread
    fun getSupportedValues(controlMode: ManualCaptureControlPanel.ControlMode, result: Ref<String>): OperationResult {
        // A null mode or a null value list gives FAILED; an empty list writes "" and gives
        // SUCCEEDED; three values give v1;v2;v3 with no trailing ';'.
        return manualCaptureMode
                ?.getControlModeSupportedValues(controlMode)
                ?.let { values ->
                    StringBuilder().also { sb ->
                        values.forEach { value ->
                            if (sb.isNotEmpty()) sb.append(';')
                            sb.append(value)
                        }
                        // result is written inside also, so it is already set when SUCCEEDED is
                        // returned.
                        result.set(sb.toString())
                    }
                }
                ?.let { OperationResult.SUCCEEDED }
                ?: OperationResult.FAILED
    }

    // Set state.
    override fun setState(key: String, value: Float): OperationResult {
        when (key) {
            "Focus" -> {
                // Sets the requested distance, not the current one; focusDistance may differ until
                // the camera applies it, and value is not range-checked here.
                return findTargetCamera(FocusControlCamera::class.java)
                        ?.apply {
                            this.requestedFocusDistance = value
                        }
                        ?.let { OperationResult.SUCCEEDED }
                        ?: OperationResult.FAILED
            }
            else ->
                return OperationResult.NONE
        }
    }

    // Perform action.
    @AccessOnDependencyThread
    override fun perform(action: String, flags: Int): OperationResult {
        when (action) {
            "LockFocus" -> {
                return when {
                    // LockFocus only calls lockFocus when no valid handle is held; a repeated
                    // LockFocus returns SUCCEEDED and keeps the first handle. The handle is stored
                    // as a side effect inside apply on the SUCCEEDED constant.
                    lockFocusHandler.isInvalid() -> {
                        findTargetCamera(FocusControlCamera::class.java)
                            ?.let { OperationResult.SUCCEEDED.apply { lockFocusHandler = it.lockFocus() } }
                            ?: OperationResult.FAILED
                    }
                    else ->
                        OperationResult.SUCCEEDED
                }
            }
            "UnLockFocus" -> {
                return when {
                    // UnLockFocus with no valid handle, including one already released, returns
                    // FAILED.
                    lockFocusHandler.isValid() -> {
                        lockFocusHandler.closeToNull()
                        OperationResult.SUCCEEDED
                    }
                    else ->
                        OperationResult.FAILED
                }
            }
            else ->
                return OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun onStopped() {
        // Releases any focus lock still held when the service stops, and clears the cached mode so
        // it is looked up again after the next layout-ready event.
        lockFocusHandler.closeToNull()
        manualCaptureMode = null
    }


    
}
