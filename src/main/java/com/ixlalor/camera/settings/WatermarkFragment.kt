package com.ixlalor.camera.settings

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import androidx.preference.Preference
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.HardwarePlatform
import com.ixlalor.base.ThreadSafe
import com.ixlalor.camera.R

class WatermarkFragment: AbstractSettingsFragment(R.xml.settings_watermark)
{
    private var customNameTextEnablePreference: SwitchPreference? = null
    private var customNameTextPreference: WatermarkEditTextPreference? = null
    private var previewImagePreference: WatermarkPreviewImagePreference? = null
    private var timestampEnablePreference: SwitchPreference? = null
    private var watermarkEnablePreference: SwitchPreference? = null
    /**
     * Preference key of brand text.
     */
    private var keyCustomNameText: String = ""
    /**
     * Preference key of brand text enable state.
     */
    private var keyIsCustomNameTextEnabled: String = ""
    /**
     * Preference key of timestamp enable state.
     */
    private var keyIsTimeStampEnabled: String = ""
    /**
     * Preference key of watermark enable state.
     */
    private var keyIsWatermarkEnabled: String = ""

    /**
     * Hide soft input keyboard.
     */
    @AccessOnDependencyThread
    private fun hideKeyboard() {
        val activity = this.activity
        if(activity != null) {
            val focusView = activity.currentFocus
            if (focusView != null) {
                // The cast fails if context is null, so this relies on the fragment being attached
                // while an activity exists.
                val inputManager = this.context?.getSystemService(Context.INPUT_METHOD_SERVICE)
                        as InputMethodManager
                inputManager.hideSoftInputFromWindow(focusView.windowToken, 0)
                // Clearing focus after hiding keeps the edit box from reopening the keyboard when
                // focus returns.
                focusView.clearFocus()
            }
        }
    }

    /**
     * Check whether empty brand text dialog need to be displayed
     */
    @AccessOnDependencyThread
    val isEmptyBrandTextDialogNeeded: Boolean
        get() {
            // Unchecked or not-yet-found switch means no prompt; an empty or null brand text only
            // matters while the switch is checked.
            if(customNameTextEnablePreference == null || !customNameTextEnablePreference!!.isChecked)
                return false
            val customName = customNameTextPreference?.customNameText
            return customName.isNullOrEmpty()
        }

    /**
     * Called when creating fragment.
     */
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.keyCustomNameText = this.getString(R.string.settings_key_watermark_brand_text)
        this.keyIsCustomNameTextEnabled = this.getString(R.string.settings_key_watermark_is_brand_text_enabled)
        this.keyIsTimeStampEnabled = this.getString(R.string.settings_key_watermark_is_timestamp_enabled)
        this.keyIsWatermarkEnabled = this.getString(R.string.settings_key_watermark_is_enabled)
    }

    /**
     * Called when creating view of fragment.
     */
    @AccessOnDependencyThread
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = super.onCreateView(inflater, container, savedInstanceState)
        // Tapping empty space in the list dismisses the keyboard opened by the brand text edit
        // box.
        view?.setOnClickListener {
            this.hideKeyboard()
        }
        // Without item animations, toggling enable states in updateUI does not animate rows.
        this.listView?.itemAnimator = null
        return view
    }

    /**
     * Called when fragment becomes invisible.
     */
    @AccessOnDependencyThread
    override fun onPause() {
        // Notified before the stored values are read, so pending edit text is handled first.
        this.customNameTextPreference?.notifyPause()

        // reset UI items (if brand text edit box is empty)
        val preferenceScreen = this.preferenceScreen
        if(preferenceScreen != null) {
            val preference = preferenceScreen.sharedPreferences
            if(preference != null) {
                // An enabled brand switch with empty or missing stored text is unchecked on pause,
                // so the setting never stays on with nothing to show.
                if(preference.getBoolean(this.keyIsCustomNameTextEnabled, false)) {
                    val brandText = preference.getString(this.keyCustomNameText, null)
                    if(brandText.isNullOrEmpty()) {
                        this.customNameTextEnablePreference?.isChecked = false
                    }
                }
            }
        }

        // Called last so the reset above happens while the preferences are still live.
        super.onPause()
    }

    /**
     * Called when preference loading is finished.
     */
    @AccessOnDependencyThread
    override fun onPreferenceLoaded(preferenceScreen: PreferenceScreen) {
        super.onPreferenceLoaded(preferenceScreen)


        //  hide soft input when clicking preview image
        this.previewImagePreference = (preferenceScreen.findPreference<WatermarkPreviewImagePreference>(
            WatermarkPreviewImagePreference.KEY) as WatermarkPreviewImagePreference)
        .also { it.setOnPreferenceClickListener {
            this.hideKeyboard()
            // Returning false leaves the click to the framework's default handling.
            false
        }}

        // watermark switch
        this.watermarkEnablePreference = (preferenceScreen.findPreference(this.keyIsWatermarkEnabled) as SwitchPreference?)
                ?: throw IllegalStateException("Fail to find watermark preference")
        // Listeners return false so the framework still toggles the switch and persists the value.
        this.watermarkEnablePreference?.setOnPreferenceClickListener {
            // update UI
            this.updateUI()
            // hide keyboard
            this.hideKeyboard()
            // still handle by framework
            false
        }

        // custom name text enable
        this.customNameTextEnablePreference = (preferenceScreen.findPreference(this.keyIsCustomNameTextEnabled) as SwitchPreference?)
                ?: throw IllegalStateException("Fail to find custom name text enable preference")
        this.customNameTextEnablePreference?.setOnPreferenceClickListener {
            // update UI
            this.updateUI()
            // hide keyboard
            this.hideKeyboard()
            // still handle by framework
            false
        }

        // custom name text
        this.customNameTextPreference = (preferenceScreen.findPreference(this.keyCustomNameText) as WatermarkEditTextPreference?)
                ?: throw IllegalStateException("Fail to find custom name text preference")
        this.customNameTextPreference?.apply {
            // update UI if needed
            setOnPreferenceClickListener {
                this@WatermarkFragment.updateUI()
                // still handle by framework
                false
            }
            // notify preview image to update state.
            brandTextChangedListener = {  brandText ->
                this@WatermarkFragment.customNameTextEnablePreference?.takeIf { it.isChecked }?.let {
                    // Preview text follows edits only while the brand switch is checked; null
                    // becomes an empty string.
                    this@WatermarkFragment.previewImagePreference?.brandText = brandText ?: ""
                }
            }
        }

        // timestamp switch (removed and left unset on older platforms)
        val timestampPreference: Preference = preferenceScreen.findPreference(this.keyIsTimeStampEnabled)
                ?: throw IllegalStateException("Fail to find watermark preference")
        // Platforms up to SM8150 lose the timestamp switch, so timestampEnablePreference stays
        // null and updateUI treats the timestamp as off.
        if(HardwarePlatform.current <= HardwarePlatform.SM8150) {
            preferenceScreen.removePreference(timestampPreference)
        } else {
            timestampPreference.setOnPreferenceClickListener {
                // update UI
                this.updateUI()
                // hide keyboard
                this.hideKeyboard()
                // still handle by framework
                false
            }
            // Assigned only after removal is ruled out, so a null field always means no timestamp
            // option.
            this.timestampEnablePreference = timestampPreference as SwitchPreference
        }

        // update UI for the first time
        this.updateUI()
    }

    /**
     * Called when fragment becomes visible.
     */
    @AccessOnDependencyThread
    override fun onResume() {
        super.onResume()

        // update UI
        this.updateUI()
    }

    /**
     * Get fragment title.
     */
    @ThreadSafe
    override val title: String
        get() = this.activity?.getString(R.string.settings_watermark_title) ?: ""

    /**
     * Update UI items state.
     */
    @AccessOnDependencyThread
    private fun updateUI() {
        // A null preference counts as unchecked, so missing switches read as disabled.
        val isTimestampEnabled = this.timestampEnablePreference?.takeIf { it.isChecked } != null
        val isWatermarkEnabled = this.watermarkEnablePreference?.takeIf { it.isChecked } != null

        // update brand text enable state
        this.customNameTextEnablePreference?.let {
            it.isEnabled = isWatermarkEnabled
            // When the watermark is turned off with no brand text, the brand switch is unchecked
            // too, so it cannot come back on empty.
            if(!isWatermarkEnabled && this.customNameTextPreference?.customNameText?.isEmpty() == true)
                it.isChecked = false
        }
        // Read after the possible uncheck above so the edit box and preview see the updated state.
        val isCustomNameTextEnabled =
                this.customNameTextEnablePreference?.takeIf { pref -> pref.isChecked } != null

        // update brand text state
        this.customNameTextPreference?.isEnabled = isWatermarkEnabled && isCustomNameTextEnabled

        // update preview image state
        this.previewImagePreference?.let {
            it.isWatermarkEnabled = isWatermarkEnabled
            // Brand text is only pushed while the watermark is on; otherwise the preview keeps its
            // previous text.
            if(isWatermarkEnabled)
                it.brandText = if(isCustomNameTextEnabled) this.customNameTextPreference?.customNameText ?: "" else ""
            it.isTimeStampEnabled = isTimestampEnabled
        }
    }
}
