/*
 * Feeds the back camera's scene and object detection results into vendor capture request keys and
 * into capture decision data. On enable it looks up the camera's SceneDetectionCamera and
 * ObjectDetectionCamera interfaces and watches their lists; while preview is active, each change
 * asks the core to resend the preview request, and onPreparePreviewCaptureRequest writes the
 * latest scene ids, confidences, object ids and ROIs. For still captures, onPrepareCapturing
 * stores the current lists in the capture params extras, and onPrepareCaptureRequest and
 * onPrepareCaptureSummary read that saved copy back instead of the live lists. Several of these
 * methods reuse one scratch ROI list.
 */
package com.ixlalor.camera.hardware.camera2.wrappers

import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.TotalCaptureResult
import android.os.Bundle

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Handle
import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.hardware.camera2.OPCameraMetadata
import com.ixlalor.camera.next.hardware.asInterface
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.AccessOnCameraDeviceThread
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.isBackCamera
import com.ixlalor.camera.next.hardware.isPreviewActive
import com.ixlalor.camera.next.hardware.CaptureSummary
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.ObjectDetectionCamera
import com.ixlalor.camera.next.hardware.objects
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.newCaptureRequestKey
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.wrappers.CaptureHandler
import com.ixlalor.camera.next.hardware.camera2.wrappers.PreviewCaptureHandler

import java.util.ArrayList

/**
 * Scene enhancement camera implementation.
 */
class OPSceneEnhancementCameraImpl(camera: Camera2) : OPSimpleFeatureCamera(camera, "SceneEnhancement"), CaptureDecisionHandler, CaptureHandler, PreviewCaptureHandler, SceneEnhancementCamera {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        // The qualified super call chooses OPSimpleFeatureCamera's implementation among the
        // several supertypes; no extra unbind work is done here.
        super<OPSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        // Binding likewise adds nothing beyond OPSimpleFeatureCamera; detection interfaces are
        // looked up later, in onEnabled.
        super<OPSimpleFeatureCamera>.onBind(wrappedCamera)
    }

    // Constants
    companion object {
        // Private keys
        private val KEY_OBJECT_ID_LIST = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "objectClassifyLabelID", IntArray::class.java)
        /**
         * Holds four floats per object, filled by NormalizedROI.flatten at offset index * 4, so
         * its length is always four times that of the object id array written with it.
         */
        private val KEY_OBJECT_ROI_LIST = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "objectClassifyROI", FloatArray::class.java)
        private val KEY_SCENE_ID_LIST = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "sceneClassifyLabelID", IntArray::class.java)
        private val KEY_SCENE_CONFIDENCE_LIST = newCaptureRequestKey(OPCameraMetadata.KEY_PREFIX_CAPTURE_REQUEST + "sceneClassifyConfidenceLevel", FloatArray::class.java)
        /**
         * Carry the detection lists saved in onPrepareCapturing through CaptureParams.extras to
         * onPrepareCaptureRequest and onPrepareCaptureSummary, so one capture uses the lists from
         * the moment it was prepared.
         */
        private val EXTRA_OBJECTS = Camera.ExtraKey.create<List<ObjectDetectionCamera.Object>>("OPSceneEnhancementCameraImpl.Objects")
        private val EXTRA_SCENES = Camera.ExtraKey.create<List<SceneDetectionCamera.Scene>>("OPSceneEnhancementCameraImpl.Scenes")

        /**
         * Define default values of the custom request keys.
         */
        init {
            // Each default is defined only when its key was created, since the ?.let skips null
            // keys; the scene defaults hold three NONE ids paired with three NaN confidences.
            KEY_SCENE_ID_LIST?.let { CaptureRequestBuilder.defineDefaultValue(it, intArrayOf(SceneDetectionCamera.SceneType.NONE.id, SceneDetectionCamera.SceneType.NONE.id, SceneDetectionCamera.SceneType.NONE.id)) }
            KEY_SCENE_CONFIDENCE_LIST?.let { CaptureRequestBuilder.defineDefaultValue(it, floatArrayOf(Float.NaN, Float.NaN, Float.NaN)) }
            // The object defaults are sized from the same detection count, and the ROI default has
            // four floats per slot, so a count of N gives N NONE ids and 4N NaN values.
            KEY_OBJECT_ID_LIST?.let { CaptureRequestBuilder.defineDefaultValue(it, IntArray(ObjectDetectionCamera.FEATURE_OBJECT_DETECTION_COUNTS.getInt(4)) { ObjectDetectionCamera.ObjectType.NONE.id }) }
            KEY_OBJECT_ROI_LIST?.let { CaptureRequestBuilder.defineDefaultValue(it, FloatArray(ObjectDetectionCamera.FEATURE_OBJECT_DETECTION_COUNTS.getInt(4) * 4) { Float.NaN }) }
        }
    }


    // Builder class.
    class Builder : AbstractCameraInterfaceBuilder<OPSceneEnhancementCameraImpl>(OPSceneEnhancementCameraImpl::class.java) {
        @AccessOnDependencyThread
        override fun build(camera: Camera): OPSceneEnhancementCameraImpl? {
            // Only Camera2 back cameras get this interface; returning null leaves any other camera
            // without it.
            if (camera !is Camera2 || !camera.isBackCamera)
                return null
            return OPSceneEnhancementCameraImpl(camera)
        }
    }


    // Private fields
    private var m_ObjectDetectionCamera: ObjectDetectionCamera? = null
    private var m_SceneDetectionCamera: SceneDetectionCamera? = null
    /**
     * Scratch list that each method clears before filling, so it never carries data between calls;
     * the decision Bundle gets a copy so later clears cannot change the list it holds.
     */
    private val m_TempRoiList = ArrayList<NormalizedROI>()


    /**
     * Check whether scene enhancement feature can be enabled when preview is active or not.
     */
    @ThreadSafe
    override val canEnableWhenPreviewActive: Boolean = true


    /**
     * Called to check supporting state of the camera feature represented by the handler instance.
     * Return true if the camera feature is supported by the camera being associated and ready to enable.
     * Return false if the camera feature is not supported or not ready to enable.
     */
    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean = true


    /**
     * Called when the feature is enabled.
     */
    @AccessOnDependencyThread
    override fun onEnabled() {
        // Each callback is registered only when asInterface finds the interface, so a missing
        // interface leaves its field null without an error.
        super.onEnabled()
        m_ObjectDetectionCamera = asInterface<ObjectDetectionCamera>()?.also {
            it.addCallback(ObjectDetectionCamera.PROP_OBJECTS, m_ObjectDetectionChangedCallback)
        }
        m_SceneDetectionCamera = asInterface<SceneDetectionCamera>()?.also {
            it.addCallback(SceneDetectionCamera.PROP_SCENES, m_SceneDetectionChangedCallback)
        }
    }


    /**
     * Called when the feature is disabled.
     */
    @AccessOnDependencyThread
    override fun onDisabled() {
        // Callbacks are removed before the references are dropped so later detection changes stop
        // triggering preview resends; the base class is disabled last, the reverse of onEnabled.
        m_ObjectDetectionCamera?.removeCallback(ObjectDetectionCamera.PROP_OBJECTS, m_ObjectDetectionChangedCallback)
        m_ObjectDetectionCamera = null
        m_SceneDetectionCamera?.removeCallback(SceneDetectionCamera.PROP_SCENES, m_SceneDetectionChangedCallback)
        m_SceneDetectionCamera = null
        super.onDisabled()
    }


    /**
     * Called before starting capture decision processing.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureDecision(previewParams: Camera.PreviewParams, previewCaptureResult: TotalCaptureResult, decisionParams: Bundle, tag: Bundle): OperationResult {
        // check state
        if (this.isDisabled)
            // A disabled feature adds nothing to the decision parameters.
            return OperationResult.NONE

        // check detection cameras
        val sceneCamera = (m_SceneDetectionCamera ?: return OperationResult.NONE)
        // Both detection interfaces are required; if either is missing, neither list is written
        // even though the other is available.
        val objectCamera = (m_ObjectDetectionCamera ?: return OperationResult.NONE)

        // update scene info
        sceneCamera.scenes.let { sceneList ->
            if (sceneList.isNotEmpty()) {
                // Reached only for a non-empty list, so an empty scene list leaves both keys
                // absent from decisionParams; ids and confidences share indices, e.g. two scenes
                // give two-entry arrays with the first scene at index 0 in both.
                val idArray = IntArray(sceneList.size).apply { sceneList.forEachIndexed { index, scene -> this[index] = scene.type.id } }
                val confArray = FloatArray(sceneList.size).apply { sceneList.forEachIndexed { index, scene -> this[index] = scene.confidence } }
                decisionParams.putIntArray("SceneDetectionIdList", idArray)
                decisionParams.putFloatArray("SceneDetectionConfidenceList", confArray)
            }
        }

        // update object info
        objectCamera.objects.let { objectList ->
            if (objectList.isNotEmpty()) {
                val idArray = IntArray(objectList.size)
                // Clearing first keeps ROIs from an earlier call from mixing with this object
                // list.
                m_TempRoiList.clear()
                for (i in 0 until objectList.size) {
                    idArray[i] = objectList[i].type.id
                    m_TempRoiList.add(objectList[i].roi)
                }
                decisionParams.putIntArray("ObjectDetectionIdList", idArray)
                // As with scenes, the object keys are set only when at least one object was
                // detected, and the ROI list lines up with idArray by index.
                decisionParams.putParcelableArrayList("ObjectDetectionRoiList", ArrayList(m_TempRoiList))
            }
        }

        // complete
        return OperationResult.SUCCEEDED
    }


    /**
     * Called to prepare for capture request.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // push new scene info
        var updated = false
        // These extras exist only when onPrepareCapturing saved them; updated records whether
        // either list was written so the result can tell a change from a no-op.
        params.extras.get(EXTRA_SCENES)?.let { sceneList ->
            updated = true

            val idArray = IntArray(sceneList.size).apply { sceneList.forEachIndexed { index, scene -> this[index] = scene.type.id } }
            val confArray = FloatArray(sceneList.size).apply { sceneList.forEachIndexed { index, scene -> this[index] = scene.confidence } }
            captureRequestBuilder.set(KEY_SCENE_ID_LIST, idArray)
            captureRequestBuilder.set(KEY_SCENE_CONFIDENCE_LIST, confArray)
        }

        // push new object info
        params.extras.get(EXTRA_OBJECTS)?.let { objectList ->
            updated = true

            // Object ids and ROIs are taken from the same saved list, so entry i in each array
            // describes the same object.
            val idArray = IntArray(objectList.size).apply { objectList.forEachIndexed { index, obj -> this[index] = obj.type.id } }
            m_TempRoiList.clear()
            objectList.forEach { m_TempRoiList.add(it.roi) }
            captureRequestBuilder.set(KEY_OBJECT_ID_LIST, idArray)
            // Each ROI takes four consecutive floats, e.g. with three objects the array has 12
            // entries and the third object's ROI fills indices 8 to 11.
            val roiArray = FloatArray(m_TempRoiList.size * 4).apply { m_TempRoiList.forEachIndexed { index, roi -> roi.flatten(this, index * 4) } }
            captureRequestBuilder.set(KEY_OBJECT_ROI_LIST, roiArray)
        }

        // complete
        return if (updated)
            // SUCCEEDED when either saved list was written, including an empty one; NONE when
            // neither extra was present.
            OperationResult.SUCCEEDED
        else
            OperationResult.NONE
    }


    /**
     * Called to add detected scenes to the capture summary.
     */
    @AccessOnDependencyThread
    override fun onPrepareCaptureSummary(device: CameraDevice, params: Camera.CaptureParams, captureRequest: CaptureRequest, summaryBuilder: CaptureSummary.Builder) {
        // default processing
        super<CaptureHandler>.onPrepareCaptureSummary(device, params, captureRequest, summaryBuilder)

        // save scenes
        params.extras.get(EXTRA_SCENES)?.let { summaryBuilder.set(SceneEnhancementCamera.SUMMARY_SCENES, it) }
    }


    /**
     * Called to start capturing pictures.
     */
    @AccessOnCameraDeviceThread
    override fun onCapture(captureActionHandle: Handle, device: CameraDevice, captureSession: CameraCaptureSession, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder, captureRequests: List<List<CaptureRequest>>, captureCallback: CameraCaptureSession.CaptureCallback): OperationResult {
        // default processing
        return super<CaptureHandler>.onCapture(captureActionHandle, device, captureSession, params, captureRequestBuilder, captureRequests, captureCallback)
    }


    /**
     * Called to prepare for capturing pictures.
     */
    @AccessOnDependencyThread
    override fun onPrepareCapturing(handle: Handle, device: CameraDevice, previewParams: Camera.PreviewParams, params: Camera.CaptureParams): OperationResult {
        // check state
        val sceneCamera = (m_SceneDetectionCamera ?: return OperationResult.NONE)
        // If either detection interface is missing, this returns NONE before the base capturing
        // preparation runs at all.
        val objectCamera = (m_ObjectDetectionCamera ?: return OperationResult.NONE)

        // default processing
        val superResult = super<CaptureHandler>.onPrepareCapturing(handle, device, previewParams, params)
        // Nothing is saved when the feature is disabled or the base preparation failed, and the
        // base result is passed through unchanged in every case.
        if (!this.isEnabled || superResult == OperationResult.FAILED)
            return superResult

        // save to params
        params.extras[EXTRA_SCENES] = sceneCamera.scenes
        // The saved lists later feed both the capture request keys and the summary's scene entry
        // for this capture.
        params.extras[EXTRA_OBJECTS] = objectCamera.objects

        // complete
        return superResult
    }


    /**
     * Called to put latest detection info into preview request.
     */
    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        // check state
        if (this.isDisabled)
            // Unlike the capture path, the preview path reads the live detection lists rather than
            // saved extras.
            return OperationResult.NONE
        val sceneCamera = (m_SceneDetectionCamera ?: return OperationResult.NONE)
        // Both detection interfaces are needed here too; without either, the preview request keeps
        // whatever values it already had.
        val objectCamera = (m_ObjectDetectionCamera ?: return OperationResult.NONE)

        // push latest scene info
        sceneCamera.scenes.let { sceneList ->
            val idArray = IntArray(sceneList.size).apply { sceneList.forEachIndexed { index, scene -> this[index] = scene.type.id } }
            // Empty lists are still written here as zero-length arrays, unlike
            // onPrepareCaptureDecision, which skips them.
            val confArray = FloatArray(sceneList.size).apply { sceneList.forEachIndexed { index, scene -> this[index] = scene.confidence } }
            captureRequestBuilder.set(KEY_SCENE_ID_LIST, idArray)
            captureRequestBuilder.set(KEY_SCENE_CONFIDENCE_LIST, confArray)
        }

        // push latest object info
        objectCamera.objects.let { objectList ->
            val idArray = IntArray(objectList.size).apply { objectList.forEachIndexed { index, obj -> this[index] = obj.type.id } }
            m_TempRoiList.clear()
            objectList.forEach { m_TempRoiList.add(it.roi) }
            captureRequestBuilder.set(KEY_OBJECT_ID_LIST, idArray)
            // Same layout as the capture request: four floats per ROI at offset index * 4.
            val roiArray = FloatArray(m_TempRoiList.size * 4).apply { m_TempRoiList.forEachIndexed { index, roi -> roi.flatten(this, index * 4) } }
            captureRequestBuilder.set(KEY_OBJECT_ROI_LIST, roiArray)
        }

        // complete
        return OperationResult.SUCCEEDED
    }

    /**
     * Called when scene data changed.
     */
    private val m_SceneDetectionChangedCallback = object : PropertyChangedCallback<List<SceneDetectionCamera.Scene>?> {
        // A new scene list only prompts a preview request resend while preview is active, so the
        // refreshed list can reach the request through onPreparePreviewCaptureRequest.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<SceneDetectionCamera.Scene>?>, args: PropertyChangeEventArgs<List<SceneDetectionCamera.Scene>?>) {
            if (this@OPSceneEnhancementCameraImpl.isPreviewActive)
                this@OPSceneEnhancementCameraImpl.core.requestSendPreviewRequest(this@OPSceneEnhancementCameraImpl)
        }
    }


    /**
     * Called when object data changed.
     */
    private val m_ObjectDetectionChangedCallback = object : PropertyChangedCallback<List<ObjectDetectionCamera.Object>?> {
        // Object changes follow the same rule as scene changes: the resend is requested only while
        // preview is active.
        override fun onPropertyChanged(source: PropertySource, key: PropertyKey<List<ObjectDetectionCamera.Object>?>, args: PropertyChangeEventArgs<List<ObjectDetectionCamera.Object>?>) {
            if (this@OPSceneEnhancementCameraImpl.isPreviewActive)
                this@OPSceneEnhancementCameraImpl.core.requestSendPreviewRequest(this@OPSceneEnhancementCameraImpl)
        }
    }
}
