/*
 * Answers auto-test state queries about picture formats for the current capture mode.
 * onCaptureUILayoutReady looks up the CaptureModeManager, the Manual and Photo modes and a
 * MacroCamera, and keeps them in fields. Until those fields are set, both query methods report
 * failure for the keys they handle. getKeyOperationState gives a numeric flag, and getState lists
 * the offered formats separated by ';'.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Ref
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.base.component.findComponent
import com.ixlalor.camera.cameraList
import com.ixlalor.camera.capturemode.AbstractPhotoCaptureMode
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.ManualCaptureMode
import com.ixlalor.camera.capturemode.PhotoCaptureMode
import com.ixlalor.camera.capturemode.findCaptureMode
import com.ixlalor.camera.next.hardware.MacroCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.threading.DispatcherPriority

internal class PictureFormatCaptureHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler{

    private var captureModeManager:CaptureModeManager? = null

    private var manualCaptureMode: ManualCaptureMode? = null

    private var photoCaptureMode: PhotoCaptureMode? = null

    private var macroCamera: MacroCamera? = null

    @AccessOnDependencyThread
    override fun getKeyOperationState(key:String,result:Ref<Int>):OperationResult{
        // The flag is 1 in Manual mode, and 1 in Photo mode unless a macro camera is enabled,
        // which gives 0. Any other mode gives 0. With no manager or no current mode the flag is -1
        // and the result is FAILED.
        return if(key == "AvailablePictureFormats" || key == "PictureFormat"){
            captureModeManager?.run {
                val mode = this[CaptureModeManager.PROP_CAPTURE_MODE]
                if(mode != null){
                    if(mode.id == manualCaptureMode?.id){
                        result.set(1)
                    }else if(mode.id == photoCaptureMode?.id){
                        macroCamera?.let {
                            if(it.isEnabled){result.set(0)}else{result.set(1)}
                        }?:run { result.set(1) }
                    }else{
                        result.set(0)
                    }
                    // run is inline, so this returns from getKeyOperationState itself, not only
                    // from the lambda.
                    return OperationResult.SUCCEEDED
                }
                result.set(-1)
                OperationResult.FAILED
            }?:run {result.set(-1);OperationResult.FAILED}
        }else{
            OperationResult.NONE
        }
    }

    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: String?, result: Ref<String>): OperationResult {
        if(key != "AvailablePictureFormats"){
            return OperationResult.NONE
        }else{
            val mgr = captureModeManager ?: run {return OperationResult.FAILED}
            // A mode other than Manual or Photo leaves result unset but still reaches SUCCEEDED,
            // because the let block yields Unit rather than null.
            mgr[CaptureModeManager.PROP_CAPTURE_MODE]?.let {mode ->
                if(mode.id == manualCaptureMode?.id){
                    val formats = StringBuilder()
                    // Manual mode offers every PictureFormat value, so values A, B and C give
                    // "A;B;C", with the separator added only before the second and later entries.
                    for(format in AbstractPhotoCaptureMode.PictureFormat.values()){
                        if(formats.isNotEmpty()){formats.append(';')}
                        formats.append(format.toString())

                    }
                    result.set(formats.toString())

                }else if(mode.id == photoCaptureMode?.id){
                    result.set("${AbstractPhotoCaptureMode.PictureFormat.JPEG};${AbstractPhotoCaptureMode.PictureFormat.JPEG_FULL_SIZE}")
                }
            }?:run { return OperationResult.FAILED}
            return OperationResult.SUCCEEDED
        }
    }

    @AccessOnDependencyThread
    override fun onCaptureUILayoutReady(){
       autoTestService.cameraActivity?.run {
           // The manager arrives through a callback, so the manager and mode fields stay null
           // until onComponentFound runs.
           this.findComponent(DispatcherPriority.DEFAULT,
                CaptureModeManager::class.java,object :ComponentSearchCallback<Any>{
                    override fun onComponentFound(component: Any) {
                        val manager = component as CaptureModeManager
                        captureModeManager = manager
                        manualCaptureMode = manager.findCaptureMode("Manual") as ManualCaptureMode?
                        photoCaptureMode = manager.findCaptureMode("Photo") as PhotoCaptureMode
                    }
                })
        }
        autoTestService.cameraActivity?.run {
            for(camera in this.cameraList){
                // Each camera without MacroCamera overwrites the field with null. The field ends
                // up holding the first camera that has MacroCamera, or null if none does.
                macroCamera = camera.asInterface(MacroCamera::class.java)
                if(macroCamera != null) break
            }
        }
    }

}
