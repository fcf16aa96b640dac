package com.ixlalor.camera.settings

import android.content.Intent
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread

/**
 * Activity of more capture mode to be selected for custom mode.
 */
class OtherCustomModesActivity: AbstractSettingsActivity() {

    // Companion objects.
    companion object {
        /**
         * Param string array of other capture mode id.
         */
        const val EXTRA_OTHER_CAPTURE_MODE_ID_LIST = "OtherCaptureModeIdList"

        /**
         * Result string array of selected capture mode id.
         */
        const val EXTRA_SELECTED_CAPTURE_MODE_ID_LIST = "SelectedCaptureModeIdList"
    }

    @AccessOnDependencyThread
    override fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment {
        val fragment = OtherCustomModesFragment()
        // A missing extra passes null, which leaves the fragment with no modes to list.
        val paramIds = intent.extras?.getStringArray(EXTRA_OTHER_CAPTURE_MODE_ID_LIST)
        fragment.arguments = Bundle().also {
            // The activity extra key and the fragment argument key differ, so the value is copied
            // across by hand.
            it.putStringArray(OtherCustomModesFragment.ARG_OTHER_CAPTURE_MODE_ID_LIST, paramIds)
        }
        return fragment
    }
}
