/*
 * Reports and toggles mirroring on the target MirrorCamera for auto-tests by holding enable
 * handles. Enabling stores the Handle returned by camera.enable(0) in a map keyed by camera, and
 * disabling removes that handle and closes it. onStarted and onStopped both close every handle the
 * map holds and then empty it. Keys other than "IsMirrored" return NONE, and a missing camera
 * returns FAILED.
 */
package com.ixlalor.camera.autotest

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.Ref
import com.ixlalor.base.close
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.MirrorCamera
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SimpleFeatureCamera
import com.ixlalor.camera.next.hardware.isEnabled

/**
 * System state handler for mirror camera.
 */
class MirrorCameraStateHandler(autoTestService: AutoTestService) : AbstractAutoTestServiceHandler(autoTestService), StateHandler {


    // Private members.
    private val frontMirrorCameraEnablingHandles = HashMap<Camera, Handle>()


    // Get state.
    @AccessOnDependencyThread
    override fun getState(key: String, defaultValue: Boolean, result: Ref<Boolean>): OperationResult {
        // checking key
        when (key) {
            "IsMirrored" -> {}
            else -> return OperationResult.NONE
        }
        // get camera
        val camera = findTargetCamera(MirrorCamera::class.java) ?: return OperationResult.FAILED
        // get mirror flag
        result.set((camera as SimpleFeatureCamera).isEnabled)
        // The reported flag is read from the camera's isEnabled, not from this handler's map of
        // handles.
        return OperationResult.SUCCEEDED
    }


    // Set state.
    @AccessOnDependencyThread
    override fun setState(key: String, value: Boolean): OperationResult {
        // checking key
        when (key) {
            "IsMirrored" -> {}
            else -> return OperationResult.NONE
        }
        // get camera
        val camera = findTargetCamera(MirrorCamera::class.java) ?: return OperationResult.FAILED
        // set value
        if (value) {
            // The map holds at most one handle per camera, so repeated enables are ignored and a
            // single disable releases this handler's request.
            if (!frontMirrorCameraEnablingHandles.containsKey(camera))
                frontMirrorCameraEnablingHandles[camera] = camera.enable(0)
        } else
            frontMirrorCameraEnablingHandles.remove(camera)?.close()
        // Disabling a camera with no stored handle removes nothing and closes nothing, yet still
        // returns SUCCEEDED.
        return OperationResult.SUCCEEDED
    }


    // Called when state handler started.
    @AccessOnDependencyThread
    override fun onStarted() {
        // Handles left from an earlier run are closed before the map is cleared, so a new run
        // starts with no enable requests from this handler.
        frontMirrorCameraEnablingHandles.values.forEach {
            it.close()
        }
        frontMirrorCameraEnablingHandles.clear()
    }


    // Called when service stopped.
    @AccessOnDependencyThread
    override fun onStopped() {
        // Closing each handle before clearing ensures no enable request from this handler survives
        // after the service stops.
        frontMirrorCameraEnablingHandles.values.forEach {
            it.close()
        }
        frontMirrorCameraEnablingHandles.clear()
    }
}
