/*
 * Hosts a VideoResolutionSelectorFragment where the user picks back-camera, front-camera and
 * slow-motion video resolutions. The caller configures it through the intent extras whose keys are
 * in the companion object. Leaving via back returns each valid selection as an extra on the
 * result. Pausing writes each valid selection to CameraSettings, under the preference name and
 * settings key the intent supplied. Both paths read the same three fragment properties and handle
 * each one on its own, so one invalid selection does not block the others.
 */
package com.ixlalor.camera.settings

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.Toolbar
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.camera.CameraSettings
import com.ixlalor.camera.R
import com.ixlalor.camera.resolution.Resolution

class VideoResolutionSelectorActivity : AbstractSettingsActivity() {

    /**
     * Of these keys, this class writes only the three resolution keys, as result extras. It reads
     * only the title, the three preference keys and the three settings-key keys from the incoming
     * intent.
     */
    companion object {
        /**
         * Resolution value.
         */
        const val EXTRA_BACK_VIDEO_RESOLUTION = "backVideoResolution"
        /**
         * Resolution value.
         */
        const val EXTRA_FRONT_VIDEO_RESOLUTION = "frontVideoResolution"
        /**
         * Resolution value.
         */
        const val EXTRA_SLOW_MOTION_RESOLUTION = "slowMotionResolution"
        const val EXTRA_IS_VIDEO_HDR_ENABLED = "isVideoHdrEnabled"
        const val EXTRA_IS_VIDEO_HDR_SUPPORTED = "isVideoHdrSupported"
        const val EXTRA_BACK_VIDEO_RESOLUTION_LIST = "backVideoResolutionList"
        const val EXTRA_FRONT_VIDEO_RESOLUTION_LIST = "frontVideoResolutionList"
        const val EXTRA_SLOW_MOTION_RESOLUTION_LIST = "slowMotionResolutionList"
        /**
         * String value.
         */
        const val EXTRA_BACK_VIDEO_PREFERENCE = "backVideoPreference"
        /**
         * String value.
         */
        const val EXTRA_FRONT_VIDEO_PREFERENCE = "frontVideoPreference"
        /**
         * String value.
         */
        const val EXTRA_SLOW_MOTION_PREFERENCE = "slowMotionPreference"
        /**
         * String value.
         */
        const val EXTRA_BACK_VIDEO_RESOLUTION_SETTINGS_KEY = "backVideoResolutionSettingsKey"
        /**
         * String value.
         */
        const val EXTRA_FRONT_VIDEO_RESOLUTION_SETTINGS_KEY = "frontVideoResolutionSettingsKey"
        /**
         * String value.
         */
        const val EXTRA_SLOW_MOTION_RESOLUTION_SETTINGS_KEY = "slowMotionResolutionSettingsKey"
        const val EXTRA_IS_VIDEO_SUPER_STABLE_ENABLED = "isVideoSuperStableEnabled"
        const val EXTRA_CAMERA_LENS_FACING = "cameraLensFacing"
        const val EXTRA_VIDEO_CAPTURE_MODE = "videoCaptureMode"
        /**
         * String value.
         */
        const val EXTRA_TITLE = "title"
        const val EXTRA_ENCODING_BITRATE_LIST = "encodingBitRateList"
        const val EXTRA_SLOW_MOTION_ENCODING_BITRATE_LIST = "SlowMotionEncodingBitRateList"
    }


    // Called when user tries to leave.
    @AccessOnDependencyThread
    override fun onBackPressed() {
        // Get selected resolution and return it if it is valid
        val selectedResolution = (this.settingsFragment as? VideoResolutionSelectorFragment)?.selectedResolution ?: Resolution.INVALID
        // If the fragment is missing or of another type, all three values fall back to
        // Resolution.INVALID, so the result becomes RESULT_CANCELED.
        val selectedFrontResolution = (this.settingsFragment as? VideoResolutionSelectorFragment)?.selectedFrontResolution ?: Resolution.INVALID
        val selectedSlowMotionResolution = (this.settingsFragment as? VideoResolutionSelectorFragment)?.selectedSlowMotionResolution ?: Resolution.INVALID
        // The result is cancelled only when none of the back, front and slow-motion selections is
        // valid.
        if (!selectedResolution.isValid && !selectedFrontResolution.isValid && !selectedSlowMotionResolution.isValid)
            // One valid selection is enough for RESULT_OK. For example, if only the front
            // selection is valid, the result carries only EXTRA_FRONT_VIDEO_RESOLUTION and the
            // caller sees no back or slow-motion key.
            this.setResult(Activity.RESULT_CANCELED)
        else {
            val intent = Intent()
            if (selectedResolution.isValid)
                intent.putExtra(EXTRA_BACK_VIDEO_RESOLUTION, selectedResolution)
            if (selectedFrontResolution.isValid)
                intent.putExtra(EXTRA_FRONT_VIDEO_RESOLUTION, selectedFrontResolution)
            if (selectedSlowMotionResolution.isValid)
                intent.putExtra(EXTRA_SLOW_MOTION_RESOLUTION, selectedSlowMotionResolution)
            this.setResult(Activity.RESULT_OK, intent)
        }
        // setResult must run before the superclass handles back, so the result is in place when
        // the activity finishes.
        super.onBackPressed()
    }


    // Called to create settings fragment.
    @AccessOnDependencyThread
    override fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment =
            VideoResolutionSelectorFragment()


    // Called to setup toolbar.
    @AccessOnDependencyThread
    override fun onSetupToolbar(toolbar: Toolbar, settingsFragment: AbstractSettingsFragment) {
        super.onSetupToolbar(toolbar, settingsFragment)
        // A caller-supplied EXTRA_TITLE replaces the default title. If the intent is null or lacks
        // the extra, the settings_video_resolution string is used.
        toolbar.title = this.intent?.getStringExtra(EXTRA_TITLE) ?: this.getString(R.string.settings_video_resolution)
    }

    @AccessOnDependencyThread
    override fun onPause(){
        // Writing before super.onPause stores the selections whenever the screen is paused, even
        // if the user never presses back.
        persistResolutionSettings()
        super.onPause()
    }

    // Persist the latest resolution settings for front, back and slow motion video via CameraSettings.set()
    @AccessOnDependencyThread
    private fun persistResolutionSettings(){
        // Nothing is stored without the selector fragment, an intent and its extras bundle.
        val selectorFragment = this.settingsFragment  as? VideoResolutionSelectorFragment ?: return
        val intent = this.intent ?: return
        val extra = intent.extras ?: return
        // Storing needs a valid selection plus both keys for that camera: the preference name that
        // opens the CameraSettings and the key the flattened resolution is written under. If
        // either key is absent, that camera is skipped.
        if(selectorFragment.selectedFrontResolution.isValid && extra.containsKey(EXTRA_FRONT_VIDEO_PREFERENCE)
                && extra.containsKey(EXTRA_FRONT_VIDEO_RESOLUTION_SETTINGS_KEY)) {
            CameraSettings(this, extra.getString(EXTRA_FRONT_VIDEO_PREFERENCE)).set(intent.getStringExtra(
                    EXTRA_FRONT_VIDEO_RESOLUTION_SETTINGS_KEY),selectorFragment.selectedFrontResolution.flattenToString())
        }
        // The back-camera selection uses the same three conditions as the front camera.
        if(selectorFragment.selectedResolution.isValid && extra.containsKey(EXTRA_BACK_VIDEO_PREFERENCE)
                && extra.containsKey(EXTRA_BACK_VIDEO_RESOLUTION_SETTINGS_KEY)) {
            CameraSettings(this, extra.getString(EXTRA_BACK_VIDEO_PREFERENCE)).set(intent.getStringExtra(
                    EXTRA_BACK_VIDEO_RESOLUTION_SETTINGS_KEY),selectorFragment.selectedResolution.flattenToString())
        }
        // The slow-motion selection is stored in the same way, under its own preference name and
        // key.
        if(selectorFragment.selectedSlowMotionResolution.isValid && extra.containsKey(EXTRA_SLOW_MOTION_PREFERENCE)
                && extra.containsKey(EXTRA_SLOW_MOTION_RESOLUTION_SETTINGS_KEY)) {
            CameraSettings(this, extra.getString(EXTRA_SLOW_MOTION_PREFERENCE)).set(intent.getStringExtra(
                    EXTRA_SLOW_MOTION_RESOLUTION_SETTINGS_KEY),selectorFragment.selectedSlowMotionResolution.flattenToString())
        }
    }
}
