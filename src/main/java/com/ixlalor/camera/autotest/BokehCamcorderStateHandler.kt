/*
 * Exposes the bokeh camcorder's enabled state to the automation test service through getState and
 * setState with one boolean key. onCaptureUILayoutReady takes the camera activity, scans its
 * current camera list and subscribes to later list changes, and each scan updates the remembered
 * BokehCamcorder. Enabling creates a BokehCamcorderHandle that keeps the camcorder enabled while
 * it is held. Disabling closes that handle, and its onClose turns the camcorder off.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.Ref
import com.ixlalor.base.close
import com.ixlalor.base.closeToNull
import com.ixlalor.base.isInvalid
import com.ixlalor.camera.OnePlusCamera
import com.ixlalor.camera.next.hardware.BokehCamcorder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isEnabled

internal class BokehCamcorderStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler
{
    // Handle of camcorder enabling. Valid means enabled
    private var enablingHandle: Handle = Handle.INVALID
    // Camera list listener
    private val cameraListChangedCallback : PropertyChangedCallback<List<Camera>>
    // Found BokehCamcorder
    private var bokehCamcorder: BokehCamcorder? = null

    @AccessOnDependencyThread
    override fun onStopped() {
        // Releases the enabling handle held since setState(true), if there is one.
        this.enablingHandle.closeToNull()
    }

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady() {
        // The current list is scanned before subscribing, so a camcorder already in the list is
        // found without waiting for a change.
        this.cameraActivity = this.autoTestService.cameraActivity
        // Process current list
        this.cameraActivity?.get(OnePlusCamera.PROP_CAMERA_LIST)?.run {
            findBokehCamcorder(this)
        }
        // Listen to list changes.
        this.cameraActivity?.addCallback(OnePlusCamera.PROP_CAMERA_LIST, this.cameraListChangedCallback)
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
        return when (key) {
            // Returns FAILED until a camcorder has been found in some camera list; keys other than
            // this one give NONE.
            Keys.IS_BOKEH_CAMCORDER_ENABLED -> this.bokehCamcorder?.run {
                result.set(isEnabled)
                OperationResult.SUCCEEDED
            } ?: OperationResult.FAILED
            else -> OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun setState(key: String, value: Boolean): OperationResult {
        return when (key) {
            Keys.IS_BOKEH_CAMCORDER_ENABLED -> this.bokehCamcorder?.run {
                when (value) {
                // need to disable camcorder.
                    false -> this@BokehCamcorderStateHandler.enablingHandle = this@BokehCamcorderStateHandler.enablingHandle.close()
                // need to enable camcorder.
                    else -> if (this@BokehCamcorderStateHandler.enablingHandle.isInvalid) {
                        // This runs only when no handle is held yet, so repeated enable requests
                        // keep a single handle. That handle keeps the camcorder enabled until it
                        // is closed.
                        isEnabled = true
                        this@BokehCamcorderStateHandler.enablingHandle = BokehCamcorderHandle(this) // Keep camcorder opened
                    }
                }
                // Both branches report SUCCEEDED, and this includes disabling when nothing was
                // enabled.
                OperationResult.SUCCEEDED
            } ?: OperationResult.FAILED
            else -> OperationResult.NONE
        }
    }

    // Remember the last bokeh camcorder found in the list.
    @AccessOnDependencyThread
    fun findBokehCamcorder(cameras: List<Camera?>) = cameras.forEach { this.bokehCamcorder = it?.asInterface(BokehCamcorder::class.java) ?: this.bokehCamcorder }

    // Closeable Handle to enable bokeh camcorder.
    private inner class BokehCamcorderHandle(private val camera: BokehCamcorder) : Handle("Bokeh camcorder Handle")
    {
        override fun onClose(flags: Int) {
            // Closing the handle from setState(false) switches the camcorder off again.
            camera.isEnabled = false
        }
    }

    // Initializer
    init {
        // Null or empty lists are ignored, so the camcorder found earlier is kept.
        this.cameraListChangedCallback = PropertyChangedCallback<List<Camera>> { _, _, e -> if (e.newValue.isNullOrEmpty()) return@PropertyChangedCallback
            // The last entry with the interface wins, and entries without it leave the previous
            // value. For example, [front, bokeh, null] ends with the bokeh entry.
            findBokehCamcorder(e.newValue)
        }
    }

    // Keys
    object Keys {
        // Bokeh camcorder is enabled or not
        const val IS_BOKEH_CAMCORDER_ENABLED: String = "IsBokehCamcorderEnabled"
    }
}
