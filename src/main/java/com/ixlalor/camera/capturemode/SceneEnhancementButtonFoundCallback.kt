/*
 * Once the floating button UI is found, registers a click handler that toggles
 * SceneEnhancementCamera on the photo mode and saves the result to settings. The click is ignored
 * unless the mode is entering or entered, smart scene recognition is on (true when the setting is
 * unset), and the macro camera is not enabled.
 */
package com.ixlalor.camera.capturemode

import com.ixlalor.base.EventHandler
import com.ixlalor.base.component.ComponentSearchCallback
import com.ixlalor.camera.next.hardware.SceneEnhancementCamera
import com.ixlalor.camera.next.hardware.isEnabled
import com.ixlalor.camera.ui.FloatingButtonUI

/**
 * Callback for scene enhancement button found in floating button UI.
 */
internal class SceneEnhancementButtonFoundCallback(private val mode: PhotoCaptureMode) : ComponentSearchCallback<FloatingButtonUI> {
    override fun onComponentFound(component: FloatingButtonUI) {
        component.addHandler(FloatingButtonUI.EVENT_SCENE_ENHANCEMENT_BUTTON_CLICKED, EventHandler { _, _, _ ->
            if (!mode.isEnteringOrEntered)
                return@EventHandler
            if (!mode.settings.getBoolean(mode.settingsKeyIsSmartSceneRecognitionEnabled, true))
                return@EventHandler
            if (mode.macroCamera?.isEnabled == true)
                return@EventHandler
            // Each accepted click flips the feature, so enabled becomes disabled and disabled
            // becomes enabled, with 0 passed when enabling.
            if (mode.isSimpleFeatureCameraEnabled(SceneEnhancementCamera::class.java))
                mode.disableSimpleFeatureCamera(SceneEnhancementCamera::class.java)
            else
                mode.enableSimpleFeatureCamera(SceneEnhancementCamera::class.java, 0)
            // Stores the state read back after toggling, so the saved value reflects what the
            // camera now has.
            mode.settings.set("PhotoCaptureMode.IsSceneEnhancementDisabled", !mode.isSimpleFeatureCameraEnabled(SceneEnhancementCamera::class.java))
        })
    }
}
