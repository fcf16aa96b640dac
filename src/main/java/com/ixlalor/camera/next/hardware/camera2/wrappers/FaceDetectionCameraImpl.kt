/*
 * Adds Camera2 face detection as a switchable feature: while it is enabled, every preview and
 * still capture request asks for the best supported face detect mode, and each preview result is
 * turned into a list of faces normalized to the current crop region and published through
 * PROP_FACES. Enabling and disabling ask the core for a new preview request so the mode change
 * reaches the device. Face lists are recycled through freeFaceLists instead of being allocated per
 * frame. The clearFacesOperation empties the published faces when a frame has none, when preview
 * resources are released, or once results with faces stop arriving for TIMEOUT_CLEAR_FACES
 * milliseconds.
 */
package com.ixlalor.camera.next.hardware.camera2.wrappers

import android.graphics.Rect
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.CaptureResult
import android.hardware.camera2.TotalCaptureResult

import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.next.hardware.AbstractCameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.Camera
import com.ixlalor.camera.next.hardware.CameraInterfaceBuilder
import com.ixlalor.camera.next.hardware.FaceDetectionCamera
import com.ixlalor.camera.next.hardware.NormalizedROI
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.faces
import com.ixlalor.camera.next.hardware.isDisabled
import com.ixlalor.camera.next.hardware.camera2.Camera2
import com.ixlalor.camera.next.hardware.camera2.CaptureRequestBuilder
import com.ixlalor.camera.next.hardware.camera2.newCaptureResultKey
import com.ixlalor.threading.UniqueDispatcherOperation
import com.ixlalor.util.AspectRatio
import com.ixlalor.util.SizeUtils

import java.util.ArrayDeque
import java.util.ArrayList
import java.util.Arrays

/**
 * supportedModes is the device's list of available face detect modes, checked by
 * prepareCaptureRequest to pick FULL or SIMPLE.
 */
class FaceDetectionCameraImpl private constructor(camera: Camera2, private val supportedModes: IntArray) : AbstractSimpleFeatureCamera(camera, "FaceDetection"), CaptureHandler, FaceDetectionCamera, PreviewCaptureHandler {

    // Called when unbinding from camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onUnbind(wrappedCamera: Camera2) {
        super<AbstractSimpleFeatureCamera>.onUnbind(wrappedCamera)
    }


    // Called when binding to camera, through the wrapper base class.
    @AccessOnDependencyThread
    override fun onBind(wrappedCamera: Camera2) {
        super<AbstractSimpleFeatureCamera>.onBind(wrappedCamera)
    }

    /**
     * Pool of emptied face lists; a list enters when it stops being published and leaves when a
     * new result is built, so steady preview reuses the same few lists.
     */
    private var freeFaceLists = ArrayDeque<MutableList<FaceDetectionCamera.Face>>(10)
    /**
     * Scratch rect rewritten on every preview result with the crop region used to normalize face
     * bounds.
     */
    private val tempCropRegion = Rect()

    /**
     * Invoked directly when faces vanish and rescheduled after each frame with raw faces, so
     * published faces go away once results stop reporting them.
     */
    private val clearFacesOperation = UniqueDispatcherOperation(this) {
        clearFaces()
    }

    class Builder : AbstractCameraInterfaceBuilder<FaceDetectionCameraImpl>(FaceDetectionCameraImpl::class.java, CameraInterfaceBuilder.CreationPolicy.BEFORE_STARTING_PREVIEW) {
        override fun build(camera: Camera): FaceDetectionCameraImpl? {
            if (camera !is Camera2) {
                return null
            }

            // Without this characteristic the device reports no face detection, and no wrapper is
            // built.
            val supportedModes = (camera as Camera2).characteristics[CameraCharacteristics.STATISTICS_INFO_AVAILABLE_FACE_DETECT_MODES]
                    ?: return null
            // The Camera2 mode list always includes OFF, so one entry means no usable detect mode.
            if (supportedModes.size <= 1) {
                return null
            }

            return FaceDetectionCameraImpl(camera, supportedModes)
        }
    }

    @ThreadSafe
    override val canEnableWhenPreviewActive: Boolean = true

    @AccessOnDependencyThread
    override fun onCheckSupportingState(): Boolean {
        return true
    }

    @AccessOnDependencyThread
    private fun clearFaces() {
        val faces = faces
        if (faces.isNotEmpty()) {
            if (FaceDetectionCamera.FEATURE_DUMP_FACES.isTrue)
                Log.d(TAG, "clearFaces() - Clear faces")
            // The empty list is published before the old one is cleared and pooled, so a pooled
            // list is never still the published value.
            setReadOnly(FaceDetectionCamera.PROP_FACES, FaceDetectionCamera.EMPTY_FACES)
            (faces as? MutableList)?.also {
                it.clear()
                freeFaceLists.addLast(it)
            }
        }
    }

    @AccessOnDependencyThread
    override fun onDisabling() {
        // The next preview request goes through prepareCaptureRequest, which writes the OFF mode
        // while disabled.
        core.requestSendPreviewRequest(this)
        setReadOnly(FaceDetectionCamera.PROP_FACES, FaceDetectionCamera.EMPTY_FACES)
        super.onDisabling()
    }

    @AccessOnDependencyThread
    override fun onEnabling(): OperationResult {
        core.requestSendPreviewRequest(this)
        return super.onEnabling()
    }

    @AccessOnDependencyThread
    override fun onPrepareCaptureRequest(device: CameraDevice, params: Camera.CaptureParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        prepareCaptureRequest(captureRequestBuilder)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreparePreviewCaptureRequest(device: CameraDevice, params: Camera.PreviewParams, captureRequestBuilder: CaptureRequestBuilder): OperationResult {
        prepareCaptureRequest(captureRequestBuilder)
        return OperationResult.SUCCEEDED
    }

    @AccessOnDependencyThread
    override fun onPreviewCaptureCompleted(params: Camera.PreviewParams, request: CaptureRequest, result: TotalCaptureResult, state: Camera.Extras) {
        if (isDisabled) {
            return
        }

        val faceRects = result[KEY_FACE_RECTANGLES]
        val faceScores = result[KEY_FACE_SCORES]
        // Faces are read only when both raw rectangle and score results are present and non-empty;
        // otherwise the frame counts as having no faces.
        val faces: Array<android.hardware.camera2.params.Face> = if (faceRects?.isNotEmpty() == true && faceScores?.isNotEmpty() == true) {
            result[CaptureResult.STATISTICS_FACES] ?: emptyArray()
        } else {
            emptyArray()
        }
        if (faces.isEmpty()) {
            clearFacesOperation.invoke()
            return
        }

        // Despite its name, this holds the frame's crop region, the reference that face bounds are
        // normalized against.
        val activeArraySize = result[CaptureResult.SCALER_CROP_REGION]
        if (activeArraySize == null) {
            if (FaceDetectionCamera.FEATURE_DUMP_FACES.isTrue)
                Log.e(TAG, "onPreviewCaptureCompleted() - No crop region")
            return
        }
        val previewSize = params.size
        if (previewSize == null) {
            if (FaceDetectionCamera.FEATURE_DUMP_FACES.isTrue)
                Log.e(TAG, "onPreviewCaptureCompleted() - No preview size")
            return
        }
        if (activeArraySize.isEmpty()) {
            if (FaceDetectionCamera.FEATURE_DUMP_FACES.isTrue)
                Log.e(TAG, "onPreviewCaptureCompleted() - Empty crop region")
            return
        }

        val previewRatio = AspectRatio.get(previewSize)
        // When ratios differ, the region is derived by SizeUtils from the preview size; e.g.
        // 1920x1080 preview with a 4000x3000 crop goes here, while 1600x1200 with 4000x3000 (both
        // 4:3) copies the crop as is.
        if (previewRatio != AspectRatio.get(activeArraySize.width(), activeArraySize.height())) {
            SizeUtils.getRatioStretchedBounds(previewSize.width, previewSize.height, activeArraySize, false, tempCropRegion)
        } else {
            tempCropRegion.set(activeArraySize)
        }
        // Takes a pooled list when one exists, else allocates a new one.
        val newFaces = freeFaceLists.pollFirst() ?: ArrayList(10)
        for (face in faces) {
            // Faces with empty bounds are dropped; if all are dropped, the empty list is handled
            // below.
            if (face.bounds.isEmpty) {
                continue
            }
            // Camera2 reports -1 when face ids are unsupported, as in SIMPLE mode.
            val faceId = if (face.id >= 0) face.id.toString() else "Invalid"
            newFaces.add(FaceDetectionCamera.Face(faceId, NormalizedROI(tempCropRegion, face.bounds)))
        }
        if(FaceDetectionCamera.FEATURE_DUMP_FACES.isTrue) {
            if (newFaces.isNotEmpty()) {
                Log.d(TAG, "onPreviewCaptureCompleted() - Faces: ${newFaces}; Raw faces: ${Arrays.toString(faces)}")
            } else {
                Log.w(TAG, "onPreviewCaptureCompleted() - Invalid faces: ${Arrays.toString(faces)}")
            }
        }
        // Pushes the pending clear back each time raw faces arrive.
        clearFacesOperation.reschedule(TIMEOUT_CLEAR_FACES)
        if (newFaces.isNotEmpty()) {
            // The old list is captured before replacement so it can be cleared and pooled
            // afterwards.
            val oldFaces = faces()
            setReadOnly(FaceDetectionCamera.PROP_FACES, newFaces)
            (oldFaces as? MutableList)?.let {
                it.clear()
                freeFaceLists.addLast(it)
            }
        } else {
            // Nothing usable was found, so the unused list goes back to the pool and the published
            // faces are cleared.
            freeFaceLists.addLast(newFaces)
            clearFacesOperation.invoke()
        }
    }

    // Current face list of this camera, read through the FaceDetectionCamera extension.
    private fun faces(): List<FaceDetectionCamera.Face> = (this as FaceDetectionCamera).faces

    @AccessOnDependencyThread
    override fun onReleasePreviewResources(params: Camera.PreviewParams) {
        // Faces from a preview that is going away are cleared before the base class releases its
        // resources.
        clearFacesOperation.invoke()
        super.onReleasePreviewResources(params)
    }

    @AccessOnDependencyThread
    private fun prepareCaptureRequest(requestBuilder: CaptureRequestBuilder) {
        // FULL is preferred over SIMPLE; a disabled feature always writes OFF.
        val mode = when {
            isDisabled -> CaptureRequest.STATISTICS_FACE_DETECT_MODE_OFF
            supportedModes.contains(CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL) -> CaptureRequest.STATISTICS_FACE_DETECT_MODE_FULL
            supportedModes.contains(CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE) -> CaptureRequest.STATISTICS_FACE_DETECT_MODE_SIMPLE
            else -> {
                Log.w(TAG, "prepareCaptureRequest() - No face detection mode supported")
                // With neither mode supported, the request is left without a face detect mode.
                return
            }
        }
        // The boxed Integer class is passed because the request key holds an object type.
        requestBuilder.set(CaptureRequest.STATISTICS_FACE_DETECT_MODE, Int::class.javaObjectType, mode)
    }

    companion object {
        /**
         * Raw result keys looked up by name; they are only used to check that face rectangles and
         * scores were reported.
         */
        private val KEY_FACE_RECTANGLES = newCaptureResultKey("android.statistics.faceRectangles", Array<Rect>::class.java)
        private val KEY_FACE_SCORES = newCaptureResultKey("android.statistics.faceScores", ByteArray::class.java)
        // Constants
        private const val TIMEOUT_CLEAR_FACES: Long = 500
    }
}
