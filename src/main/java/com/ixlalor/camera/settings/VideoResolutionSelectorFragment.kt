/*
 * Builds a settings screen where the user picks video resolutions for the back camera, the front
 * camera and slow motion, and exposes the choices through read-only properties. The host
 * activity's intent supplies the resolution lists, the bit rates, the current selections and the
 * mode flags. onAttach loads and checks these values. setupPreferences then adds one radio row per
 * resolution under the matching category, and either onAttach or onPreferenceLoaded may do the
 * build, with isPreferenceReady limiting it to one run. A tapped row is posted through dispatcher
 * to a select method, which stores the choice, syncs the checkmarks and may show a warning toast;
 * onSaveInstanceState and onCreate carry the selections across recreation.
 */
package com.ixlalor.camera.settings

import android.app.Activity
import android.os.Bundle
import android.widget.Toast
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceScreen
import androidx.preference.RadioButtonPreference
import com.ixlalor.base.AccessOnDependencyThread
import com.ixlalor.base.Log
import com.ixlalor.base.ThreadSafe
import com.ixlalor.base.emptyIntArray
import com.ixlalor.base.isCloseTo
import com.ixlalor.camera.R
import com.ixlalor.camera.next.hardware.CameraInfo
import com.ixlalor.camera.resolution.Resolution
import com.ixlalor.camera.resolution.isInvalid
import com.ixlalor.io.FileUtils
import com.ixlalor.util.Feature
import kotlin.math.roundToLong

/**
 * Video resolution and bit rate selector fragment
 */
class VideoResolutionSelectorFragment() : AbstractSettingsFragment(R.xml.settings_video_resolution) {

    /**
     * Keys under which onSaveInstanceState stores the three selections and onCreate restores them.
     * The two Feature flags decide which restriction hints stay on screen and which toast
     * selectResolution shows.
     */
    companion object {
        // Constants
        private const val STATE_SELECTED_FRONT_RESOLUTION = "selectedFrontResolution"
        private const val STATE_SELECTED_RESOLUTION = "selectedResolution"
        private const val STATE_SELECTED_SLOW_MOTION_RESOLUTION = "selectedSlowMotionResolution"
        private const val TAG = "VideoResolutionSelectorFragment"
        private val HIS_IS_ENABLED = Feature.create("OPHyperImageStabilizationCamera.IsEnabled")
        private val FEATURE_DISABLE_4K_HIS = Feature.create("VideoCaptureMode.Disable4KHis")
        // File size display granularity in bytes
        private const val FILE_SIZE_GRANULARITY = 10.0 * 1024 * 1024
    }

    // Private variables
    private var backVideoPreferenceCategory: PreferenceCategory? = null
    /**
     * Holds one encoding bit rate for each entry of resolutions, at the same index. onAttach stops
     * unless both sizes match, because setupPreferences reads bitRates[i] for every back
     * resolution.
     */
    private var bitRates: IntArray = emptyIntArray()
    private var frontVideoPreferenceCategory: PreferenceCategory? = null
    /**
     * Selections start as INVALID and are filled by onAttach and onCreate. When a selection
     * matches no row, setupPreferences falls back to the first entry of that list.
     */
    private var frontResolution: Resolution = Resolution.INVALID
    private val frontResolutions: ArrayList<Resolution> = ArrayList()
    /**
     * Set at the end of setupPreferences so that a second build cannot append duplicate rows. The
     * select methods only touch radio buttons once this flag is true.
     */
    private var isPreferenceReady = false
    private var lensFacing: CameraInfo.LensFacing = CameraInfo.LensFacing.BACK
    private var isVideoSuperStableEnabled = false
    private var resolution: Resolution = Resolution.INVALID
    private val resolutions: ArrayList<Resolution> = ArrayList()
    private var slowMotionBitRates: IntArray = emptyIntArray()
    private var slowMotionPreferenceCategory: PreferenceCategory? = null
    private var slowMotionResolution: Resolution = Resolution.INVALID
    private val slowMotionResolutions: ArrayList<Resolution> = ArrayList()

    private var isVideoHdrEnabled = false
    private var isVideoHdrSupported = false
    /**
     * Chooses which warning toasts the select methods show. Only "Time-lapse" and "Video" are
     * matched, and null matches neither.
     */
    private var videoCaptureMode: String? = null

    /**
     * Selected front-camera video resolution.
     */
    val selectedFrontResolution: Resolution
        get() = frontResolution

    /**
     * Selected video resolution.
     */
    @ThreadSafe
    val selectedResolution: Resolution
        get() = resolution

    /**
     * Selected slow motion video resolution.
     */
    @ThreadSafe
    val selectedSlowMotionResolution: Resolution
        get() = slowMotionResolution

    // Called when attached to activity
    @AccessOnDependencyThread
    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        // check parent activity
        if (activity !is VideoResolutionSelectorActivity) {
            activity.finish()
            return
        }
        // load values from intent
        val intent = (activity as VideoResolutionSelectorActivity).intent
        if (intent != null) {
            intent.getParcelableArrayListExtra<Resolution>("frontVideoResolutionList")?.let {
                frontResolutions.addAll(it)
            }
            intent.getParcelableArrayListExtra<Resolution>("backVideoResolutionList")?.let {
                resolutions.addAll(it)
            }
            intent.getParcelableArrayListExtra<Resolution>("slowMotionResolutionList")?.let {
                slowMotionResolutions.addAll(it)
            }
            bitRates = intent.getIntArrayExtra("encodingBitRateList") ?: emptyIntArray()
            slowMotionBitRates = intent.getIntArrayExtra("SlowMotionEncodingBitRateList") ?: emptyIntArray()
            // A selection is taken from the intent only while it is still invalid, so a value this
            // instance already holds is kept.
            if (frontResolution.isInvalid)
                frontResolution = intent.getParcelableExtra("frontVideoResolution") ?: Resolution.INVALID
            if (resolution.isInvalid)
                resolution = intent.getParcelableExtra("backVideoResolution") ?: Resolution.INVALID
            if (slowMotionResolution.isInvalid)
                slowMotionResolution = intent.getParcelableExtra("slowMotionResolution") ?: Resolution.INVALID
            // The extra is read as a Serializable and type-checked, so a missing or wrongly typed
            // value leaves lensFacing at BACK.
            val lensFacingObj = intent.getSerializableExtra("cameraLensFacing")
            if (lensFacingObj != null && lensFacingObj is CameraInfo.LensFacing) {
                lensFacing = lensFacingObj
            }
            intent.getStringExtra("videoCaptureMode")?.let { videoCaptureMode = it }
            isVideoHdrEnabled = intent.getBooleanExtra("isVideoHdrEnabled", false)
            isVideoHdrSupported = intent.getBooleanExtra("isVideoHdrSupported", false)
            isVideoSuperStableEnabled = intent.getBooleanExtra("isVideoSuperStableEnabled", false)
        }
        // check lists
        if (resolutions.isEmpty() && frontResolutions.isEmpty() && slowMotionResolutions.isEmpty()) {
            Log.e(TAG, "onAttach() - No resolution list")
            activity.finish()
            return
        }
        // The front list has no bit rate list, so only the back and slow-motion sizes are
        // compared. For example, three back resolutions with two bit rates finish the activity
        // instead of letting setupPreferences read past the end of bitRates. If the checks pass,
        // setupPreferences runs, and it returns early when the screen is not loaded yet.
        if (resolutions.size != bitRates.size || slowMotionResolutions.size != slowMotionBitRates.size) {
            Log.e(TAG, "onAttach() - Different size of resolution list and bit rate list")
            activity.finish()
            return
        }
        // setup initial values
        setupPreferences()
    }

    // Called when creation
    @AccessOnDependencyThread
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Saved values replace whatever onAttach took from the intent. A key missing from the
        // bundle gives INVALID, which setupPreferences later replaces with the first entry of that
        // list.
        if (savedInstanceState != null) {
            frontResolution = savedInstanceState.getParcelable(STATE_SELECTED_FRONT_RESOLUTION) ?: Resolution.INVALID
            resolution = savedInstanceState.getParcelable(STATE_SELECTED_RESOLUTION) ?: Resolution.INVALID
            slowMotionResolution = savedInstanceState.getParcelable(STATE_SELECTED_SLOW_MOTION_RESOLUTION) ?: Resolution.INVALID
        }
    }

    // Called when detaching from activity
    @AccessOnDependencyThread
    override fun onDetach() {
        // Resetting isPreferenceReady lets setupPreferences build the rows again after a later
        // attach.
        bitRates = emptyIntArray()
        frontResolutions.clear()
        resolutions.clear()
        isPreferenceReady = false
        super.onDetach()
    }

    // Called when preference loaded
    @AccessOnDependencyThread
    override fun onPreferenceLoaded(preferenceScreen: PreferenceScreen) {
        // A second entry point into setupPreferences. Whichever of this call and onAttach first
        // finds the lists, the activity and the preference screen all present does the build, and
        // the flag turns the other call into a no-op.
        super.onPreferenceLoaded(preferenceScreen)
        setupPreferences()
    }

    // Called when saving instance state.
    @AccessOnDependencyThread
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putParcelable(STATE_SELECTED_FRONT_RESOLUTION, frontResolution)
        outState.putParcelable(STATE_SELECTED_RESOLUTION, resolution)
        outState.putParcelable(STATE_SELECTED_SLOW_MOTION_RESOLUTION, slowMotionResolution)
    }

    // Select front-camera resolution
    @AccessOnDependencyThread
    fun selectFrontResolution(resolution: Resolution) {
        // The field is updated even before any rows exist. A selection that arrives early is
        // therefore still reported by selectedFrontResolution and is checked when setupPreferences
        // runs.
        frontResolution = resolution
        if (this.isPreferenceReady) {
            if (this.preferenceManager == null)
                return
            val preferenceCategory = this.frontVideoPreferenceCategory
            if (preferenceCategory != null) {
                // Row i is taken to match frontResolutions[i], because setupPreferences adds rows
                // in list order. Exactly one row ends up checked when the resolution is in the
                // list, and none otherwise. The category stays null when there is at most one
                // front resolution, and then only the field changes.
                for (i in 0 until this.frontResolutions.size) {
                    val preference = preferenceCategory.getPreference(i) as RadioButtonPreference
                    preference.setChecked(this.frontResolutions[i] == resolution)
                }
            }
        }
        // The toast only warns, and the selection stored above still stands. Time-lapse warns for
        // capture rates that isCloseTo treats as 60 within 0.1.
        when (videoCaptureMode) {
            "Time-lapse" -> if (resolution.hasCaptureRate && resolution.captureRate.toDouble().isCloseTo(60.0, 0.1)) {
                Toast.makeText(activity, R.string.video_message_time_lapse_only_support_30fps, Toast.LENGTH_SHORT).show()
            }
        }
    }

    // Select resolution
    @AccessOnDependencyThread
    fun selectResolution(resolution: Resolution) {
        this.resolution = resolution
        if (isPreferenceReady) {
            if (preferenceManager == null)
                return
            // Only indices below resolutions.size are visited, so the 4K cine description row that
            // follows the radio rows is never cast to RadioButtonPreference.
            backVideoPreferenceCategory?.let {
                for (i in 0 until resolutions.size) {
                    (it.getPreference(i) as RadioButtonPreference).setChecked(resolutions[i] == resolution)
                }
            }
        }
        when (videoCaptureMode) {
            "Time-lapse" -> if (resolution.hasCaptureRate && resolution.captureRate.toDouble().isCloseTo(60.0, 0.1)) {
                Toast.makeText(activity, R.string.video_message_time_lapse_only_support_30fps, Toast.LENGTH_SHORT).show()
            }
            "Video" -> {
                // Super-stable is checked before HDR, so when both are enabled only the
                // super-stable message can appear.
                if (isVideoSuperStableEnabled) {
                    // super stable enable
                    if (FEATURE_DISABLE_4K_HIS.isTrue) {
                        if ((resolution.hasCaptureRate && resolution.captureRate.toDouble().isCloseTo(60.0, 0.1)) || resolution.height > 1080) {
                            Toast.makeText(activity, R.string.video_message_super_stable_only_support_1080p_30fps, Toast.LENGTH_SHORT).show()
                        }
                    } else {
                        if ((resolution.hasCaptureRate && resolution.captureRate.toDouble().isCloseTo(60.0, 0.1)) || resolution.is4KCineVideo) {
                            Toast.makeText(activity, R.string.video_message_super_stable_only_support_30fps, Toast.LENGTH_SHORT).show()
                        }
                    }
                } else if (isVideoHdrEnabled) {
                    if ((resolution.hasCaptureRate && resolution.captureRate.toDouble().isCloseTo(60.0, 0.1)) || resolution.is4KCineVideo) {
                        Toast.makeText(activity, R.string.video_message_video_hdr_only_support_30fps, Toast.LENGTH_SHORT).show()
                    }

                }
            }
        }
    }

    // Select slow motion video resolution
    @AccessOnDependencyThread
    fun selectSlowMotionResolution(resolution: Resolution) {
        slowMotionResolution = resolution
        // Syncs the checkmarks the same way as selectResolution, but shows no toast for
        // slow-motion choices.
        if (this.isPreferenceReady && this.preferenceManager != null) {
            val preferenceCategory = this.slowMotionPreferenceCategory
            if (preferenceCategory != null) {
                for (i in 0 until this.slowMotionResolutions.size) {
                    val preference = preferenceCategory.getPreference(i) as RadioButtonPreference
                    preference.setChecked(this.slowMotionResolutions[i] == resolution)
                }
            }
        }
    }

    // Setup preferences
    @AccessOnDependencyThread
    private fun setupPreferences() {
        // check flag
        if (this.isPreferenceReady)
            return
        // check state
        if (this.resolutions.isEmpty() && this.frontResolutions.isEmpty() && this.slowMotionResolutions.isEmpty())
            return
        val activity = this.activity ?: return
        val preferenceManager = this.preferenceManager ?: return
        val preferenceScreen = this.preferenceScreen ?: return
        // show/hide not support hint
        if (this.frontResolutions.size > 1) {
            if(HIS_IS_ENABLED.isTrue) {
                var preference = preferenceScreen.findPreference<Preference>("RestrictionInfoNoVideoHDR")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoSuperStableTimeLapseOnly")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoNoVideoHDRNoHIS")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoTimeLapseOnly")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
            } else {
                var preference = preferenceScreen.findPreference<Preference>("RestrictionInfoNoVideoHDR")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoSuperStableTimeLapseOnly")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoNoVideoHDRNoHIS")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
            }
        } else {
            if (HIS_IS_ENABLED.isTrue) {
                var preference = preferenceScreen.findPreference<Preference>("RestrictionInfoNoVideoHDR")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoSuperStableTimeLapseOnly")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoNoVideoHDRNoHIS")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoTimeLapseOnly")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
            } else {
                var preference = preferenceScreen.findPreference<Preference>("RestrictionInfoNoVideoHDR")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference<Preference>("RestrictionInfoSuperStableTimeLapseOnly")
                if (preference != null)
                    preferenceScreen.removePreference(preference)
                preference = preferenceScreen.findPreference("RestrictionInfoTimeLapseOnly") as PreferenceScreen?
                if (preference != null)
                    preferenceScreen.removePreference(preference)
            }
        }
        // setup back-camera resolution list
        if (this.resolutions.isNotEmpty()) {
            // Read before the loop, so each row is compared against the selection as it stood
            // before any default is assigned below.
            val selectedResolution = this.resolution
            var hasSelectedResolution = false
            var need4KCineDescription = false
            val category = this.findPreference("BackVideo") as? PreferenceCategory
            if (category != null) {
                for (i in this.resolutions.indices) {
                    // create preference
                    val resolution = this.resolutions[i]
                    val bitRate = this.bitRates[i].toLong()
                    val preference = RadioButtonPreference(activity)
                    preference.setTitle(resolution.getDisplayedName(activity))
                    // The Long division by 8 runs before the double division, and the total is
                    // rounded to the nearest multiple of FILE_SIZE_GRANULARITY. For example, a bit
                    // rate of 20,000,000 gives 2,500,000 and then 75,000,000. Divided by
                    // 10,485,760 that is about 7.15, which rounds to 7, giving 73,400,320 bytes.
                    // Totals below half a granule round to 0.
                    val roundedFileSizePerMinute = ((bitRate / 8 * 30) / FILE_SIZE_GRANULARITY).roundToLong() * FILE_SIZE_GRANULARITY.toLong()
                    preference.setSummary(activity.getString(R.string.settings_video_resolution_file_size_description, FileUtils.getFileSizeDescription(roundedFileSizePerMinute, 0)))
                    if (resolution == selectedResolution)
                        hasSelectedResolution = true
                    preference.setChecked(resolution == selectedResolution)
                    // Each listener captures its own resolution. The click is posted through
                    // dispatcher rather than calling selectResolution directly, and returning true
                    // marks the click as handled.
                    preference.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(preference: Preference): Boolean {
                            dispatcher.post(resolution, this@VideoResolutionSelectorFragment::selectResolution)
                            return true
                        }

                    })
                    // add to list
                    category.addPreference(preference)
                    // check 4k cine resolution
                    if (resolution.is4KCineVideo)
                        need4KCineDescription = true
                }
                // select default resolution
                if (!hasSelectedResolution) {
                    this.resolution = this.resolutions[0]
                    (category.getPreference(0) as RadioButtonPreference).setChecked(true)
                }
                // add 4K cine description
                if (need4KCineDescription) {
                    // Added once, after all the radio rows, so its index lies beyond resolutions
                    // and the check loops never reach it.
                    val preference = Preference(activity)
                    preference.setSummary(activity.getString(R.string.settings_video_resolution_4k_cine_description_new))
                    category.addPreference(preference)
                }
            }
            // Stored even when null because the category was not found; selectResolution then only
            // changes the field.
            this.backVideoPreferenceCategory = category
        } else {
            // With no back resolutions, the category and its divider are removed so that no empty
            // header shows.
            var preference = preferenceScreen.findPreference<Preference>("BackVideo")
            if (preference != null)
                preferenceScreen.removePreference(preference)
            preference = preferenceScreen.findPreference<Preference>("BackVideoDivider")
            if (preference != null)
                preferenceScreen.removePreference(preference)
        }
        // setup front-camera resolution list
        if (this.frontResolutions.size > 1) {
            val frontResolution = this.frontResolution
            var hasSelectedResolution = false
            val category = this.findPreference("FrontVideo") as? PreferenceCategory
            if (category != null) {
                for (i in 0 until this.frontResolutions.size) {
                    // create preference
                    val resolution = this.frontResolutions[i]
                    val preference = RadioButtonPreference(activity)
                    preference.setTitle(resolution.getDisplayedName(activity))
                    if (resolution == frontResolution)
                        hasSelectedResolution = true
                    preference.setChecked(resolution == frontResolution)
                    preference.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(preference: Preference): Boolean {
                            dispatcher.post(resolution, this@VideoResolutionSelectorFragment::selectFrontResolution)
                            return true
                        }

                    })
                    // add to list
                    category.addPreference(preference)
                }
                // select default resolution
                if (!hasSelectedResolution) {
                    // Same fallback as the back list: an unmatched front selection becomes the
                    // first entry, and its row is checked.
                    this.frontResolution = this.frontResolutions[0]
                    (category.getPreference(0) as RadioButtonPreference).setChecked(true)
                }
            }
            this.frontVideoPreferenceCategory = category
        } else {
            var preference = preferenceScreen.findPreference<Preference>("FrontVideo")
            if (preference != null)
                preferenceScreen.removePreference(preference)
            preference = preferenceScreen.findPreference<Preference>("FrontVideoDivider")
            if (preference != null)
                preferenceScreen.removePreference(preference)
        }
        // setup slow motion resolution list
        if (this.slowMotionResolutions.isNotEmpty()) {
            // Slow-motion rows carry only titles, with no file size summary. The default selection
            // and the stored category work as they do for the back list.
            val selectedResolution = this.slowMotionResolution
            var hasSelectedResolution = false
            val category = this.findPreference("SlowMotion") as? PreferenceCategory
            if (category != null) {
                for (i in 0 until this.slowMotionResolutions.size) {
                    // create preference
                    val resolution = this.slowMotionResolutions[i]
                    val preference = RadioButtonPreference(activity)
                    preference.setTitle(resolution.getDisplayedName(activity))
                    if (resolution == selectedResolution)
                        hasSelectedResolution = true
                    preference.setChecked(resolution == selectedResolution)
                    preference.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
                        override fun onPreferenceClick(preference: Preference): Boolean {
                            dispatcher.post(resolution, this@VideoResolutionSelectorFragment::selectSlowMotionResolution)
                            return true
                        }

                    })
                    // add to list
                    category.addPreference(preference)
                }
                // select default resolution
                if (!hasSelectedResolution) {
                    this.slowMotionResolution = this.slowMotionResolutions[0]
                    (category.getPreference(0) as RadioButtonPreference).setChecked(true)
                }
            }
            this.slowMotionPreferenceCategory = category
        } else {
            var preference = preferenceScreen.findPreference<Preference>("SlowMotion")
            if (preference != null)
                preferenceScreen.removePreference(preference)
            preference = preferenceScreen.findPreference<Preference>("SlowMotionDivider")
            if (preference != null)
                preferenceScreen.removePreference(preference)
        }
        // ready
        this.isPreferenceReady = true
    }
}
