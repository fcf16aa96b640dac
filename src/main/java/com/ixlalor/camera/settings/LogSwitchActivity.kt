/*
 * Hosts LogSwitchFragment and applies its switch states through LogSwitchFragment.apply when a
 * fragment is replaced and whenever the activity pauses.
 */
package com.ixlalor.camera.settings

import android.content.Intent
import android.os.Bundle
import com.ixlalor.base.AccessOnDependencyThread

/**
 * Log switch settings activity.
 */
class LogSwitchActivity : AbstractSettingsActivity() {

    // Private members
    private var fragment: LogSwitchFragment? = null


    @AccessOnDependencyThread
    override fun onCreateSettingsFragment(savedInstanceState: Bundle?, intent: Intent): AbstractSettingsFragment {
        val fragment = LogSwitchFragment()
        // Applies the previous fragment, if any, before it is dropped.
        this.fragment?.apply()
        this.fragment = fragment
        return fragment
    }

    @AccessOnDependencyThread
    override fun onPause() {
        this.fragment?.apply()
        super.onPause()
    }
}
