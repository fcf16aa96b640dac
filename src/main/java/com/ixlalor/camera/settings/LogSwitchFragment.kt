/*
 * Shows switches under the Camera category, each checked from the Feature created from its key.
 * When apply is called, it writes the stored switch values back to those Features; the hosting
 * activity calls apply on pause.
 */
package com.ixlalor.camera.settings

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.verifyAccess
import com.ixlalor.camera.R
import com.ixlalor.util.Feature

/**
 * Log switch settings.
 */
class LogSwitchFragment: AbstractSettingsFragment(R.xml.settings_log_switch) {

    /**
     * Set in onPreferenceLoaded; while it is null, apply does nothing.
     */
    var cameraCategory: PreferenceCategory? = null


    @AccessOnDependencyThread
    fun apply() {
        verifyAccess()
        cameraCategory?.apply {
            val preferences = this.sharedPreferences
            var i = 0
            val count = this.preferenceCount
            while (i < count) {
                val preference = this.getPreference(i)
                val key = preference.key
                val feature = Feature.create(key)
                // A key with no stored boolean sets its Feature to false.
                feature.set(preferences.getBoolean(key, false))
                i += 1
            }
        }
    }

    @AccessOnDependencyThread
    override fun onPreferenceLoaded(preferenceScreen: PreferenceScreen) {
        super.onPreferenceLoaded(preferenceScreen)
        val preference = preferenceScreen.findPreference<Preference>("Camera")
        (preference as? PreferenceCategory)?.let {
            for (i in 0 until it.preferenceCount) {
                // Entries that are not switches are skipped here, though apply reads every entry
                // in the category.
                val switchPrefernece = (it.getPreference(i) as? SwitchPreference)
                switchPrefernece?.let {
                    val key = it.key
                    val feature = Feature.create(key)
                    it.isChecked = feature.isTrue
                }
            }
        }
        this.cameraCategory = (preference as? PreferenceCategory)
    }

    @get:ThreadSafe
    override val title: String
        get() = "Log switch"
}
