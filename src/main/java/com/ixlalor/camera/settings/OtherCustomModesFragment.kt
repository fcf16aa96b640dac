/*
 * Lets the user pick extra capture modes from the ids passed in the fragment arguments, and
 * reports the picks as the activity result. onAttach turns each id into a display name.
 * onPreferenceLoaded then adds one non-persistent checkbox per name, and every click rebuilds the
 * result intent from the checked boxes. otherModeIds, otherModeNames and preferences are kept
 * index-aligned, so entry i in each belongs to the same mode.
 */
package com.ixlalor.camera.settings

import android.app.Activity
import android.content.Context
import android.content.Intent
import androidx.preference.CheckBoxPreference
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.R

/**
 * Other custom modes fragment.
 */
class OtherCustomModesFragment : AbstractSettingsFragment(R.xml.settings_other_custom_modes) {

    // Companion objects.
    companion object {
        // Private constants.
        private val TAG = OtherCustomModesFragment::class.java.simpleName

        /**
         * Argument id for array of other capture mode id.
         */
        const val ARG_OTHER_CAPTURE_MODE_ID_LIST = "otherCaptureModeIdList"
    }

    // Private members.
    private val otherModeIds = ArrayList<String>()
    /**
     * Parallel to otherModeIds; filled in onAttach.
     */
    private val otherModeNames = ArrayList<String>()
    /**
     * Checkboxes in the same order as otherModeIds, read by updateResult.
     */
    private val preferences = ArrayList<CheckBoxPreference>()

    @AccessOnDependencyThread
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        arguments?.let {
            val paramModes = it.getStringArray(ARG_OTHER_CAPTURE_MODE_ID_LIST)
            paramModes?.let {
                otherModeIds.addAll(it.toList())
                // Known ids map to localized strings and any other id is shown as is, e.g. [Night,
                // Foo] gives [the night string, Foo].
                otherModeIds.forEach { mode ->
                    val modeName = when (mode) {
                        "Manual" -> getString(R.string.capture_mode_manual)
                        "QuickSnapshot" -> getString(R.string.capture_mode_quick_snapshot)
                        "Slow-motion" -> getString(R.string.capture_mode_slow_motion)
                        "Bokeh" -> getString(R.string.capture_mode_bokeh)
                        "Night" -> getString(R.string.capture_mode_night)
                        "Photo" -> getString(R.string.capture_mode_photo)
                        "Video" -> getString(R.string.capture_mode_video)
                        "Panorama" -> getString(R.string.capture_mode_panorama)
                        "Time-lapse" -> getString(R.string.capture_mode_timelapse)
                        else -> mode
                    }
                    otherModeNames.add(modeName)
                }
                Log.d(TAG, "onAttach() - Other capture mode id list : $otherModeIds, names : $otherModeNames")
            }
        }
    }

    @AccessOnDependencyThread
    override fun onPreferenceLoaded(preferenceScreen: PreferenceScreen) {
        super.onPreferenceLoaded(preferenceScreen)

        // Init custom modes layout.
        repeat(otherModeNames.size) { index ->
            this@OtherCustomModesFragment.preferenceScreen?.apply {
                // Created only while preferenceScreen is set; if it is null, no box is added and
                // preferences stays shorter than the id list.
                val switchPreference = CheckBoxPreference(this@OtherCustomModesFragment.activity as Context)
                // By the time this listener runs, the box has already toggled, so updateResult
                // sees the new state.
                switchPreference.onPreferenceClickListener = Preference.OnPreferenceClickListener {
                    updateResult()
                    return@OnPreferenceClickListener true
                }
                // The key is TAG plus the id, e.g. OtherCustomModesFragment_Night.
                switchPreference.key = "${TAG}_${otherModeIds[index]}"
                switchPreference.title = otherModeNames[index]
                // Not persisted, so the checked state is not written to shared preferences.
                switchPreference.isPersistent = false
                preferences.add(switchPreference)
                addPreference(switchPreference)
            }
        }

        Log.d(TAG, "onPreferenceLoaded()")
    }

    @get:ThreadSafe
    override val title: String
        get() = activity?.getString(R.string.settings_custom_modes_other_camera_modes) ?: ""

    /**
     * Update selected capture mode id list as result of the activity.
     */
    @AccessOnDependencyThread
    private fun updateResult() {
        val intent = Intent()
        val selectedIds = ArrayList<String>()
        // Checked boxes are collected in list order; with [Night, Foo] and only Foo checked, the
        // result array is [Foo].
        repeat(preferences.size) {
            val pref = preferences[it]
            if (pref.isChecked) {
                selectedIds.add(otherModeIds[it])
            }
        }
        intent.putExtra(OtherCustomModesActivity.EXTRA_SELECTED_CAPTURE_MODE_ID_LIST, selectedIds.toTypedArray())
        // Set on every click, so the activity holds the latest selection when it finishes; an
        // empty array means nothing is checked.
        activity?.setResult(Activity.RESULT_OK, intent)
    }
}
