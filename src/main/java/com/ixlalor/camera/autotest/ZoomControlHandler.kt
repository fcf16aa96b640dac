/*
 * Serves zoom-related auto-test keys: the Float keys "MinDigitalZoom", "MaxDigitalZoom" and
 * "DigitalZoom" read the ZoomControl's adapter, "DigitalZoom" can also be set, and the Boolean key
 * "IsDigitalZoomEnabled" combines the target ZoomCamera with the current capture mode.
 * onCaptureUILayoutReady fills the CaptureModeManager and ZoomControl references through
 * component-search callbacks, which assign a field only when a component is found, so queries made
 * before then see null. Unknown keys return NONE, a missing control or adapter returns FAILED, and
 * the remaining overloads defer to the StateHandler defaults.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.Ref
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.captureMode
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.ZoomCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.ui.ZoomControl
import com.ixlalor.camera.ui.uiState
import com.ixlalor.camera.ui.zoom
import com.ixlalor.threading.DispatcherPriority

/**
 * Handler to process states of zoom.
 */
class ZoomControlHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {

    // Private members.
    private var captureModeManager: CaptureModeManager? = null
    /**
     * Set only by the ZoomControl search callback; its zoomAdapter may still be null, and every
     * zoom key checks for that separately.
     */
    private var zoomControl: ZoomControl? = null

    /**
     * This and the seven overrides after it only forward to the StateHandler implementation; only
     * the Float and Boolean getters and the Float setter below handle keys here.
     */
    @AccessOnDependencyThread
    override fun getKeyOperationState(key: String, result: Ref<Int>): OperationResult {
        return super<StateHandler>.getKeyOperationState(key, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Int, result: Ref<Int>): OperationResult {
        return super<StateHandler>.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Long, result: Ref<Long>): OperationResult {
        return super<StateHandler>.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        return super<StateHandler>.getState(key, defaultValue, result)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Int): OperationResult {
        return super<StateHandler>.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Long): OperationResult {
        return super<StateHandler>.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: String?): OperationResult {
        return super<StateHandler>.setState(key, value)
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Boolean): OperationResult {
        return super<StateHandler>.setState(key, value)
    }

    // Get state.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Float, result: Ref<Float>): OperationResult {
        // Each zoom key needs both zoomControl and its zoomAdapter; if either is null the key
        // returns FAILED, while an unknown key returns NONE.
        when (key) {
            "MaxDigitalZoom" -> {
                this.zoomControl?.zoomAdapter?.let {
                    // Reports the upper bound of zoomRange; for a range of 1.0 to 8.0 this key
                    // gives 8.0 and "MinDigitalZoom" gives 1.0.
                    result.set(it.zoomRange.upper)
                    return OperationResult.SUCCEEDED
                }
                return OperationResult.FAILED
            }
            "DigitalZoom" -> {
                this.zoomControl?.zoomAdapter?.let {
                    result.set(it.zoom)
                    return OperationResult.SUCCEEDED
                }
                return OperationResult.FAILED
            }
            "MinDigitalZoom" -> {
                this.zoomControl?.zoomAdapter?.let {
                    result.set(it.zoomRange.lower)
                    return OperationResult.SUCCEEDED
                }
                return OperationResult.FAILED
            }
            else -> {
                return OperationResult.NONE
            }
        }
    }

    // Get state of digital zoom enabled.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
        when (key) {
            "IsDigitalZoomEnabled" -> {
                // Unlike the other checks, a missing target ZoomCamera fails the query instead of
                // reporting false.
                val camera = this.findTargetCamera(ZoomCamera::class.java) ?: return OperationResult.FAILED
                // A disabled camera reports false whatever the capture mode allows.
                if (camera.isDisabled)
                    result.set(false)
                else {
                    // With no manager found yet, or no current capture mode, digital zoom is
                    // reported as enabled.
                    val captureMode = this.captureModeManager?.captureMode
                    if (captureMode == null)
                        result.set(true)
                    else {
                        // Discrete zoom factors replace digital zoom.
                        if (captureMode.supportedDiscreteZoomFactors?.isNotEmpty() == true)
                            // For example, a mode listing factors 1 and 2 reports false, while a
                            // null or empty factor list reports true.
                            result.set(false)
                        else
                            result.set(true)
                    }
                }

                // Every path above has set result, so SUCCEEDED always carries a value.
                return OperationResult.SUCCEEDED
            }
            else -> {
                return OperationResult.NONE
            }
        }
    }

    // Called when capture mode UI layout is changed.
    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // find capture mode manager
        this.autoTestService.cameraActivity?.findComponent(DispatcherPriority.DEFAULT, CaptureModeManager::class.java, object: ComponentSearchCallback<Any?> {
            override fun onComponentFound(component: Any?) {
                // Unchecked cast: a component of another type throws here. Each layout-ready call
                // replaces the previously found manager.
                val cm = component as CaptureModeManager
                this@ZoomControlHandler.captureModeManager = cm
            }
        })
        // find zoom control.
        this.autoTestService.cameraActivity?.findComponent(DispatcherPriority.DEFAULT, ZoomControl::class.java, object : ComponentSearchCallback<Any?>{
            override fun onComponentFound(component: Any?) {
                // Same unchecked cast as above. The found control replaces any earlier one, and
                // setState then depends on its UI state.
                val zc = component as ZoomControl
                Log.d(TAG, "onCaptureUILayoutReady() - Zoom control found")
                this@ZoomControlHandler.zoomControl = zc
            }
        })
    }

    // Set digital zoom.
    @AccessOnDependencyThread
    override fun setState(key: String, value: Float): OperationResult {
        when (key) {
            "DigitalZoom" -> {
                this.zoomControl?.let {
                    // The zoom is written only while the control is opened or opening; in any
                    // other UI state the key returns NONE and the zoom stays unchanged.
                    if (it.uiState == ZoomControl.UIState.OPENED || it.uiState == ZoomControl.UIState.OPENING) {
                        val adapter = it.zoomAdapter
                        if (adapter != null) {
                            // The value goes straight to the adapter without clamping to zoomRange
                            // in this method.
                            adapter.zoom = value
                            return OperationResult.SUCCEEDED
                        }
                        Log.e(TAG, "setState() - No zoom adapter")
                        return OperationResult.FAILED
                    }
                    return OperationResult.NONE
                }
                // A null control means onCaptureUILayoutReady has not yet found one, so the call
                // is logged and fails.
                Log.e(TAG, "setState() - No zoom control")
                return OperationResult.FAILED
            }
            else -> {
                return OperationResult.NONE
            }
        }
    }
}
