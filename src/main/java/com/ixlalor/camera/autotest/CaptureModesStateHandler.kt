/*
 * Answers automation-test queries and commands about capture modes through a CaptureModeManager.
 * The manager is looked up asynchronously once the capture UI layout is ready, and the reference
 * is dropped again in onStopped. Until the lookup delivers it, and after a stop, every recognised
 * key returns FAILED. Mode lists are reported as their ids joined with ';', and a mode is set by
 * matching one of those ids. Unrecognised keys return NONE.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.capturemode.CaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.threading.DispatcherPriority

/**
 * Automation test service's state handler for available capture modes.
 */
class CaptureModesStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {


    // Private members.
    private var captureModeManager: CaptureModeManager? = null


    // Get state.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, state: Ref<String>): OperationResult {
        when (key) {
            "AvailableCaptureModes" -> {
                val captureModeManager = this.captureModeManager ?: return OperationResult.FAILED
                // The full list of modes is read on each call rather than cached, so it reflects
                // whatever the manager currently offers.
                val captureModes = captureModeManager.get(CaptureModeManager.PROP_CAPTURE_MODES)
                val capModeListBuild = StringBuilder()
                for (_captureMode in captureModes) {
                    // The separator goes only before the second and later ids, so there is no
                    // leading or trailing ';'; for modes with ids "photo" and "video" the result
                    // is "photo;video", and an empty list yields "" with SUCCEEDED.
                    if (capModeListBuild.isNotEmpty()) {
                        capModeListBuild.append(';')
                    }
                    capModeListBuild.append(_captureMode.id)
                }
                state.set(capModeListBuild.toString())
                return OperationResult.SUCCEEDED
            }
            "CaptureMode" -> {
                val captureModeManager = this.captureModeManager ?: return OperationResult.FAILED
                val captureMode = captureModeManager.get(CaptureModeManager.PROP_CAPTURE_MODE)
                // When no mode is current, the state is left untouched and FAILED is returned.
                if (captureMode != null) {
                    state.set(captureMode.id)
                    return OperationResult.SUCCEEDED
                }
                return OperationResult.FAILED
            }
            else -> return OperationResult.NONE
        }
    }


    // Called when layout of capture UI is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // If there is no camera activity, no search starts and the manager stays null. The
        // callback may also arrive later, so getState and setState fail until it has run.
        this.autoTestService.cameraActivity?.findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object : ComponentSearchCallback<Any?> {
            override fun onComponentFound(component: Any?) {
                // The search asked for CaptureModeManager, so the found component is stored as
                // one.
                this@CaptureModesStateHandler.captureModeManager = component as CaptureModeManager
            }
        })
    }


    // Called when automation test service stopped.
    @AccessOnDependencyThread
    override fun onStopped() {
        // Clearing the reference makes later calls return FAILED until the next layout-ready
        // lookup succeeds.
        this.captureModeManager = null
    }


    // Set state.
    @AccessOnDependencyThread
    override fun setState(key: String, value: String?): OperationResult {
        when (key) {
            "CaptureMode" -> {
                val captureModeManager = this.captureModeManager ?: return OperationResult.FAILED
                val captureModes = captureModeManager.get(CaptureModeManager.PROP_CAPTURE_MODES)
                var capModeToSet :CaptureMode? = null
                for (_captureMode in captureModes) {
                    // The match ignores case, so "VIDEO" selects a mode with id "video", and the
                    // first match wins. A null value equals no id, which leads to FAILED below.
                    if (_captureMode.id.equals(value, true)) {
                        capModeToSet = _captureMode
                        break
                    }
                }
                if(capModeToSet==null){
                    return OperationResult.FAILED
                }
                // The result mirrors the boolean that switchToCaptureMode returns.
                return if (captureModeManager.switchToCaptureMode(capModeToSet)) OperationResult.SUCCEEDED else OperationResult.FAILED
            }
            else -> return OperationResult.NONE
        }
    }
}
