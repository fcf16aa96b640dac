/*
 * Records changes in the photo capture mode's automatic feature switches into a shared
 * CaptureEventTracker. When the component search hands over a CaptureModeManager, the callback
 * finds its PhotoCaptureMode and registers two event handlers, one for the automatic switch to the
 * wide camera and one for the switch to macro. Each handler copies the event's on and manual-off
 * flags into the tracker and clears the matching saved flag whenever a value changes.
 */
package com.ixlalor.camera

import com.ixlalor.base.EventHandler
import com.ixlalor.base.EventKey
import com.ixlalor.base.EventSource
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.capturemode.CaptureModeManager
import com.ixlalor.camera.capturemode.PhotoCaptureMode
import com.ixlalor.camera.next.hardware.SceneDetectionCamera

class CaptureModeAutoFeatureCallback(private val tracker: CaptureEventTracker) : ComponentSearchCallback<Any> {
    override fun onComponentFound(component: Any) {
        // The component is cast without a check, so the search must only deliver a
        // CaptureModeManager or the cast throws.
        val managerCaptureModes = (component as CaptureModeManager).get(CaptureModeManager.PROP_CAPTURE_MODES)
        var photoCaptureMode: PhotoCaptureMode? = null
        if (managerCaptureModes != null) {
            // Only the first PhotoCaptureMode in the list gets handlers; any later ones are
            // ignored.
            for (captureMode in managerCaptureModes) {
                if (captureMode is PhotoCaptureMode) {
                    photoCaptureMode = captureMode
                    break
                }
            }
        }

        // If the property is null or holds no PhotoCaptureMode, no handlers are added and the
        // tracker is never updated from here.
        if (photoCaptureMode != null) {
            photoCaptureMode.addHandler(PhotoCaptureMode.EVENT_AUTO_SWITCHED_TO_WIDE_CAMERA, object : EventHandler<PhotoCaptureMode.AutoFeatureEventArgs> {
                override fun onEventReceived(source: EventSource, key: EventKey<PhotoCaptureMode.AutoFeatureEventArgs>, args: PhotoCaptureMode.AutoFeatureEventArgs) {
                    // Saved flags are cleared only when a value actually changes, so repeated
                    // identical events leave them as they are.
                    if (tracker.autoFrontUWOn != args.autoOn) {
                        tracker.autoFrontUWOn = args.autoOn
                        tracker.autoFrontUWOnSaved = false
                    }
                    if (tracker.autoFrontUWOffManually != args.manualTurnOff) {
                        tracker.autoFrontUWOffManually = args.manualTurnOff
                        tracker.autoFrontUWOnSaved = false
                    }
                }
            })

            photoCaptureMode.addHandler(PhotoCaptureMode.EVENT_AUTO_SWITCHED_TO_MACRO, object : EventHandler<PhotoCaptureMode.AutoFeatureEventArgs> {
                override fun onEventReceived(source: EventSource, key: EventKey<PhotoCaptureMode.AutoFeatureEventArgs>, args: PhotoCaptureMode.AutoFeatureEventArgs) {
                    if (tracker.autoMacroOn != args.autoOn) {
                        tracker.autoMacroOn = args.autoOn
                        tracker.autoMacroSaved = false
                    }
                    if (tracker.autoMacroOffManually != args.manualTurnOff) {
                        tracker.autoMacroOffManually = args.manualTurnOff
                        // The scene type is stored only when the manual-off flag changes; a null
                        // scene type is stored as NONE.
                        tracker.autoMacroOffSceneType = args.sceneType ?: SceneDetectionCamera.SceneType.NONE
                        tracker.autoMacroSaved = false
                    }
                }
            })
        }
    }
}
