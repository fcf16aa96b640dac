/*
 * Reacts to a change in a boolean macro-suggestion property by switching the photo mode between
 * macro and the QuickSnapshotCamera feature. It acts only when auto macro is enabled and the zoom
 * is at 1x. A true value turns macro on if it is off, and a false value turns it off if it is on.
 * Both directions collapse the primary action panel's sub-panel, swap the features, invalidate the
 * camera and raise EVENT_AUTO_SWITCHED_TO_MACRO. With a multi-lens macro camera the change is
 * applied directly; otherwise the same steps run inside suspendCameraPreview.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.PropertyChangeEventArgs
import com.ixlalor.base.PropertyChangedCallback
import com.ixlalor.base.PropertyKey
import com.ixlalor.base.PropertySource
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.next.hardware.OperationResult
import com.ixlalor.camera.next.hardware.QuickSnapshotCamera
import com.ixlalor.camera.next.hardware.SceneDetectionCamera
import com.ixlalor.camera.next.hardware.isMultiLenses
import com.ixlalor.camera.next.hardware.scenes
import com.ixlalor.camera.ui.zoom

class MacroSuggestionChangedCallback(private val mode: PhotoCaptureMode) : PropertyChangedCallback<Boolean> {

    override fun onPropertyChanged(source: PropertySource, key: PropertyKey<Boolean>, args: PropertyChangeEventArgs<Boolean>) {

        // check enable and zoom factor
        if (!mode.isAutoMacroEnabled) {
            return
        }
        val zoomAdapter = mode.zoomControl?.zoomAdapter
        // A missing zoom adapter counts as a macro zoom factor, so no switch happens. A zoom of
        // 1.00005 lies within 0.0001 of 1 and lets the switch go ahead, while 1.5 blocks it.
        val isMacroZoomFactor = if (zoomAdapter != null) {
            !zoomAdapter.zoom.isCloseTo(1.0f, 0.0001f)
        } else {
            true
        }
        if (isMacroZoomFactor) {
            return
        }
        // The enabled-state check makes a repeated true while macro is already on, or a repeated
        // false while it is already off, do nothing.
        if (args.newValue && !mode.isSimpleFeatureCameraEnabled(mode.macroCamera)) {
            mode.primaryActionPanel?.collapseSubPanel(true, 1)
            if (mode.macroCamera?.isMultiLenses == true) { // it not need reset preview
                mode.disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
                mode.disableFullSizePicture()
                mode.enableMacro()
                mode.invalidateCamera()
                mode.raise(PhotoCaptureMode.EVENT_AUTO_SWITCHED_TO_MACRO,
                        PhotoCaptureMode.AutoFeatureEventArgs())
            } else {
                mode.onePlusCamera.suspendCameraPreview {
                    mode.disableSimpleFeatureCamera(QuickSnapshotCamera::class.java)
                    mode.disableFullSizePicture()
                    mode.enableMacro()
                    mode.invalidateCamera()
                    mode.raise(PhotoCaptureMode.EVENT_AUTO_SWITCHED_TO_MACRO,
                            PhotoCaptureMode.AutoFeatureEventArgs())
                    OperationResult.SUCCEEDED
                }
            }
        } else if (!args.newValue && mode.isSimpleFeatureCameraEnabled(mode.macroCamera)) {
            // Picks the first detected scene whose type is not NONE so the revert event can report
            // it; with no such scene the event args carry only false.
            val scene = mode.camera?.asInterface(SceneDetectionCamera::class.java)?.scenes?.firstOrNull { scene -> scene.type != SceneDetectionCamera.SceneType.NONE }
            val eventArgs = scene?.let { PhotoCaptureMode.AutoFeatureEventArgs(false, sceneType = it.type) }
                    ?: PhotoCaptureMode.AutoFeatureEventArgs(false)
            mode.primaryActionPanel?.collapseSubPanel(true, 1)
            if (mode.macroCamera?.isMultiLenses == true) { // it not need reset preview
                mode.disableMacro()
                mode.enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
                mode.invalidateCamera()
                mode.raise(PhotoCaptureMode.EVENT_AUTO_SWITCHED_TO_MACRO, eventArgs)
            } else {
                mode.onePlusCamera.suspendCameraPreview {
                    mode.disableMacro()
                    mode.enableSimpleFeatureCamera(QuickSnapshotCamera::class.java, 0)
                    mode.invalidateCamera()
                    mode.raise(PhotoCaptureMode.EVENT_AUTO_SWITCHED_TO_MACRO, eventArgs)
                    OperationResult.SUCCEEDED
                }
            }
        }
    }
}
