/*
 * Reports and sets the discrete zoom factor of the current capture mode for automation tests. All
 * reads and writes go through the current mode of a CaptureModeManager, which is found
 * asynchronously once the capture UI layout is ready. Until then every recognised key returns
 * FAILED. getKeyOperationState reports whether the discrete zoom keys apply to the current mode.
 * The getters return its current factor or its supported factors joined with ';', and setState
 * writes a new factor into the mode.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.capturemode.AbstractCaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.threading.DispatcherPriority

/**
 * Automation test service's state handler for discrete zoom settings.
 */
class DiscreteZoomStateHandler(autoTestService:AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {


    // Private members.
    private var captureModeManager: CaptureModeManager? = null
    /**
     * This field is filled by the second component search in onCaptureUILayoutReady and stays null
     * when there is no camera activity.
     */
    private var zoomControl: ZoomControl? = null


    // Get operation state.
    @AccessOnDependencyThread
    override fun getKeyOperationState(key: String, state: Ref<Int>): OperationResult {
        // Both discrete zoom keys share one availability answer, because both depend on the
        // current mode's supported factors.
        when (key) {
            "DiscreteZoom", "AvailableDiscreteZoomValues" -> {
                val captureModeManager = this.captureModeManager ?: return OperationResult.FAILED
                val captureMode = captureModeManager.captureMode ?: return OperationResult.FAILED
                val zoomFactors = captureMode.supportedDiscreteZoomFactors
                // A mode with factors 1 and 2 gives 1, while a mode with an empty list gives 0.
                // Both cases still return SUCCEEDED, because the answer itself is valid.
                state.set(if (zoomFactors.isNotEmpty()) 1 else 0)
                return OperationResult.SUCCEEDED
            }
            else -> return OperationResult.NONE
        }
    }


    // Get state.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, state: Ref<Float>): OperationResult {
        when (key) {
            "DiscreteZoom" -> {
                val captureModeManager = this.captureModeManager ?: return OperationResult.FAILED
                val captureMode = captureModeManager.captureMode ?: return OperationResult.FAILED
                // The factor is read from the mode that is current at call time, so switching
                // modes changes what this reports.
                state.set(captureMode.discreteZoomFactor)
                return OperationResult.SUCCEEDED
            }
            else -> return OperationResult.NONE
        }
    }
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, state: Ref<String>): OperationResult {
        when (key) {
            "AvailableDiscreteZoomValues" -> {
                val captureModeManager = this.captureModeManager ?: return OperationResult.FAILED
                val captureMode = captureModeManager.captureMode ?: return OperationResult.FAILED
                val zoomFactors = captureMode.supportedDiscreteZoomFactors
                val factorListBuild = StringBuilder()
                for (_factor in zoomFactors) {
                    // Each factor is converted to Float before it is appended, so whole numbers
                    // print with a decimal part; factors 1 and 2 give "1.0;2.0".
                    val factor = _factor.toFloat()
                    if (factorListBuild.isNotEmpty()) {
                        factorListBuild.append(';')
                    }
                    factorListBuild.append(factor)
                }
                // A mode with no supported factors yields an empty string together with SUCCEEDED.
                state.set(factorListBuild.toString())
                return OperationResult.SUCCEEDED
            }
            else -> return OperationResult.NONE
        }
    }


    // Called when layout of capture UI is ready.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // The two searches are independent and may finish in either order. The getters and
        // setState need only the manager from this first search.
        this.autoTestService.cameraActivity?.findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object : ComponentSearchCallback<Any?> {
            override fun onComponentFound(component: Any?) {
                this@DiscreteZoomStateHandler.captureModeManager = component as CaptureModeManager
            }
        })
        // The ZoomControl found here is stored in zoomControl.
        this.autoTestService.cameraActivity?.findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java, object : ComponentSearchCallback<Any?> {
            override fun onComponentFound(component: Any?) {
                this@DiscreteZoomStateHandler.zoomControl = component as ZoomControl
            }
        })
    }


    // Set discrete zoom factor.
    @AccessOnDependencyThread
    override fun setState(key: String, value: Float): OperationResult {
        when (key) {
            "DiscreteZoom" -> {
                // As in the getters, a missing manager means the lookup has not delivered yet, so
                // FAILED is returned.
                val captureModeManager = this.captureModeManager ?: return OperationResult.FAILED
                // A missing current mode is FAILED; otherwise it is cast straight to
                // AbstractCaptureMode with no type check. SUCCEEDED is returned without checking
                // whether the value was accepted.
                val captureMode = captureModeManager.captureMode ?: return OperationResult.FAILED
                (captureMode as AbstractCaptureMode).discreteZoomFactor = value
                return OperationResult.SUCCEEDED
            }
            else -> return OperationResult.NONE
        }
    }
}
