/*
 * Settings activity for custom modes: it creates CustomModesFragment and copies the built-in
 * capture mode ID array from the launch Intent into the fragment's arguments.
 */
package com.ixlalor.camera.settings

import android.content.Intent
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread

class CustomModesActivity: AbstractSettingsActivity() {
    companion object {
        // extra id
        const val EXTRA_BUILT_IN_CAPTURE_MODE_ID_LIST = "builtInCaptureModeIdList"
    }

    /**
     * Overridden to true, opting this activity into the base class's touch-event dispatch.
     */
    @AccessOnDependencyThread
    override var isDispatchTouchEventListenerEnabled = true

    @AccessOnDependencyThread
    override fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment {
        val fragment = CustomModesFragment()
        // Null when the extra is absent; the null is then stored under the same key, so the
        // fragment must handle a missing list.
        val builtInCaptureModeIdList = intent.extras?.getStringArray(EXTRA_BUILT_IN_CAPTURE_MODE_ID_LIST)
        fragment.arguments = Bundle().apply {
            putStringArray(EXTRA_BUILT_IN_CAPTURE_MODE_ID_LIST, builtInCaptureModeIdList)
        }
        return fragment
    }

}
